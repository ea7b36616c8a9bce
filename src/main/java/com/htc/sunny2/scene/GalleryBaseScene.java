package com.htc.sunny2.scene;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;

/**
 * Base of the gallery's scenes: a main view, the adapter that feeds it, the control (fragment)
 * that shows the scene, and a message queue on the UI thread that onMessage handles.
 */
public abstract class GalleryBaseScene<VIEW, ADAPTER extends SceneAdapter> implements ISunnyScene {
    protected ISceneDisplayControl mSceneControl = null;
    protected VIEW mMainView = null;
    protected ADAPTER mAdapter = null;
    private boolean mForeground = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onMessage(msg);
        }
    };

    /** The control that shows this scene; set when the scene is created for it. */
    public void attachSceneControl(ISceneDisplayControl control) {
        mSceneControl = control;
    }

    public Handler getHandler() {
        return mHandler;
    }

    /** Handles a message of the scene's queue; true when handled. */
    public boolean onMessage(Message msg) {
        return false;
    }

    protected void onPostMessage(int what, Object obj, long delayMillis) {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(what, obj), delayMillis);
    }

    protected void onRemoveMessage(int what) {
        mHandler.removeMessages(what);
    }

    /** The scene is (no longer) the one in front. */
    public void setForeground(boolean foreground) {
        mForeground = foreground;
    }

    /** In front and shown by a resumed host: safe to update what the user sees. */
    protected boolean isSecureSendToForeground() {
        ISceneDisplayControl control = mSceneControl;
        return mForeground && control != null && control.activityLifeCycle() == ISceneDisplayControl.LIFECYCLE_RESUMED;
    }

    /** The data of the scene changed outside (reason: bit flags of the sender; extra: its details). */
    public void onNotifyReload(int reason, Bundle extra) {
    }

    /** The adapter is (no longer) loading its data. */
    public void onNotifyUpdating(boolean bIsLoading) {
    }

    /** The adapter has loaded all its data. */
    public void onNotifyUpdateComplete() {
    }

    /** The item at this index of the adapter changed (e.g. its image arrived). */
    public void notifyDataChangedAt(int nIndex) {
    }
}
