// Stand-in for the HTC DLNA middle layer's service interface (com.htc.htcdlnainterface.IDLNAPluginService, AIDL):
// renderer (DMC) control, server (DMS) browsing and thumbnails, keyed by a session cookie. Structured values travel as
// Bundles. The service (package com.htc.htcdlnamiddlelayer) stands in stubs/ as com.htc.htcdlnamiddlelayer.DLNAService.
package com.htc.htcdlnainterface;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Declares the DLNA middle layer's calls, each keyed by a session cookie; the nested Stub is the
 * base its service implements.
 */
public interface IDLNAPluginService extends IInterface {
    String DESCRIPTOR = "com.htc.htcdlnainterface.IDLNAPluginService";

    void registerCallback(int cookie, IInterface callback) throws RemoteException;

    void unregisterCallback(int cookie, IInterface callback) throws RemoteException;

    void setDMCThumbSize(int cookie, String sizes) throws RemoteException;

    void setFilterType(int cookie, int filter) throws RemoteException;

    void reSearchDevices(int cookie) throws RemoteException;

    void getRendererList(int cookie) throws RemoteException;

    void getServerList(int cookie) throws RemoteException;

    /** 0 when the controller could not be made, 2 when the renderer was already subscribed. */
    int createMediaController(int cookie, String rendererId, Bundle statusBarData) throws RemoteException;

    void destroyMediaController(int cookie, String rendererId) throws RemoteException;

    Bundle getDMCControlStatus(int cookie, String rendererId) throws RemoteException;

    void getDMCControlItemInfo(int cookie, String rendererId) throws RemoteException;

    Bundle getDMCContentItemDetails(int cookie, String rendererId, String serverId, String contentId) throws RemoteException;

    void newRemotePlaylist(int cookie, String rendererId, Bundle playlist) throws RemoteException;

    void newPushPlaylist(int cookie, String rendererId, int startIndex, int[] pushList, int filter, long interval)
            throws RemoteException;

    void newPushEncryptBuffer(int cookie, String rendererId, Bundle mediaInfo) throws RemoteException;

    void changePushPlaylistItem(int cookie, String rendererId, long index) throws RemoteException;

    void changeRemotePlaylistItem(int cookie, String rendererId, String itemId) throws RemoteException;

    void switchPlaylistPrevItem(int cookie, String rendererId) throws RemoteException;

    void switchPlaylistNextItem(int cookie, String rendererId) throws RemoteException;

    long getPlaylistTotalCount(int cookie, String rendererId) throws RemoteException;

    long getPlaylistPlayIndex(int cookie, String rendererId) throws RemoteException;

    void stop(int cookie, String rendererId) throws RemoteException;

    void setSeek(int cookie, String rendererId, int timeSecs) throws RemoteException;

    long getPlayPosition(int cookie, String rendererId) throws RemoteException;

    void setRepeat(int cookie, String rendererId, int repeatMode) throws RemoteException;

    /** 0 while a photo slide show runs on the renderer, 1 when stopped. */
    int getDMCPhotoSlideshowState(int cookie, String rendererId) throws RemoteException;

    void setDMCPhotoSlideshowState(int cookie, String rendererId, int state) throws RemoteException;

    boolean isBrowsingCmdDone(int cookie, String serverId, String containerId) throws RemoteException;

    void browse(int cookie, String serverId, String containerId, long firstIndex, int itemCount, long deliveryMode)
            throws RemoteException;

    void continueBrowseDown(int cookie, String serverId, String containerId, long sid, long first, int count, int offset)
            throws RemoteException;

    void browseCancel(int cookie, String serverId, String containerId, long sid) throws RemoteException;

    void getServerThumbnail(int cookie, String serverId) throws RemoteException;

    void getContentThumbnail(int cookie, String serverId, String contentId, int groupId) throws RemoteException;

    void cancelContentThumbnail(int cookie, int groupId) throws RemoteException;

    void imageDownload(int cookie, String serverId, String contentId) throws RemoteException;

    void getDMPContentItemDetails(int cookie, String serverId, String contentId) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one has no onTransact override, so a call from another
     * process is not dispatched to these methods.
     */
    abstract class Stub extends Binder implements IDLNAPluginService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service's interface behind a binder of this process; null for any other binder. */
        public static IDLNAPluginService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, where an AIDL-generated Stub wraps it
            // in a proxy.
            return local instanceof IDLNAPluginService ? (IDLNAPluginService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
