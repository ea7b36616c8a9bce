package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAContentItemDetails;
import com.htc.lib3.medialinksharedmodule.medialinkhd.CookieException;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcDLNAServerStatusListener;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcDLNAServiceManager;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.scene.GalleryBaseScene;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The media of one directory of a media server, a page of PAGE_SIZE at a time, browsed through the
 * DLNA service while it is bound. A page that does not start at the first medium begins with a
 * "previous page" cell, one that does not reach the last ends with a "next page" cell. Thumbnails
 * of the cells on screen are fetched into the cache folder when scrolling stops.
 */
public class AdapterDlnaMediumItem extends SceneAdapter {
    private static final String TAG = "AdapterDlnaMediumItem";
    /** Media a page holds. */
    protected static final int PAGE_SIZE = 199;
    private static final int MSG_SYNC_LIST_COMPLETE = 2;
    /** To the scene: browsing the server failed. */
    private static final int MSG_ERROR_COMMUNICATION = 10087;
    /** From the scene: the details of a medium (obj); to the scene: they are ready. */
    private static final int MSG_REQUEST_DETAILS = 20021;
    private static final int MSG_DETAILS_READY = 20116;

    /** A browse answer: the media from index mFirst on, of mTotal; mFresh starts a new page. */
    protected static class BrowseResult {
        final int mFirst;
        final int mTotal;
        final boolean mFresh;
        final List<DLNAMediumInfo> mMedia;

        BrowseResult(int first, int total, boolean fresh, List<DLNAMediumInfo> media) {
            mFirst = first;
            mTotal = total;
            mFresh = fresh;
            mMedia = media;
        }
    }

    /** The bound DLNA service, through the DLNA client: browses the server; fetches thumbnails off the UI thread; answers through mHandler. */
    protected class ServiceManager implements HtcDLNAServerStatusListener {
        private volatile int mGeneration = 0;
        private HtcDLNAServiceManager mClient = null;
        private boolean mConnected = false;
        /** The browse asked for: { generation, first, count }, fresh, its server and container. */
        private int[] mRequest = null;
        private boolean mRequestFresh = false;
        private String mRequestServer = null;
        private String mRequestContainer = null;

        ServiceManager() {
            try {
                mClient = new HtcDLNAServiceManager(mActivity.getApplicationContext(), android.os.Process.myPid(), 1);
            } catch (CookieException e) {
                Log.w(TAG, "[ServiceManager] " + e);
                return;
            }
            mClient.setServerStatusListener(this);
            mClient.setDLNAServiceStatusListener(new HtcDLNAServiceManager.DLNAServiceStatusListener() {
                public void onServiceConnected() {
                    mConnected = true;
                    if (mPendingLoad) {
                        mPendingLoad = false;
                        onLoadData();
                    }
                }

                public void onServiceDisconnected() {
                    mConnected = false;
                }
            });
            mClient.connect();
        }

        void release() {
            mConnected = false;
            if (mClient != null) mClient.release();
            mClient = null;
        }

        void browse(final int first, final int count, final boolean fresh) {
            final DLNADirectoryInfo dir = mServiceDirectory.getCurrent();
            if (mClient == null || mServerID == null || dir == null) {
                onBrowseResult(mServerID, null, null);
                return;
            }
            mRequest = new int[] {mGeneration, first, count};
            mRequestFresh = fresh;
            mRequestServer = mServerID;
            mRequestContainer = dir.getID();
            mClient.browse(android.os.Process.myPid(), mServerID, dir.getID(), first, count, 0);
        }

        /** The server's answer: the media of the page asked for go to the list; a failed browse to the scene. */
        public void onBrowseResult(String serverId, String containerId, List<Bundle> entries) {
            int[] request = mRequest;
            if (containerId != null && (request == null || request[0] != mGeneration || !containerId.equals(mRequestContainer)
                    || !serverId.equals(mRequestServer))) {
                return;
            }
            mRequest = null;
            if (entries == null) {
                Bundle error = new Bundle();
                error.putInt("error_id", -1);
                sendToScene(MSG_ERROR_COMMUNICATION, error);
                return;
            }
            List<DLNAMediumInfo> media = new ArrayList<DLNAMediumInfo>();
            int index = 0;
            for (Bundle e : entries) {
                if (e.getBoolean("container")) continue;
                if (index >= request[1] && index < request[1] + request[2]) {
                    media.add(new DLNAMediumInfo(e.getString("id"), e.getString("name"), e.getString("type"), e.getString("uri"), index));
                }
                index++;
            }
            mHandler.obtainMessage(MSG_SYNC_LIST_COMPLETE, new BrowseResult(request[1], index, mRequestFresh, media)).sendToTarget();
        }

        public void onServerListUpdate(List<Bundle> servers) {
        }

        /** Goes on filling the page that starts at firstIndex, from startIndex on. */
        public void doContinueBrowseDown(int firstIndex, int startIndex, int count, int browsedCount) {
            int remaining = firstIndex + count - startIndex;
            if (remaining > 0 && startIndex < mTotal) browse(startIndex, remaining, false);
        }

