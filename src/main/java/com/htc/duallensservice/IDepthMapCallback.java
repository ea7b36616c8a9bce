package com.htc.duallensservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The dual lens service's client callback: the depth map state of one image (binder interface,
 * served in this process).
 */
public interface IDepthMapCallback extends IInterface {
    void onDepthMapStatusNotification(String fileName, int status) throws RemoteException;

    abstract class Stub extends Binder implements IDepthMapCallback {
        private static final String DESCRIPTOR = "com.htc.duallensservice.IDepthMapCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDepthMapCallback asInterface(IBinder obj) {
            return obj == null ? null : (IDepthMapCallback) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
