// Stand-in for the photo platform client SDK (com.drarevio.mercury, absent on this machine): the platform service's binder interface. The platform app is not installed here, so no binder
// ever reaches the client: asInterface answers only an in-process object.
package com.drarevio.mercury;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.drarevio.mercury.data.UserData;

public interface IPhotoPlatformClient extends IInterface {
    UserData getUserData() throws RemoteException;

    void registerListener(IPhotoPlatformClientListener listener) throws RemoteException;

    void unregisterListener(IPhotoPlatformClientListener listener) throws RemoteException;

    abstract class Stub {
        private static final String DESCRIPTOR = "com.drarevio.mercury.IPhotoPlatformClient";

        public static IPhotoPlatformClient asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IPhotoPlatformClient) obj.queryLocalInterface(DESCRIPTOR);
        }
    }
}
