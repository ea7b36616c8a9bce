/*
 * Runs one grouping job for a client on a background thread. It announces the start, sends the
 * cached list when the client's cache is on, builds the fresh list through the retriever for the
 * source type, sends it and stores it in the cache. For timeline and location sources, when the
 * client asked for names, it then starts an address lookup on that list before announcing
 * completion. Retrievers that take them report partial lists through mPartial and poll mCancel
 * between steps. A cancel stops all further sends and replaces the completion report.
 */
package com.htc.mediamanager.retriever;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.IonGroupInfoChangeListener;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.album.AlbumRetriever;
import com.htc.mediamanager.retriever.cloudtag.CloudTagRetriever;
import com.htc.mediamanager.retriever.location.LocationCollectionRetriever;
import com.htc.mediamanager.retriever.tag.TagRetriever;
import com.htc.mediamanager.retriever.timeline.TimelineCollectionRetriever;
import com.htc.mediamanager.retriever.virtualalbum.VirtualAlbumRetriever;

import java.util.ArrayList;

/**
 * Groups the media of one source type (0 album, 1 timeline, 2 tag, 3 location, 4 virtual album,
 * 5 cloud tag) into collections for one client. The client hears the state (2001 started, 2002
 * partial result sent, 2003 completed, 2004 cancelled) and each non-empty list as one batch (mode 0:
 * the list replaces the one before); a cached list is sent first when the client enabled the cache,
 * and an empty final list is then sent too so that it replaces a non-empty cached list.
 */
