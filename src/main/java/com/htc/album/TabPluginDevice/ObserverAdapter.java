package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;

import java.util.ArrayList;
import java.util.function.BiFunction;

/**
 * A scene adapter that watches its data: a change seen while the scene was away is remembered,
 * so the next refresh reloads even when nothing else asks for it. Once its observer is on
 * (enableObserverNotify), a change of the device's media (the media store's or the media manager's)
 * asks its refresh listener (the scene) to refresh, while observing is enabled.
 */
public abstract class ObserverAdapter extends SceneAdapter {

    /** Told when the observed media changed and the adapter should be refreshed. */
    public interface OnRefreshAdapterListener {
        void onRefreshAdapter(ObserverAdapter adapter);
    }

    private boolean mObservedDataChange = false;
    private boolean mEnableObserver = true;
    private OnRefreshAdapterListener mRefreshListener = null;
    private ContentObserver mObserver = null;
    private MediaManager mMediaManager = null;

    protected ObserverAdapter(Context context, Handler messageQueue, int adapterID, Bundle extras) {
        super(context, messageQueue, adapterID, extras);
    }

    public void setObservedDataChange() {
        mObservedDataChange = true;
    }

    public boolean isObservedDataChange() {
        return mObservedDataChange;
    }

    public void setRefreshAdapterListener(OnRefreshAdapterListener listener) {
        mRefreshListener = listener;
    }

    /** While off, changes are only remembered (isObservedDataChange), not told. */
    public void setEnableObserver(boolean enable) {
        mEnableObserver = enable;
    }

    /** Starts watching the device's media. */
    public void enableObserverNotify() {
        if (mObserver != null || mContext == null) return;
        mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                onObservedChange();
            }
        };
        mContext.getContentResolver().registerContentObserver(MediaStore.Files.getContentUri("external"), true, mObserver);
        // the media manager's copy, which the adapters read: it changes when a media-manager scan ends
        mContext.getContentResolver().registerContentObserver(MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI, true, mObserver);
    }

    protected void onObservedChange() {
        setObservedDataChange();
        if (mEnableObserver && mRefreshListener != null) {
            mRefreshListener.onRefreshAdapter(this);
        }
    }

    /**
     * Has the media manager group (once connected, through startGrouping); the collections it
     * lists go to onGroupCollectionsReady, none (null) when it can't be reached or refuses.
     */
    protected void groupByMediaManager(final String tag) {
        if (mMediaManager == null) {
            mMediaManager = new MediaManager(mContext);
            mMediaManager.setMMServiceStatusListener(new MediaManager.onMMServiceStatusListener() {
                public void onServiceConnected() {
                    mMediaManager.setGroupInfoChangeListener(mGroupListener);
                    group(tag);
                }

                public void onServiceDisconnected() {
                }

                public void onServiceConnectionError(String errorReason) {
                    Log.w(tag, "[onLoad] " + errorReason);
                    onGroupCollectionsReady(null);
                }
            });
            mMediaManager.connect();
        } else if (mMediaManager.isConnected()) {
            group(tag);
        }
    }

    private void group(String tag) {
        if (startGrouping(mMediaManager) == -1) {
            Log.w(tag, "[group] media manager refused");
            onGroupCollectionsReady(null);
        }
    }

    private final MediaManager.onGroupInfoChangeListener mGroupListener = new MediaManager.onGroupInfoChangeListener() {
        public void onCollectionListUpdate(int taskId, ArrayList<Collection> collections, int mode, int level, Bundle extras) {
            onGroupCollectionsReady(collections);
        }

        public void onGroupStatusChanged(int taskId, int state, int level, Bundle extras) {
        }
    };

    /** Asks the connected media manager to group; its task id, -1 when it refuses. */
    protected int startGrouping(MediaManager mediaManager) {
        return -1;
    }

    /** On the media manager's thread: the collections it grouped (null: none). */
    protected void onGroupCollectionsReady(ArrayList<Collection> collections) {
    }

    /** The grouped collections (null: none) as the adapter's items, each showing these media types. */
    protected <T extends GalleryCollection> ArrayList<T> items(ArrayList<Collection> collections, int mediaTypes,
            BiFunction<Context, Collection, T> item) {
        ArrayList<T> list = new ArrayList<T>();
        if (collections != null) {
            for (Collection c : collections) {
                T collection = item.apply(mContext, c);
                collection.setSupportedMediaTypes(mediaTypes);
                list.add(collection);
            }
        }
        return list;
    }

    @Override
    public void load() {
        mObservedDataChange = false;
        super.load();
    }

    @Override
    public void release() {
        if (mObserver != null && mContext != null) {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
        super.release();
        if (mMediaManager != null) {
            mMediaManager.setGroupInfoChangeListener(null);
            mMediaManager.disConnect();
            mMediaManager = null;
        }
    }
}
