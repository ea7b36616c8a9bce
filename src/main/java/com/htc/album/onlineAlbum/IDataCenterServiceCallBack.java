/*
 * Declares the two ends of a service download as the client sees them: a finished photo with its
 * local path and extras, or an error carrying only extras. Its Stub attaches itself under its
 * descriptor, so asInterface returns it for a binder in the same process and null otherwise.
 */
package com.htc.album.onlineAlbum;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.htc.album.onlineItem.CachePhoto;

/**
 * The online data service's download callback (AIDL), registered by OnlineDataCenter.
 */
public interface IDataCenterServiceCallBack extends IInterface {

    void onDCDLfinished(CachePhoto photo, String path, Bundle extras) throws RemoteException;

    void onDCDLError(Bundle extras) throws RemoteException;

    public static abstract class Stub extends Binder implements IDataCenterServiceCallBack {
        private static final String DESCRIPTOR = "com.htc.album.onlineAlbum.IDataCenterServiceCallBack";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDataCenterServiceCallBack asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IDataCenterServiceCallBack) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
