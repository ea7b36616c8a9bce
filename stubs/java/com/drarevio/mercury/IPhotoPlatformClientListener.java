// Stand-in for the photo platform client SDK (com.drarevio.mercury, absent on this machine): the binder listener the platform service calls (in-process binder only).
package com.drarevio.mercury;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPhotoPlatformClientListener extends IInterface {
    void onUserStateChanged(int userState) throws RemoteException;

    void onSyncStateChanged(boolean inSync) throws RemoteException;

    void onLinkStateChanged(boolean processing, int serviceType) throws RemoteException;

    void onLinkStateChangedWithId(int serviceType, String sourceId, int linkState) throws RemoteException;

    abstract class Stub extends Binder implements IPhotoPlatformClientListener {
        private static final String DESCRIPTOR = "com.drarevio.mercury.IPhotoPlatformClientListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
