// Stand-in for the HTC media manager client library's IMediaCollectionManager (com.htc.lib1.mediamanager): the media manager service's binder interface, served by the app's MMService.
package com.htc.lib1.mediamanager;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IMediaCollectionManager extends IInterface {
    boolean isServiceAlive() throws RemoteException;

    void enableCache(String identify, boolean isEnable) throws RemoteException;

    Collection getCollection(int collectionSourceType, String collectionType, String id, Bundle extras) throws RemoteException;

    int deleteCollection(Collection collection, long[] ids, Bundle extras) throws RemoteException;

    Bundle getWhereParameters(Collection c, int supportedMediaType, Bundle extras) throws RemoteException;

    Bundle exportCollectionToBundle(Collection collection, int supportedMediaType, Bundle extras) throws RemoteException;

    Collection createCollection(int sourceType, String collectionType, String name, int level, Bundle extras) throws RemoteException;

    boolean requestUpdateCollectionName(String identify, int sourceType, int level, Bundle extras) throws RemoteException;

    int addToCollection(long[] mediaIDs, Collection c, Bundle extras) throws RemoteException;

    int removeFromCollection(long[] mediaIDs, Collection c, Bundle extras) throws RemoteException;

    void renameCollection(Collection c, String name, Bundle extras) throws RemoteException;

    int hideCollections(List<Collection> collectionList, Bundle extras) throws RemoteException;

    int showCollections(List<Collection> collectionList, Bundle extras) throws RemoteException;

    int getGroupingStatus(String identify) throws RemoteException;

    int startGrouping(String identify, int sourceType, int supportedMediaType, int startLevel, Bundle extras) throws RemoteException;

    void stopGrouping(String identify) throws RemoteException;

    void clear(String identify) throws RemoteException;

    void setDisplayNameUpdateListener(String identify, IonDisplayNameUpdateListener listener) throws RemoteException;

    void setGroupInfoChangeListener(String identify, IonGroupInfoChangeListener listener) throws RemoteException;

    String getAlbumHideSQLWhereString(Bundle extra) throws RemoteException;

    int addToCollection_Cloud(String[] docIds, Collection c, Bundle extras) throws RemoteException;

    int removeFromCollection_Cloud(String[] docIds, Collection c, Bundle extras) throws RemoteException;

    void setExpandResultListener(String identify, IonExpandResultListener listener) throws RemoteException;

    boolean setHome(double longitude, double latitude) throws RemoteException;

    double getHomeLongitude() throws RemoteException;

    void resetHome() throws RemoteException;

    double getHomeLatitude() throws RemoteException;

    int expand(String identify, Collection c, int supportedMediaType, Bundle extras) throws RemoteException;

    void cancelExpand(String identify, Bundle extras) throws RemoteException;

    int search(String identify, String key, Bundle extras) throws RemoteException;

    void cancelSearch(String identify, int taskId, Bundle extras) throws RemoteException;

    void setSearchResultListener(String identify, IonSearchResultListener listener) throws RemoteException;

    int getSupportedServiceTypes() throws RemoteException;

    List<ServiceObject> getServices(int filter, Bundle extras) throws RemoteException;

    void setServiceFiltered(int beShownServices, int beHidedServices, Bundle extras) throws RemoteException;

    void setServiceStateListener(String identify, IonServiceStateListener listener) throws RemoteException;

    boolean updateCollectionDateTime(Collection collection, int year, int month, int day, Bundle extras) throws RemoteException;

    boolean updateMediaObjectDateTime(MediaObject[] medias, int year, int month, int day, Bundle extras) throws RemoteException;

    String[] getVirtualAlbumSortList() throws RemoteException;

    List<ServiceObject> getDupServices(MediaObject mo, Bundle extras) throws RemoteException;

    void connectPhotoPlatform(String identity) throws RemoteException;

    void disConnectPhotoPlatform(String identity) throws RemoteException;

    boolean isPPServiceConnected() throws RemoteException;

    List<CloudTagCollectionInfo> getMediaTags(MediaObject mo, Bundle extras) throws RemoteException;

    boolean updateTagByCollection(Collection c, String newName, Bundle extras) throws RemoteException;

    boolean updateTagByMediaObjects(MediaObject[] lost, String originalName, String toUpdateName, Bundle extras) throws RemoteException;

    List<MediaObject> getMediaObjectsByDocIds(String[] docIds) throws RemoteException;

    int genTaskId(Bundle extras) throws RemoteException;

    String[] queryCollectionID(int type, int sourceType, long[] ids, Bundle extras) throws RemoteException;

    MediaObject getMediaObjectById(long id, Bundle extras) throws RemoteException;

    /** Served in this process only: the binder is the service object itself. */
    abstract class Stub extends Binder implements IMediaCollectionManager {
        /**
         * No onTransact is overridden, so incoming transactions get Binder's default handling
         * instead of being dispatched to the interface methods, as an AIDL-generated Stub would
         * do.
         */
        private static final String DESCRIPTOR = "com.htc.lib1.mediamanager.IMediaCollectionManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMediaCollectionManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from another process has no local interface, so this returns null, where an
            // AIDL-generated Stub would wrap such a binder in a proxy.
            return (IMediaCollectionManager) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
