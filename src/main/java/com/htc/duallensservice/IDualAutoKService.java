package com.htc.duallensservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The AutoK dual-lens service's binder interface (DualAutokService, action
 * com.htc.duallensservice.dualautokservice.ConnectRemoteService), served in this process.
 */
public interface IDualAutoKService extends IInterface {
    /** Queues the image with its feature and calibration files; who names the caller. */
    void initalizeEngine(String filePath, String feature, String calib, String who) throws RemoteException;

    void finalizeEngine() throws RemoteException;

    void regDepthMapCallback(IDualAutoKCallback cb, String who) throws RemoteException;

    void unregDepthMapCallback(IDualAutoKCallback cb, String who) throws RemoteException;

    void abort() throws RemoteException;

    void resume() throws RemoteException;

    abstract class Stub extends Binder implements IDualAutoKService {
        private static final String DESCRIPTOR = "com.htc.duallensservice.IDualAutoKService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
