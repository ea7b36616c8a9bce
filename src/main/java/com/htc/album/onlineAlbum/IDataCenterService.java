/*
 * Declares the online data service's calls, each taking a service name: downloads by photo id or
 * url that return a long, lookups of users, friends, recent photos, albums and an album's photos,
 * album preloading, stopping downloads, and caching a bitmap. Download outcomes reach the client
 * through the callback it registers with registerCallback. The Stub resolves a binder only via
 * queryLocalInterface, so asInterface yields an object only for a Stub attached in the same
 * process.
 */
package com.htc.album.onlineAlbum;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.htc.album.onlineItem.CacheAlbum;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.album.onlineItem.CacheUser;

import java.util.List;

/**
 * The online data service's interface (AIDL), bound by OnlineDataCenter and served by
 * SocialNetworkService in the app's own process.
 */
public interface IDataCenterService extends IInterface {

    /**
     * Results arrive later through the registered callback; stopDownload also takes a long key.
     */
    long downloadPhotobyId(String service, String pid, boolean large, IDataCenterServiceCallBack dcb, Bundle data) throws RemoteException;

    long downloadPhotobyUrl(String service, String urlString, IDataCenterServiceCallBack dcb, Bundle data) throws RemoteException;

    void removeUser(String service, String uid) throws RemoteException;

    CacheUser getUserById(String service, String uid) throws RemoteException;

    List<CacheUser> getFriends(String service, String uid) throws RemoteException;

    List<CachePhoto> getRecentPhotos(String service, String uid, int limit) throws RemoteException;

    List<CacheAlbum> getAlbums(String service, String uid) throws RemoteException;

    List<CachePhoto> getPhotos(String service, String aid) throws RemoteException;

    void registerCallback(IDataCenterServiceCallBack cb) throws RemoteException;

    void stopDownload(String service, long key) throws RemoteException;

    boolean startLoadingAlbum(String service, String albumId, List<CachePhoto> photos) throws RemoteException;

    boolean stopLoadingAlbum(String service, String albumId) throws RemoteException;

    boolean stopAllDownloads(String service, boolean isThumb) throws RemoteException;

    void addPhotoToCahe(String service, Bitmap bmp, int quality, String fileName) throws RemoteException;

    /** The service side: the binder that onBind returns; a client in the same process gets it back from asInterface. */
    public static abstract class Stub extends Binder implements IDataCenterService {
        /**
         * attachInterface and queryLocalInterface must use this same string, or asInterface cannot
         * find the attached Stub.
         */
        private static final String DESCRIPTOR = "com.htc.album.onlineAlbum.IDataCenterService";

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on this binder
            // returns it.
            attachInterface(this, DESCRIPTOR);
        }

        public static IDataCenterService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns null for a binder from another process or with another
            // descriptor, so the caller gets null then as well.
            return (IDataCenterService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
