// Stand-in for the HTC media manager client library's IonGroupInfoChangeListener (com.htc.lib1.mediamanager): the client's callback for grouping progress.
package com.htc.lib1.mediamanager;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IonGroupInfoChangeListener extends IInterface {
    void onGroupStatusChanged(int taskId, int state, int level, Bundle extras) throws RemoteException;

    void onCollectionListUpdate(int taskId, List<Collection> list, int mode, int level, Bundle extras) throws RemoteException;

    /** Served in this process only: the binder is the listener itself. */
    abstract class Stub extends Binder implements IonGroupInfoChangeListener {
        private static final String DESCRIPTOR = "com.htc.lib1.mediamanager.IonGroupInfoChangeListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IonGroupInfoChangeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IonGroupInfoChangeListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