        /** Drops the answers of the browses asked for so far. */
        public void browseCancel(String deviceID, String folderID, long startIndex) {
            mGeneration++;
        }

        void fetchThumbnail(final DLNAMediumInfo medium) {
            final int generation = mThumbnailGeneration;
            final File cache = new File(mActivity.getCacheDir(), "dlna");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String path = null;
                    Uri uri = Uri.parse(medium.mUri);
                    if ("file".equals(uri.getScheme())) {
                        path = uri.getPath();
                    } else {
                        File out = new File(cache, Integer.toHexString(medium.mUri.hashCode()));
                        cache.mkdirs();
                        try (InputStream in = new URL(medium.mUri).openStream(); OutputStream os = new FileOutputStream(out)) {
                            byte[] buf = new byte[8192];
                            for (int n; (n = in.read(buf)) > 0; ) os.write(buf, 0, n);
                            path = out.getPath();
                        } catch (Exception e) {
                            Log.w(TAG, "[fetchThumbnail] " + medium.mName + ": " + e);
                        }
                    }
                    if (path != null && generation == mThumbnailGeneration) {
                        final String result = path;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                medium.setThumbnailPath(result);
                                int index = mList.indexOf(medium);
                                if (index >= 0) notifyDataChangedAt(index);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    protected final Activity mActivity;
    protected final ArrayList<Object> mList = new ArrayList<Object>();
    protected ServiceManager mServiceManager = null;
    private final ArrayList<GalleryBaseScene<?, ?>> mScenes = new ArrayList<GalleryBaseScene<?, ?>>();
    private Handler mSceneHandler = null;
    private String mServerID = null;
    private DLNAServiceDirectory mServiceDirectory = new DLNAServiceDirectory();
    private int mFirstIndex = 0;
    private int mTotal = 0;
    private boolean mPendingLoad = false;
    private boolean mSceneQuality = true;
    private int mSceneType = 0;
    private volatile int mThumbnailGeneration = 0;

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SYNC_LIST_COMPLETE) onSyncListComplete(msg);
            else if (msg.what == MSG_REQUEST_DETAILS && msg.obj instanceof DLNAMediumInfo) onRequestDetails((DLNAMediumInfo) msg.obj);
        }
    };

    public AdapterDlnaMediumItem(Activity activity) {
        super(activity, null, 0, null);
        mActivity = activity;
    }

    public String getIdentity() {
        return "AdapterDlnaMediumItem";
    }

    /** The scene told of loading, completion and changed items. */
    public void addSceneDataChangeNotify(GalleryBaseScene<?, ?> scene) {
        if (scene != null && !mScenes.contains(scene)) mScenes.add(scene);
    }

    /** The server ("server_id") and the directory path ("directory_info") to browse. */
    public void setDataBundle(Bundle bundle) {
        if (bundle == null) return;
        mServerID = bundle.getString("server_id");
        mServiceDirectory = DLNAServiceDirectory.importDirectories(bundle.getParcelableArrayList("directory_info"));
    }

    @Override
    protected void onLoad(Bundle dataBundle) {
        setDataBundle(dataBundle);
        onLoadData();
    }

    /** Browses the first page, now if the service is bound, else once it is. */
    public void onLoadData() {
        mFirstIndex = 0;
        if (isServiceActive()) {
            onNotifyUpdating(true);
            mServiceManager.browse(mFirstIndex, PAGE_SIZE, true);
        } else {
            mPendingLoad = true;
        }
    }

    public boolean isServiceActive() {
        return mServiceManager != null && mServiceManager.mConnected;
    }

    /** Binds the DLNA service; a load asked for before it is bound runs once it is. */
    public void bindDLNAService() {
        if (mServiceManager != null) return;
        mServiceManager = new ServiceManager();
    }

    public void unBindDLNAService() {
        if (mServiceManager == null) return;
        mServiceManager.browseCancel(mServerID, null, 0L);
        cancelThumbnailDownloadRequests();
        mServiceManager.release();
        mServiceManager = null;
    }

    public Object getDirectoryInfo() {
        return mServiceDirectory.getCurrent();
    }

    public Object getServiceDirectory() {
        return mServiceDirectory;
    }

    /** Browses the shown page again from its start. */
    public void refreshFolder() {
        browsePage(mFirstIndex);
    }

    public void browseNextPage() {
        browsePage(mFirstIndex + PAGE_SIZE);
    }

    public void browsePreviousPage() {
        browsePage(Math.max(0, mFirstIndex - PAGE_SIZE));
    }

    private void browsePage(int first) {
        if (!isServiceActive()) return;
        for (Object o : mList) {
            if (o instanceof DLNAPageInfo) ((DLNAPageInfo) o).setIntermediate(true);
        }
        mServiceManager.browseCancel(mServerID, null, 0L);
        mServiceManager.browse(first, PAGE_SIZE, true);
    }

