// Stand-in for the HTC media manager client library's IonDisplayNameUpdateListener (com.htc.lib1.mediamanager): the client's callback when collection names (addresses) are resolved.
package com.htc.lib1.mediamanager;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IonDisplayNameUpdateListener extends IInterface {
    void onDisplayNameUpdated(int taskId, List<Collection> collections, Bundle extras) throws RemoteException;

    /** Served in this process only: the binder is the listener itself. */
    abstract class Stub extends Binder implements IonDisplayNameUpdateListener {
        private static final String DESCRIPTOR = "com.htc.lib1.mediamanager.IonDisplayNameUpdateListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IonDisplayNameUpdateListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IonDisplayNameUpdateListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
