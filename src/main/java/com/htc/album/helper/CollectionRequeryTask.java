/*
 * Reloads a MediaListAdapter between the onBegin and onEnd callbacks. An indeterminate,
 * non-cancelable progress dialog shows in the meantime.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.htc.album.TabPluginDevice.MediaListAdapter;

/**
 * Loads a collection's list again after its files changed (a move, a copy), showing a wait
 * message meanwhile; the callback hears the begin and the end.
 */
public class CollectionRequeryTask {

    public interface CollectionRequeryCallBack {
        void onBegin();

        void onEnd();
    }

    private final Activity mActivity;
    private final MediaListAdapter mAdapter;
    private final String mMessage;
    private final CollectionRequeryCallBack mCallBack;

    public CollectionRequeryTask(Activity activity, MediaListAdapter adapter, String message, CollectionRequeryCallBack callBack) {
        mActivity = activity;
        mAdapter = adapter;
        mMessage = message;
        mCallBack = callBack;
    }

    public void execute() {
        if (mCallBack != null) mCallBack.onBegin();
        // No dialog is shown when the activity is missing or finishing, which is why the dismissal
        // checks for null.
        final ProgressDialog dialog = (mActivity == null || mActivity.isFinishing()) ? null
                : ProgressDialog.show(mActivity, null, mMessage, true, false);
        // reloadData runs on the calling thread. The dismissal and onEnd are posted to the main
        // looper, so they run only when the main thread next handles its queue.
        if (mAdapter != null) mAdapter.reloadData();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            if (mCallBack != null) mCallBack.onEnd();
        });
    }
}
