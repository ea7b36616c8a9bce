// Stand-in for the HTC media manager client library's IonServiceStateListener (com.htc.lib1.mediamanager): the client's callback when cloud services are shown or hidden.
package com.htc.lib1.mediamanager;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IonServiceStateListener extends IInterface {
    void onFiltered(int result, Bundle extras) throws RemoteException;

    /** Served in this process only: the binder is the listener itself. */
    abstract class Stub extends Binder implements IonServiceStateListener {
        private static final String DESCRIPTOR = "com.htc.lib1.mediamanager.IonServiceStateListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IonServiceStateListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IonServiceStateListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
