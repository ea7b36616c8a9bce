package com.htc.duallensservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The AutoK service's client callback: the state of one image (binder interface, served in this
 * process).
 */
public interface IDualAutoKCallback extends IInterface {
    void onAutoKStatusNotification(String fileName, int status) throws RemoteException;

    abstract class Stub extends Binder implements IDualAutoKCallback {
        private static final String DESCRIPTOR = "com.htc.duallensservice.IDualAutoKCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
