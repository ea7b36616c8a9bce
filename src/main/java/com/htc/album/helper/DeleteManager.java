package com.htc.album.helper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.BurstShotCollection;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.util.GalleryMedia;

import java.io.File;
import java.util.ArrayList;

/**
 * Deletes items of a collection's list (by their indexes, or one item) off the UI thread: each
 * item leaves the media manager's index and the media store, and its file is removed. The listener hears the start and the end
 * (on the UI thread); the list is loaded again when the listener asks for it. A cancel stops
 * before the next item.
 */
public class DeleteManager {
    private static final String TAG = "DeleteManager";

    public interface DeleteCallbackListener {
        void onDeleteStart();

        void onDeleteEnd();

        void onDeleteCancel();

        void onDismissDeleteAll();

        boolean requestReloadAdapter();
    }

    private Fragment mFragment;
    private GalleryCollection mCollection;
    private MediaListAdapter mAdapter;
    private DeleteCallbackListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mCancelled = false;
    private volatile boolean mDeleting = false;

    public DeleteManager(Fragment fragment, GalleryCollection collection, MediaListAdapter adapter, DeleteCallbackListener listener) {
        mFragment = fragment;
        mCollection = collection;
        mAdapter = adapter;
        mListener = listener;
    }

    /** Deletes the adapter's items at the indexes. */
    public void deleteMedias(ArrayList<Integer> indexes) {
        ArrayList<GalleryMedia> medias = new ArrayList<GalleryMedia>();
        if (mAdapter != null && indexes != null) {
            for (Integer i : indexes) {
                GalleryMedia media = i == null ? null : mAdapter.getItem(i);
                if (media != null) medias.add(media);
            }
        }
        delete(medias);
    }

    public void deleteSingleMedia(int index, GalleryMedia media, GalleryCollection collection) {
        ArrayList<GalleryMedia> medias = new ArrayList<GalleryMedia>();
        if (media != null) medias.add(media);
        delete(medias);
    }

    private void delete(final ArrayList<GalleryMedia> medias) {
        Activity activity = mFragment == null ? null : mFragment.getActivity();
        if (activity == null || medias.isEmpty()) {
            Log.w(TAG, "[delete] no activity or nothing to delete");
            if (mListener != null) mListener.onDeleteCancel();
            return;
        }
        final Context context = activity.getApplicationContext();
        mCancelled = false;
        mDeleting = true;
        if (mListener != null) mListener.onDeleteStart();
        new Thread(() -> {
            final ArrayList<GalleryMedia> deleted = new ArrayList<GalleryMedia>();
            for (GalleryMedia media : medias) {
                if (mCancelled) break;
                try {
                    deleteOne(context, media);
                    deleted.add(media);
                } catch (RuntimeException e) {
                    // The provider refused this item; it stays out of the delete result.
                }
            }
            mHandler.post(() -> {
                mDeleting = false;
                onDeleted(deleted);
                DeleteCallbackListener listener = mListener;
                if (listener == null) return;
                if (listener.requestReloadAdapter() && mAdapter != null) mAdapter.reloadData();
                if (mCancelled) listener.onDeleteCancel();
                else listener.onDeleteEnd();
            });
        }, TAG).start();
    }

    /** The collection keeps what was deleted; a burst takes its first shot left as its cover. */
    private void onDeleted(ArrayList<GalleryMedia> deleted) {
        if (mCollection == null) return;
        mCollection.setDeleteResult(deleted);
        if (mCollection instanceof BurstShotCollection && mAdapter != null) {
            long next = -1;
            for (int i = 0; i < mAdapter.getCount() && next == -1; i++) {
                GalleryMedia media = mAdapter.getItem(i);
                if (media != null && !deleted.contains(media)) next = media.Id();
            }
            ((BurstShotCollection) mCollection).setNextCoverId(next);
        }
    }

    public boolean isDeleting() {
        return mDeleting;
    }

    /**
     * Whether the picked shots (adapter indexes) may go: a burst's cover shot goes only with the
     * whole burst.
     */
    public boolean checkDeleteContinuousShot(ArrayList<Integer> indexes) {
        if (!(mCollection instanceof BurstShotCollection) || mAdapter == null || indexes == null) return true;
        String cover = ((BurstShotCollection) mCollection).getCoverPath();
        if (cover == null || indexes.size() >= mAdapter.getCount()) return true;
        for (Integer i : indexes) {
            GalleryMedia media = i == null ? null : mAdapter.getItem(i);
            if (media != null && cover.equals(media.getDataPath())) return false;
        }
        return true;
    }

    /** Shows the list changes held back during the check. */
    public void checkCommitChange() {
        if (mAdapter != null) mAdapter.checkCommitChange();
    }

    private static void deleteOne(Context context, GalleryMedia media) {
        String path = media.getDataPath();
        try {
            // The media manager's index drops the item and hands the delete on to the media store.
            if (path != null) {
                context.getContentResolver().delete(MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI, "_data=?", new String[] {path});
            }
            if (media.getUri() != null && "content".equals(media.getUri().getScheme())) {
                context.getContentResolver().delete(media.getUri(), null, null);
            }
        } catch (Exception e) {
            Log.w(TAG, "[deleteOne] " + e);
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
        if (path != null && new File(path).exists() && !new File(path).delete()) {
            Log.w(TAG, "[deleteOne] could not remove " + path);
        }
    }

    public void cancelDeleteMedias() {
        mCancelled = true;
    }

    public void onCancelDeleteSingle() {
        mCancelled = true;
    }

    /** The manager shows no dialogs of its own. */
    public boolean onCreateFragmentDialog(int dialogId, android.os.Bundle args) {
        return false;
    }

    public boolean onDismissFragmentDialog(int dialogId) {
        return false;
    }

    public void onDismissAllFragmentDialog() {
    }

    public void release() {
        mCancelled = true;
        mListener = null;
        mFragment = null;
        mCollection = null;
        mAdapter = null;
    }
}