    /**
     * Takes a browse answer into the list: a fresh page replaces it, a later part of the page is
     * added after it. The page cells are put at its ends again.
     */
    protected void syncListItem(Object obj, boolean bAddVirtualMoreItem) {
        BrowseResult result = (BrowseResult) obj;
        List<DLNAMediumInfo> media = new ArrayList<DLNAMediumInfo>();
        if (!result.mFresh) {
            for (Object o : mList) {
                if (o instanceof DLNAMediumInfo) media.add((DLNAMediumInfo) o);
            }
        } else {
            mFirstIndex = result.mFirst;
        }
        media.addAll(result.mMedia);
        mTotal = result.mTotal;
        mList.clear();
        if (bAddVirtualMoreItem && mFirstIndex > 0) mList.add(new DLNAPageInfo(-1));
        mList.addAll(media);
        if (bAddVirtualMoreItem && mFirstIndex + media.size() < mTotal) mList.add(new DLNAPageInfo(1));
    }

    /** A part of a page arrived (the page goes on loading). */
    protected void onSyncList(Message msg) {
        if (msg.obj != null) {
            syncListItem(msg.obj, false);
            notifyDataSetChanged();
        }
    }

    protected void onSyncListComplete(Message msg) {
        if (msg.obj != null) {
            syncListItem(msg.obj, false);
            onNotifyUpdating(false);
            onNotifyUpdateComplete();
            notifyDataSetChanged();
        }
    }

    /** The recently browsed items arrived again. */
    protected void onSyncRecentList(Message msg) {
        onSyncList(msg);
    }

    protected void onNotifyUpdating(boolean bIsLoading) {
        for (GalleryBaseScene<?, ?> scene : mScenes) scene.onNotifyUpdating(bIsLoading);
    }

    protected void onNotifyUpdateComplete() {
        for (GalleryBaseScene<?, ?> scene : mScenes) scene.onNotifyUpdateComplete();
    }

    protected void notifyDataChangedAt(int index) {
        for (GalleryBaseScene<?, ?> scene : mScenes) scene.notifyDataChangedAt(index);
    }

    /** Hands a request (what, obj) to the adapter's queue after delayMillis. */
    public void onPostMessage(int what, Object obj, int delayMillis) {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(what, obj), delayMillis);
    }

    /** The details of a medium: its name, type and the size of its fetched file. */
    private void onRequestDetails(DLNAMediumInfo medium) {
        Bundle data = new Bundle();
        data.putString("file_name", medium.mName);
        data.putString("type", "2".equals(medium.mType) ? "image" : "video");
        String path = medium.getThumbnailPath();
        data.putLong("size", path == null ? 0L : new File(path).length());
        sendToScene(MSG_DETAILS_READY, DLNAContentItemDetails.getDLNAContentItemDetails(data));
    }

    private void sendToScene(int what, Object obj) {
        Handler handler = mSceneHandler;
        if (handler != null) handler.obtainMessage(what, obj).sendToTarget();
    }

    /** The scene's message queue, told of errors. */
    public void setHandler(Handler handler) {
        mSceneHandler = handler;
    }

    /** Thumbnails (true) or whole images (false, full screen) are shown. */
    public void setSceneQuality(boolean thumbnail) {
        mSceneQuality = thumbnail;
    }

    public void setSceneType(int sceneType) {
        mSceneType = sceneType;
    }

    /** Once scrolling stops, the images of the cells on screen are fetched. */
    public void setScrollState(int scrollState, int firstVisible, int visibleCount) {
        if (scrollState != 0 || !isServiceActive()) return;
        for (int i = Math.max(0, firstVisible); i < Math.min(mList.size(), firstVisible + visibleCount); i++) {
            Object o = mList.get(i);
            if (o instanceof DLNAMediumInfo && ((DLNAMediumInfo) o).getThumbnailPath() == null) {
                mServiceManager.fetchThumbnail((DLNAMediumInfo) o);
            }
        }
    }

    /** Fetches the image at this index again. */
    public void refreshSinglePhoto(int index) {
        IMediaData item = getItem(index);
        if (item instanceof DLNAMediumInfo && isServiceActive()) {
            ((DLNAMediumInfo) item).setThumbnailPath(null);
            mServiceManager.fetchThumbnail((DLNAMediumInfo) item);
        }
    }

    public void cancelThumbnailDownloadRequests() {
        mThumbnailGeneration++;
    }

    /** The index of the medium of this content id (absent: the first). */
    public int getItemIndex(String contentID) {
        for (int i = 0; i < mList.size(); i++) {
            Object o = mList.get(i);
            if (o instanceof DLNAMediumInfo && ((DLNAMediumInfo) o).mID.equals(contentID)) return i;
        }
        return 0;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public IMediaData getItem(int position) {
        if (position < 0 || position >= mList.size()) return null;
        Object o = mList.get(position);
        return o instanceof IMediaData ? (IMediaData) o : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** The scenes' grids and film views bind their own cells. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView != null ? convertView : new View(parent.getContext());
    }
}
