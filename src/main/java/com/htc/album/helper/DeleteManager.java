package com.htc.album.helper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.htc.album.AlbumUtility.Log;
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
    private MediaListAdapter mAdapter;
    private DeleteCallbackListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mCancelled = false;

    public DeleteManager(Fragment fragment, GalleryCollection collection, MediaListAdapter adapter, DeleteCallbackListener listener) {
        mFragment = fragment;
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
        if (mListener != null) mListener.onDeleteStart();
        new Thread(() -> {
            for (GalleryMedia media : medias) {
                if (mCancelled) break;
                deleteOne(context, media);
            }
            mHandler.post(() -> {
                DeleteCallbackListener listener = mListener;
                if (listener == null) return;
                if (listener.requestReloadAdapter() && mAdapter != null) mAdapter.reloadData();
                if (mCancelled) listener.onDeleteCancel();
                else listener.onDeleteEnd();
            });
        }, TAG).start();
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
        mAdapter = null;
    }
}
