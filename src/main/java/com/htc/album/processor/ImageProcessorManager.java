package com.htc.album.processor;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.ObserverAdapter;
import com.htc.opensense2.album.util.GalleryMedia;

/**
 * The base of the managers that convert an item before a menu action uses it (a Zoe or cloud
 * item); its listener hears when a conversion begins, ends or is cancelled. The conversion runs
 * off the UI thread; at its end getSource gives the action's intent, getResultCode 0 on success,
 * getResult an intent with the converted item's uri and type. This base converts nothing.
 */
public class ImageProcessorManager {
    private static final String TAG = "ImageProcessorManager";

    public interface OnImageProcessListener {
        void OnProcessBegin();

        void OnProcessEnd(ImageProcessorManager processorMgr);

        void OnCancelPirorProcess();

        void OnCancelProcessing();
    }

    protected Activity mActivity;
    protected Fragment mFragment;
    protected ObserverAdapter mAdapter;
    private OnImageProcessListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Intent mSource = null;
    private Intent mResult = null;
    private int mResultCode = -1;
    private boolean mProcessing = false;
    private int mGeneration = 0;

    public ImageProcessorManager(Fragment fragment, OnImageProcessListener listener) {
        this(fragment == null ? null : fragment.getActivity(), fragment, null, listener);
    }

    public ImageProcessorManager(Activity activity, Fragment fragment, ObserverAdapter adapter, OnImageProcessListener listener) {
        mActivity = activity;
        mFragment = fragment;
        mAdapter = adapter;
        mListener = listener;
    }

    public Intent getSource() {
        return mSource;
    }

    public int getResultCode() {
        return mResultCode;
    }

    public Intent getResult() {
        return mResult;
    }

    /** Converts the item the intent names (its data and type). */
    public void startProcessing(int requestCode, Intent data) {
        process(data, null, data == null ? null : data.getData(), data == null ? null : data.getType());
    }

    /** The converted item's uri (null: failed); off the UI thread. */
    protected Uri convert(Context context, GalleryMedia media, Uri uri, String mimeType) throws Exception {
        return uri;
    }

    /** The converted item's type. */
    protected String convertedType(GalleryMedia media, String mimeType) {
        return mimeType;
    }

    protected void process(final Intent source, final GalleryMedia media, final Uri uri, final String mimeType) {
        final OnImageProcessListener listener = mListener;
        if (mProcessing) {
            if (listener != null) listener.OnCancelPirorProcess();
        }
        final Context context = mActivity == null ? null : mActivity.getApplicationContext();
        mSource = source;
        mResult = null;
        mResultCode = -1;
        mProcessing = true;
        final int generation = ++mGeneration;
        if (listener != null) listener.OnProcessBegin();
        new Thread(() -> {
            Uri out = null;
            try {
                out = (context == null || uri == null) ? null : convert(context, media, uri, mimeType);
            } catch (Exception e) {
                Log.w(TAG, "[process] " + e);
            }
            final Uri result = out;
            mHandler.post(() -> {
                if (!mProcessing || generation != mGeneration) return;
                mProcessing = false;
                mResultCode = result == null ? -1 : 0;
                mResult = new Intent().setDataAndType(result, convertedType(media, mimeType));
                OnImageProcessListener l = mListener;
                if (l != null) l.OnProcessEnd(this);
            });
        }, TAG).start();
    }

    /** The manager shows no dialogs of its own. */
    public boolean onCreateFragmentDialog(int dialogId, android.os.Bundle args) {
        return false;
    }

    public boolean onDismissFragmentDialog(int dialogId) {
        return false;
    }

    /** Stops a running conversion (its end is not reported). */
    public void dismissRunningDialogFragment() {
        if (mProcessing) {
            mProcessing = false;
            if (mListener != null) mListener.OnCancelProcessing();
        }
    }

    public void release() {
        mProcessing = false;
        mListener = null;
        mActivity = null;
        mFragment = null;
        mAdapter = null;
    }
}
