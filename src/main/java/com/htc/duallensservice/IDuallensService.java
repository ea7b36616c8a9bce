package com.htc.duallensservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The dual lens service's binder interface (Dualservice, action
 * com.htc.duallensservice.ConnectRemoteService), served in this process.
 */
public interface IDuallensService extends IInterface {
    /** Queues the image (a .jpg path) for its depth map; who names the caller. */
    void initalizeEngine(String tmpUri, String who) throws RemoteException;

    void finalizeEngine() throws RemoteException;

    void regDepthMapCallback(IDepthMapCallback cb, String who) throws RemoteException;

    void unregDepthMapCallback(IDepthMapCallback cb, String who) throws RemoteException;

    void abortImg(String fileName) throws RemoteException;

    void abort() throws RemoteException;

    void resume() throws RemoteException;

    void forceWarp(String woptStr) throws RemoteException;

    abstract class Stub extends Binder implements IDuallensService {
        private static final String DESCRIPTOR = "com.htc.duallensservice.IDuallensService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDuallensService asInterface(IBinder obj) {
            return obj == null ? null : (IDuallensService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
