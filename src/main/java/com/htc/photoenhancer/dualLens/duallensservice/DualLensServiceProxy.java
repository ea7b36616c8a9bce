/*
 * Exposes the dual-lens service through its own interface, wrapping each forwarded call in a named
 * ProxyTask that is handed to setTask of the ServiceProxy base. Each task body calls the service
 * through mService, which onConnected fills in from the connected binder. initalizeEngine first
 * registers the depth map callback given to the constructor and then starts the engine for the
 * same client name. asBinder returns null, and abortImg and forceWarp have empty bodies.
 */
package com.htc.photoenhancer.dualLens.duallensservice;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.htc.duallensservice.IDepthMapCallback;
import com.htc.duallensservice.IDuallensService;

public class DualLensServiceProxy extends ServiceProxy implements IDuallensService {

    /**
     * Null until onConnected runs; every task body dereferences it.
     */
    private IDuallensService mService = null;
    /**
     * Optional: when null, initalizeEngine skips the callback registration and only starts the
     * engine.
     */
    private IDepthMapCallback mCallback = null ;
    public DualLensServiceProxy(Context context, Intent intent, IDepthMapCallback callback){
        super(context, intent);
        mCallback = callback;
    }

    @Override
    public void onConnected(IBinder service) {
        mService = IDuallensService.Stub.asInterface(service);
    }

    @Override
    public IBinder asBinder() {
        // This wrapper is local and hands out no binder of its own.
        return null;
    }

    @Override
    public void initalizeEngine(final String filePath, final String clientName) throws RemoteException {
        // Registration and engine init are one task, so for this client the callback is always
        // registered before the engine is initialized.
        setTask(new ProxyTask() {

            @Override
            public void run() throws RemoteException {
                if (mCallback != null) {
                    mService.regDepthMapCallback(mCallback, clientName);
                }
                mService.initalizeEngine(filePath, clientName);
            }
        } ,"initalizeEngine");
    }

    @Override
    public void finalizeEngine() throws RemoteException {
        setTask(new ProxyTask() {

            @Override
            public void run() throws RemoteException {
                mService.finalizeEngine();
            }
        } ,"finalizeEngine");
    }

    @Override
    public void regDepthMapCallback(final IDepthMapCallback cb, final String clientName) throws RemoteException {
        setTask(new ProxyTask() {

            @Override
            public void run() throws RemoteException {
                // Registers the callback passed here, which is separate from the constructor's
                // mCallback that initalizeEngine registers.
                mService.regDepthMapCallback(cb, clientName);
            }
        } ,"regDepthMapCallback");
    }

    @Override
    public void unregDepthMapCallback(final IDepthMapCallback cb, final String clientName) throws RemoteException {
        setTask(new ProxyTask() {

            @Override
            public void run() throws RemoteException {
                mService.unregDepthMapCallback(cb, clientName);
            }
        } ,"unregDepthMapCallback");
    }

    @Override
    public void abort() throws RemoteException {
        setTask(new ProxyTask() {

            @Override
            public void run() throws RemoteException {
                mService.abort();
            }
        } ,"abort");
    }

    @Override
    public void resume() throws RemoteException {
        setTask(new ProxyTask() {

            @Override
            public void run() throws RemoteException {
                mService.resume();
            }
        } ,"resume");
    }

    @Override
    public void abortImg(String filePath) throws RemoteException {
    }

    @Override
    public void forceWarp(String warpOpt) throws RemoteException {
    }

}