public class GroupTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "GroupTask";
    /**
     * STATE_NONE holds only until the first setState and is never passed to the callback.
     */
    public static final int STATE_NONE = 2000;
    public static final int STATE_START = 2001;
    public static final int STATE_PARTIAL = 2002;
    public static final int STATE_COMPLETE = 2003;
    public static final int STATE_CANCEL = 2004;

    public interface IGroupTaskCallback {
        void onVfolderDirtyChange(boolean isDirty);

        boolean isVfolderDirty();

        void onGroupStateChange(String identity, int taskId, int state, int level);

        boolean isCacheEnable(String identify);

        void onCacheUpdate(String identity, int sourceType, ArrayList<Collection> list);

        ArrayList<Collection> loadCache(String identity, int sourceType);

        void onGroupComplete(String identify, int taskId);

        IonGroupInfoChangeListener getGroupInfoChangeListener(String identify);

        void onStartAddressTask(String identity, int taskId, int level, boolean isAllowNetwork,
                ArrayList<Collection> collectionList);
    }

    private final Context mContext;
    private final int mTaskId;
    private final String mIdentify;
    private final int mSourceType;
    private final int mMediaType;
    private final int mLevel;
    private final Bundle mExtras;
    private final IGroupTaskCallback mCallback;
    /**
     * Volatile because setState writes it on the task's thread, onCancelled writes it on the main
     * thread, and getGroupStatus may read it from either.
     */
    private volatile int mGroupStatus = STATE_NONE;
    /**
     * False while grouping runs, so empty cached and partial lists are never sent.
     */
    private volatile boolean mSendEmpty;

    public GroupTask(Context context, int taskId, String identify, int sourceType, int mediaType, int startLevel,
            Bundle extras, IGroupTaskCallback callback) {
        mContext = context;
        mTaskId = taskId;
        mIdentify = identify;
        mSourceType = sourceType;
        mMediaType = mediaType;
        mLevel = startLevel;
        mExtras = extras != null ? extras : new Bundle();
        mCallback = callback;
    }

    public int getTaskId() {
        return mTaskId;
    }

    public int getGroupStatus() {
        return mGroupStatus;
    }

    private void setState(int state) {
        mGroupStatus = state;
        if (mCallback != null) {
            mCallback.onGroupStateChange(mIdentify, mTaskId, state, mLevel);
        }
    }

    private void send(ArrayList<Collection> list) {
        IonGroupInfoChangeListener listener = mCallback != null ? mCallback.getGroupInfoChangeListener(mIdentify) : null;
        // Nothing is sent after a cancel, and an empty list only when mSendEmpty allows it.
        if (listener == null || list == null || (list.isEmpty() && !mSendEmpty) || isCancelled()) {
            return;
        }
        Bundle bundle = new Bundle();
        // The whole list goes out as one page: three collections give size 3, start 0, end 2 and
        // total 3, while an empty list gives end -1.
        bundle.putInt("key_int_row_size", list.size());
        bundle.putInt("key_int_row_start", 0);
        bundle.putInt("key_int_row_end", list.size() - 1);
        bundle.putInt("key_int_row_total_size", list.size());
        try {
            listener.onCollectionListUpdate(mTaskId, list, 0, mLevel, bundle);
        } catch (RemoteException e) {
            LOG.W(TAG, "[send] " + e);
        }
    }

    private final ICheckCancelListener mCancel = new ICheckCancelListener() {
        @Override
        public boolean checkCancel() {
            return isCancelled();
        }
    };

    private final IOnCollectionPartialUpdateListener mPartial = new IOnCollectionPartialUpdateListener() {
        @Override
        public void onUpdate(ArrayList<Collection> partialList) {
            send(partialList);
            // The partial state is announced after the send even when send skipped the list.
            setState(STATE_PARTIAL);
        }
    };

    /** The source's collections at the task's level. */
    private ArrayList<Collection> group() {
        switch (mSourceType) {
            case 0:
                return AlbumRetriever.getCollectionList(mContext, mMediaType, mExtras, mCancel, mPartial);
            case 1:
                // Timeline builds its base units first and then merges them up to the requested
                // level; it gets no partial listener, so its results arrive only at the end.
                ArrayList<Collection> base = TimelineCollectionRetriever.getTimelineBaseUnit(mContext, mMediaType, mExtras,
                        mCancel, null);
                return base == null ? null : TimelineCollectionRetriever.mergeBaseUnit(mContext, base, mLevel, mExtras);
            case 2:
                // The tag and location retrievers take no cancel check, so a cancel is noticed
                // only after they return.
                return TagRetriever.getCollectionList(mContext, mMediaType, mExtras);
            case 3:
                return LocationCollectionRetriever.getCollectionList(mContext, mMediaType, mLevel, mExtras);
            case 4:
                return VirtualAlbumRetriever.getCollectionList(mContext, mMediaType, mExtras, mCancel);
            case 5:
                return CloudTagRetriever.getCollectionList(mContext, mMediaType, mExtras, mPartial, mCancel);
            default:
                // An unknown source gives null, which becomes an empty list below, and the task
                // still completes.
                LOG.W(TAG, "[group] unknown source type " + mSourceType);
                return null;
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        setState(STATE_START);
        boolean cacheSent = false;
        // The cached list goes out before the slow grouping; mSendEmpty is still false, so an
        // empty cache is not sent.
        if (mCallback != null && mCallback.isCacheEnable(mIdentify)) {
            ArrayList<Collection> cache = mCallback.loadCache(mIdentify, mSourceType);
            send(cache);
            cacheSent = cache != null && !cache.isEmpty();
        }
        ArrayList<Collection> list = group();
        // After a cancel nothing more is sent and completion is not announced; onCancelled reports
        // STATE_CANCEL instead.
        if (isCancelled()) {
            return null;
        }
        if (list == null) {
            list = new ArrayList<Collection>();
        }
        // Example: after a cache of 5 was sent, an empty fresh list is sent so the 5 stale
        // collections are replaced; with no cache sent, the empty list is not sent.
        mSendEmpty = cacheSent;
        send(list);
        if (mCallback != null) {
            if (mCallback.isCacheEnable(mIdentify)) {
                // The cache stores the fresh list even when it is empty.
                mCallback.onCacheUpdate(mIdentify, mSourceType, list);
            }
            if ((mSourceType == 1 || mSourceType == 3) && mExtras.getBoolean("key_boolean_request_collection_name", false)) {
                // mappingLevel returns the level unchanged for these two sources. The address task
                // works on the list just sent, so names reach the client as later updates.
                mCallback.onStartAddressTask(mIdentify, mTaskId, CollectionUtils.mappingLevel(mSourceType, mLevel),
                        mExtras.getBoolean("key_boolean_allow_network_access", false), list);
            }
        }
        // Also reached after an unknown source or a null result from the retriever.
        setState(STATE_COMPLETE);
        return null;
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this on the main thread instead of onPostExecute, so a cancelled task
        // never calls onGroupComplete.
        setState(STATE_CANCEL);
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mCallback != null) {
            // Called on the main thread after doInBackground has already announced STATE_COMPLETE.
            mCallback.onGroupComplete(mIdentify, mTaskId);
        }
    }
}
