package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;

import java.util.ArrayList;

/**
 * A list of the device's collections of one media manager source (getGroupSourceType: 0 the
 * albums, as AdapterLocalFolder2D lists them; 2 the tags), as the tags and picker scenes name it.
 */
public class AdapterLocalFolder extends AdapterLocalFolder2D {
    private static final String TAG = "AdapterLocalFolder";
    private MediaManager mSourceManager = null;

    public AdapterLocalFolder(Activity context, Handler messageQueue, int nAdaptorID, int nTypeFlag, Bundle extras,
            CollectionManager<? extends AlbumCollection> iCollectionManager) {
        super(context, messageQueue, nAdaptorID, nTypeFlag, extras, iCollectionManager);
    }

    /** The media manager source grouped (0: albums). */
    protected int getGroupSourceType() {
        return 0;
    }

    /** Whether the list shown is the latest one (not a cached one). */
    public boolean isAdapterLatestMode() {
        return getLastLoadState() == RETRIEVER_MODE.LATEST;
    }

    @Override
    protected void onLoad(Bundle dataBundle) {
        if (getGroupSourceType() == 0) {
            super.onLoad(dataBundle);
            return;
        }
        if (mSourceManager == null) {
            mSourceManager = new MediaManager(mContext);
            mSourceManager.setMMServiceStatusListener(new MediaManager.onMMServiceStatusListener() {
                public void onServiceConnected() {
                    mSourceManager.setGroupInfoChangeListener(mSourceListener);
                    groupSource();
                }

                public void onServiceDisconnected() {
                }

                public void onServiceConnectionError(String errorReason) {
                    Log.w(TAG, "[onLoad] " + errorReason);
                    showList(new ArrayList<AlbumCollection>());
                }
            });
            mSourceManager.connect();
        } else if (mSourceManager.isConnected()) {
            groupSource();
        }
    }

    private void groupSource() {
        if (mSourceManager.startGrouping(getGroupSourceType(), mMediaTypes, 0, mExtras) == -1) {
            showList(new ArrayList<AlbumCollection>());
        }
    }

    private final MediaManager.onGroupInfoChangeListener mSourceListener = new MediaManager.onGroupInfoChangeListener() {
        public void onCollectionListUpdate(int taskId, ArrayList<Collection> collections, int mode, int level, Bundle extras) {
            ArrayList<AlbumCollection> list = new ArrayList<AlbumCollection>();
            if (collections != null) {
                for (Collection c : collections) list.add(new AlbumCollection(mContext, c));
            }
            showList(list);
        }

        public void onGroupStatusChanged(int taskId, int state, int level, Bundle extras) {
        }
    };

    private void showList(final ArrayList<AlbumCollection> list) {
        onLoadFinished(RETRIEVER_MODE.LATEST, new Runnable() {
            public void run() {
                mList = list;
            }
        });
    }

    @Override
    public void release() {
        super.release();
        if (mSourceManager != null) {
            mSourceManager.setGroupInfoChangeListener(null);
            mSourceManager.disConnect();
            mSourceManager = null;
        }
    }
}
