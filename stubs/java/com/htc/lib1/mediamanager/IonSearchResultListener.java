// Stand-in for the HTC media manager client library's IonSearchResultListener (com.htc.lib1.mediamanager): the client's callback for search progress and results.
package com.htc.lib1.mediamanager;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IonSearchResultListener extends IInterface {
    void onSearchStatusChanged(int taskId, int state, Bundle extras) throws RemoteException;

    void onSearchResult(int taskId, List<Collection> result, int tagType, Bundle extras) throws RemoteException;

    /** Served in this process only: the binder is the listener itself. */
    abstract class Stub extends Binder implements IonSearchResultListener {
        private static final String DESCRIPTOR = "com.htc.lib1.mediamanager.IonSearchResultListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IonSearchResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IonSearchResultListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
