package com.htc.sunny2.frameworks.base.adapters;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.BaseAdapter;

/**
 * Adapter of a scene: its data is loaded in the background from a data bundle (what to show);
 * when a load is done the adapter tells its scene through the scene's message queue
 * (MSG_ADAPTER_DATA_READY, arg1 = adapter id, obj = the adapter).
 */
public abstract class SceneAdapter extends BaseAdapter implements com.htc.sunny2.frameworks.base.interfaces.ISceneAdapter {
    public static final int MSG_ADAPTER_DATA_READY = 20001;

    /** What the last load gave: nothing yet, a preloaded (cached) list, or the latest data. */
    public enum RETRIEVER_MODE { NONE, PRELOAD, LATEST }

    protected final Context mContext;
    protected final Handler mMessageQueue;
    protected final int mAdapterID;
    private Bundle mDataBundle;
    private volatile boolean mLoading = false;
    private volatile RETRIEVER_MODE mLastLoadState = RETRIEVER_MODE.NONE;

    protected SceneAdapter(Context context, Handler messageQueue, int adapterID, Bundle extras) {
        mContext = context;
        mMessageQueue = messageQueue;
        mAdapterID = adapterID;
        mDataBundle = extras;
    }

    public int getAdapterID() {
        return mAdapterID;
    }

    public Bundle getDataBundle() {
        return mDataBundle;
    }

    /** Loads the data again for this bundle. */
    public void setIntermediateDataBundle(Bundle bundle) {
        mDataBundle = bundle;
        load();
    }

    /** Starts a load of the current data bundle. */
    public void load() {
        mLoading = true;
        onLoad(mDataBundle);
    }

    public boolean isLoadingInProgress() {
        return mLoading;
    }

    public RETRIEVER_MODE getLastLoadState() {
        return mLastLoadState;
    }

    /** Loads the data of the bundle; calls onLoadFinished when done (on any thread). */
    protected abstract void onLoad(Bundle dataBundle);

    /** Takes the loaded data on the UI thread and tells the scene. */
    protected void onLoadFinished(final RETRIEVER_MODE mode, final Runnable applyData) {
        Runnable done = new Runnable() {
            @Override
            public void run() {
                if (applyData != null) applyData.run();
                mLastLoadState = mode;
                if (mode == RETRIEVER_MODE.LATEST) mLoading = false;
                notifyDataSetChanged();
                if (mMessageQueue != null) {
                    mMessageQueue.obtainMessage(MSG_ADAPTER_DATA_READY, mAdapterID, mode.ordinal(), SceneAdapter.this).sendToTarget();
                }
            }
        };
        if (mMessageQueue != null && mMessageQueue.getLooper().getThread() != Thread.currentThread()) {
            mMessageQueue.post(done);
        } else {
            done.run();
        }
    }

    /** Stops loading and drops what the adapter holds. */
    public void release() {
        mLoading = false;
    }
}
