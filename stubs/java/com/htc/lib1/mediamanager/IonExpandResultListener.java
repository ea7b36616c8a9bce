// Stand-in for the HTC media manager client library's IonExpandResultListener (com.htc.lib1.mediamanager): the client's callback for the items of an expanded collection.
package com.htc.lib1.mediamanager;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IonExpandResultListener extends IInterface {
    void onExpandStatusChanged(int taskId, int state, Bundle extras) throws RemoteException;

    void onExpandResult(int taskId, List<MediaObject> result, int isAppend, Bundle extras) throws RemoteException;

    void onCollectionUpdated(int taskId, Collection collection, Bundle extras) throws RemoteException;

    /** Served in this process only: the binder is the listener itself. */
    abstract class Stub extends Binder implements IonExpandResultListener {
        private static final String DESCRIPTOR = "com.htc.lib1.mediamanager.IonExpandResultListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IonExpandResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IonExpandResultListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
