/*
 * Receives player callbacks and turns them into state changes and tasks on the shared
 * ZeroVideoManager. Callbacks that end a wait call releaseLock, so the task thread blocked in
 * waitLock after load or play can go on. onLoad queues TASK_PLAY, while stop, finish and most
 * errors queue an end-pause through StopVideo. It also holds the mute setting that load and
 * toggleMute write and play reads.
 */
package com.htc.album.addons.zeroediting;

import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;

class ZeroEditingListener implements com.htc.lib1.videohighlights.a {
    final ZeroVideoManager mManager;
    /**
     * Starts muted; load overwrites it from the bundle's ZeroMuteInThumbnailView value, which
     * defaults to true.
     */
    boolean mIsMute;

    ZeroEditingListener(ZeroVideoManager manager) {
        this.mManager = manager;
        this.mIsMute = true;
    }

    @Override
    public int onCallback(int type, Bundle bundle) {
        return 0;
    }

    @Override
    public void onProgress(long time) {
    }

    @Override
    public void onError(int error) {
        Log.d2("ZeroAlbum", "onError. ", error);
        // Error 6 does not stop playback, but every error still wakes the waiting task thread.
        if (error != 6) {
            this.mManager.StopVideo(false);
        }
        this.mManager.releaseLock(false);
    }

    @Override
    public void onLoad() {
        Log.d2("ZeroAlbum", "onLoad init ok.");
        TaskHandler taskHandler = this.mManager.mTaskHandler;
        if (taskHandler == null) {
            Log.d2("ZeroAlbum", "onLoad fail. taskHandler null");
        } else {
          try {
            // No play is queued ahead of a pending pause. The finally block still releases the
            // lock on every return inside the try.
            if (taskHandler.mHandler.hasMessages(TaskHandler.TASK_PAUSE_OUTSIDE)
                || taskHandler.mHandler.hasMessages(TaskHandler.TASK_PAUSE_IN_END)) {
                return;
            }
            if (this.mManager.mPlayer == null) {
                return;
            }
            this.mManager.mPlayerReady = true;
            // NONE here means a pause ran after the load began, so play is not queued.
            if (this.mManager.mPlayer == null || this.mManager.mState == TaskHandler.TASK_STATE_NONE) {
                Log.d2("ZeroAlbum", "Not allow play. State:", this.mManager.mState);
                return;
            }
            this.mManager.mState = TaskHandler.TASK_STATE_LOADED;
            if (this.mManager.mPlayerReady && this.mManager.mState != TaskHandler.TASK_STATE_PLAYING) {
                // Queued from the callback; it runs after load's waitLock returns on the task
                // thread.
                taskHandler.pushTask(TaskHandler.TASK_PLAY, null);
                Log.d2("ZeroAlbum", "[onLoad] push TASK_PLAY");
            }
          } finally {
            this.mManager.releaseLock(false);
          }
        }
    }

    @Override
    public void onStart() {
        Log.d2("ZeroAlbum", "onStart.");
        // PLAYING is set before the lock is released, so a play task that follows sees it and
        // returns.
        this.mManager.mState = TaskHandler.TASK_STATE_PLAYING;
        this.mManager.releaseLock(false);
        if (this.mManager.mCallback != null) {
            this.mManager.mCallback.onZoeVideoStart();
        }
    }

    @Override
    public void onStop() {
        Log.d2("ZeroAlbum", "onStop.");
        // StopVideo(false) queues an end-pause whose release reports onZoeVideoStopped.
        this.mManager.StopVideo(false);
        this.mManager.releaseLock(false);
    }

    @Override
    public void onDurationFinished() {
        Log.d2("ZeroAlbum", "onDurationFinished.");
        this.mManager.StopVideo(false);
        this.mManager.releaseLock(false);
    }

    public void updateMuteBeforePlay(boolean isMute) {
        this.mIsMute = isMute;
        Log.d2("ZeroAlbum","[updateMuteBeforePlay] mIsMute:" + this.mIsMute);
    }

    public boolean getMute() {
        return this.mIsMute;
    }
}
