package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;

import java.util.ArrayList;

/**
 * The items of one collection, as the media manager expands it. While an operation holds the
 * adapter locked (setLockUpdate(LOCK_PURPOSE_LOCK, ..)) a new result is kept aside and shown when
 * the lock is released.
 */
public class MediaListAdapter extends ObserverAdapter {
    private static final String TAG = "MediaListAdapter";
    public static final int LOCK_PURPOSE_NONE = 0;
    public static final int LOCK_PURPOSE_LOCK = 1;

    private final GalleryCollection mCollection;
    private ArrayList<GalleryMedia> mList = new ArrayList<GalleryMedia>();
    private ArrayList<GalleryMedia> mPendingList = null;
    private int mLockPurpose = LOCK_PURPOSE_NONE;
    private int mSectionColumnNumber = 1;
    private MediaManager mMediaManager = null;
    private CollectionManager<? extends AlbumCollection> mCollectionManager = null;
    private long mCoverId = -1;
    private boolean mCoverChanged = false;

    public MediaListAdapter(Context context, Handler messageQueue, int adapterID, GalleryCollection collection, Bundle extras) {
        super(context, messageQueue, adapterID, extras);
        mCollection = collection;
    }

    public GalleryCollection getCollection() {
        return mCollection;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public GalleryMedia getItem(int position) {
        return (position < 0 || position >= mList.size()) ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        GalleryMedia media = getItem(position);
        return media == null ? -1 : media.Id();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (convertView instanceof TextView) ? (TextView) convertView : new TextView(mContext);
        GalleryMedia media = getItem(position);
        view.setText(media == null ? "" : media.getDisplayName());
        return view;
    }

    /** The item at this index changed (its image was rotated ...): the views showing it redraw. */
    public void notifyDataChangedAt(int index) {
        notifyDataSetChanged();
    }

    /** Position of the item with the same id (-1: not there). */
    public int getMediaIndex(GalleryMedia media) {
        if (media == null) return -1;
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).Id() == media.Id()) return i;
        }
        return -1;
    }

    /** Position of the item with this content uri (-1: not there). */
    public int queryPosByUri(Uri uri) {
        if (uri == null) return -1;
        for (int i = 0; i < mList.size(); i++) {
            if (uri.equals(mList.get(i).getUri())) return i;
        }
        return -1;
    }

    /** The collections the scene's fragment shares (for the file operations on them). */
    public CollectionManager<? extends AlbumCollection> getCollectionManager() {
        return mCollectionManager;
    }

    public void setCollectionManager(CollectionManager<? extends AlbumCollection> manager) {
        mCollectionManager = manager;
    }

    /** The items as a list a screen pages through. */
    public ImageManager.IImageList getImageList() {
        final ArrayList<GalleryMedia> list = mList;
        return new ImageManager.IImageList() {
            public int getCount() {
                return list.size();
            }

            public GalleryMedia getMediaAt(int index) {
                return index < 0 || index >= list.size() ? null : list.get(index);
            }
        };
    }

    /** The items with their counts by kind (DRM, sharable). */
    public ImageManager.ImageListUber getImageListUber() {
        return new ImageManager.ImageListUber(mList);
    }

    /** Whether the first item (the collection's cover) is another since the load before. */
    public boolean isCoverChanged() {
        return mCoverChanged;
    }

    /**
     * The item the caller's intent opens (its data uri) may be newer than the media manager's
     * index: the collection is told of it, so the load includes it.
     */
    public void checkUriInMMPBeforeLoad(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri != null && mCollection != null && queryPosByUri(uri) < 0) {
            mCollection.setNewAddedUri(uri);
        }
    }

    /** Loads the items again. */
    public void reloadData() {
        setIntermediateDataBundle(getDataBundle());
    }

    /** Shows the items held back while updates were locked, once they are not any more. */
    public void checkCommitChange() {
        if (mLockPurpose == LOCK_PURPOSE_NONE && mPendingList != null) {
            mList = mPendingList;
            mPendingList = null;
            notifyDataSetChanged();
        }
    }

    public void setSectionColumnNumber(int columns) {
        mSectionColumnNumber = Math.max(1, columns);
    }

    public int getSectionColumnNumber() {
        return mSectionColumnNumber;
    }

    /** LOCK_PURPOSE_LOCK holds new results back; LOCK_PURPOSE_NONE lets them through (at once when applyPending). */
    public void setLockUpdate(int purpose, boolean applyPending) {
        mLockPurpose = purpose;
        if (purpose == LOCK_PURPOSE_NONE && applyPending && mPendingList != null) {
            mList = mPendingList;
            mPendingList = null;
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onLoad(Bundle dataBundle) {
        if (mCollection == null) {
            onLoadFinished(RETRIEVER_MODE.LATEST, null);
            return;
        }
        if (mCollection instanceof com.htc.album.addons.SingleCollection) {
            final GalleryMedia media = ((com.htc.album.addons.SingleCollection) mCollection).getMedia(mContext);
            onLoadFinished(RETRIEVER_MODE.LATEST, new Runnable() {
                public void run() {
                    mList = new ArrayList<GalleryMedia>();
                    if (media != null) mList.add(media);
                }
            });
            return;
        }
        if (mMediaManager == null) {
            mMediaManager = new MediaManager(mContext);
            mMediaManager.setMMServiceStatusListener(new MediaManager.onMMServiceStatusListener() {
                public void onServiceConnected() {
                    mMediaManager.setExpandResultListener(mExpandListener);
                    expand();
                }

                public void onServiceDisconnected() {
                }

                public void onServiceConnectionError(String errorReason) {
                    Log.w(TAG, "[onLoad] " + errorReason);
                    onLoadFinished(RETRIEVER_MODE.LATEST, null);
                }
            });
            mMediaManager.connect();
        } else if (mMediaManager.isConnected()) {
            expand();
        } else {
            mMediaManager.connect();
        }
    }

    private void expand() {
        Collection data = mCollection.getData();
        if (data == null) {
            data = mMediaManager.getCollection(mCollection.getSourceType(), mCollection.getType(), mCollection.getId(), null);
            mCollection.setData(data);
        }
        // the service's task ids are clock-based and may be negative: -1 alone says the expand failed
        if (data == null || mMediaManager.expand(data, mCollection.getSupportedMediaTypes(), getDataBundle()) == -1) {
            Log.w(TAG, "[expand] no collection " + mCollection);
            onLoadFinished(RETRIEVER_MODE.LATEST, null);
        }
    }

    private final MediaManager.onExpandResultListener mExpandListener = new MediaManager.onExpandResultListener() {
        public void onExpandResult(int taskId, ArrayList<MediaObject> mediaObjects, int mode, Bundle extras) {
            final ArrayList<GalleryMedia> list = new ArrayList<GalleryMedia>();
            if (mediaObjects != null) {
                for (MediaObject mo : mediaObjects) list.add(new GalleryMedia(mo));
            }
            // the collection's export (its highlight's where clauses) while a manager of its source is at hand
            mCollection.getExportedBundle(new CollectionManager<AlbumCollection>(mMediaManager, mCollection.getSourceType()));
            onLoadFinished(RETRIEVER_MODE.LATEST, new Runnable() {
                public void run() {
                    long coverId = list.isEmpty() ? -1 : list.get(0).Id();
                    mCoverChanged = mCoverId != -1 && coverId != mCoverId;
                    mCoverId = coverId;
                    if (mLockPurpose == LOCK_PURPOSE_LOCK) {
                        mPendingList = list;
                    } else {
                        mList = list;
                    }
                }
            });
        }

        public void onCollectionUpdated(int taskId, Collection collection, Bundle extras) {
            if (collection != null) mCollection.setData(collection);
        }

        public void onExpandStatusChanged(int taskId, int state, Bundle extras) {
        }
    };

    /** Position of the item with this path (-1: not there). */
    private int queryPosByPath(String path) {
        if (path == null) return -1;
        for (int i = 0; i < mList.size(); i++) {
            if (path.equals(mList.get(i).getDataPath())) return i;
        }
        return -1;
    }

    /** Position of the local item of this uri: a content uri by its id, a file uri by its path (-1: not there). */
    public int getLocalMediaIndexByUri(Uri uri) {
        if (uri == null) return -1;
        if ("file".equals(uri.getScheme())) return queryPosByPath(uri.getPath());
        int pos = queryPosByUri(uri);
        if (pos >= 0) return pos;
        try {
            long id = android.content.ContentUris.parseId(uri);
            for (int i = 0; i < mList.size(); i++) {
                if (mList.get(i).Id() == id) return i;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "[getLocalMediaIndexByUri] " + uri + ": " + e);
        }
        return -1;
    }

    /** Position of the item a file manager names (a file or content uri; -1: not there). */
    public int queryPosByUriFromFileManager(Uri uri) {
        return getLocalMediaIndexByUri(uri);
    }

    /**
     * The item the caller opens by its path (e.g. the camera's last photo) may be newer than the
     * media manager's index: the collection is told of it, so the load includes it.
     */
    public void setAwaitingFilePath(String path) {
        if (path != null && mCollection != null && queryPosByPath(path) < 0) {
            mCollection.setNewAddedUri(Uri.fromFile(new java.io.File(path)));
        }
    }

    /** The same for the item the caller opens by its media store id. */
    public void setAwaitingMediaId(long id) {
        if (id >= 0 && mCollection != null) {
            mCollection.setNewAddedUri(android.content.ContentUris.withAppendedId(
                    android.provider.MediaStore.Files.getContentUri("external"), id));
        }
    }

    /** Drops the items held back while updates are locked (the list shown stays). */
    public void releaseListDataCache() {
        mPendingList = null;
    }

    @Override
    public void release() {
        super.release();
        if (mMediaManager != null) {
            mMediaManager.disConnect();
            mMediaManager = null;
        }
    }
}
