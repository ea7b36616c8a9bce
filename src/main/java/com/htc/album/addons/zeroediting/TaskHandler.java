/*
 * Runs player operations on one background looper thread instead of the caller's thread. Callers
 * queue numbered tasks through pushTask, and handleMessage dispatches them to init, load, play,
 * toggleMute or pause. Those methods read and write the player, texture view, state and mute
 * setting held on the shared ZeroVideoManager. Load and play block this thread in waitLock until a
 * player callback releases the lock, so tasks queued meanwhile wait behind them. Quitting is put
 * off while a pause is still queued, so an active preview is stopped before the thread ends.
 */
package com.htc.album.addons.zeroediting;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.videohighlights.VideoHighlightsPlayerLoader;

class TaskHandler extends HandlerThread {
    /**
     * Task ids, used as Message.what values by pushTask, removeTask and handleMessage.
     */
    static final int TASK_QUIT = 8;
    static final int TASK_INIT = 1;
    static final int TASK_PLAY = 4;
    static final int TASK_LOAD = 2;
    static final int TASK_PAUSE_OUTSIDE = 5;
    static final int TASK_PAUSE_IN_END = 6;
    static final int TASK_MUTE = 9;
    /**
     * State values kept in mManager.mState: NONE, then LOADING, LOADED, PLAYING and END, and back
     * to NONE once release runs.
     */
    static final int TASK_STATE_LOADING = 1;
    static final int TASK_STATE_LOADED = 2;
    static final int TASK_STATE_END = 4;
    static final int TASK_STATE_PLAYING = 3;
    static final int TASK_STATE_NONE = 0;
    /**
     * Stays null until init runs, so pushTask and removeTask do nothing before then.
     */
    Handler mHandler = null;
    final ZeroVideoManager mManager;

    public TaskHandler(ZeroVideoManager manager,String name) {
        super(name);
        mManager = manager;
    }

    public void init() {
        Log.d2("ZeroAlbum", "TaskHandler init");
        // The thread must be started first, because getLooper waits for the started thread to
        // prepare its looper.
        this.start();
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Forwards to the outer handleMessage, which runs on this thread.
                TaskHandler.this.handleMessage(msg);
            }
        };
    }
    public void deInit() {
        Log.d2("ZeroAlbum", "TaskHandler deInit");
        if (mHandler != null) {
            // Quit is queued rather than done at once, so tasks already queued ahead of it still
            // reach handleMessage, which filters them.
            mHandler.sendEmptyMessage(TASK_QUIT);
        }
    }

    public void pushTask(int taskId, Bundle bundle) {
        if (!isAlive()) {
            return ;
        }
        Log.d2("ZeroAlbum", "TaskHandler push task ", taskId);
        if (mHandler != null) {
            Message msg = new Message();
            msg.what = taskId;
            msg.obj = bundle;
            // A new load replaces any queued load, play and end-pause. releaseLock wakes this
            // thread if it is blocked in waitLock on an earlier load or play, so the new load is
            // not stuck behind it.
            if (msg.what == TASK_LOAD) {
                mHandler.removeMessages(TASK_LOAD);
                mHandler.removeMessages(TASK_PAUSE_IN_END);
                mHandler.removeMessages(TASK_PLAY);
                mManager.releaseLock(false);
            }
            mHandler.sendMessage(msg);
        }
    }

    public void removeTask(int taskId) {
        if (!isAlive()) {
           return;
        }
        Log.d2("ZeroAlbum", "TaskHandler remove task ",taskId);
        if (mHandler == null) {
            Log.d2("ZeroAlbum", "Handler is null");
        } else {
            // Drops only queued copies; a task that is already running is unaffected.
            mHandler.removeMessages(taskId);
        }
    }

    public void handleMessage(Message msg) {
        Bundle bundle = (Bundle)msg.obj;
        Log.d2("ZeroAlbum", "Handle task ", msg.what);
        // Once a quit is queued, only quit and the two pause tasks still run, so queued init,
        // load, play and mute tasks are skipped.
        if (mHandler != null && mHandler.hasMessages(TASK_QUIT) && msg.what != TASK_QUIT && msg.what != TASK_PAUSE_OUTSIDE && msg.what != TASK_PAUSE_IN_END) {
            return;
        }
        switch (msg.what) {
        case TASK_INIT: init(bundle);
            break;
        case TASK_PLAY:
            play(bundle);
            break;
        case TASK_MUTE:
            toggleMute(bundle);
            break;
        case TASK_QUIT:
            // Quit is queued again every 100 ms until no pause remains, so each pending pause runs
            // before the looper stops.
            if (mHandler != null && (mHandler.hasMessages(TASK_PAUSE_IN_END) || mHandler.hasMessages(TASK_PAUSE_OUTSIDE))) {
                Log.d2("ZeroAlbum", "Ignore quit.");
                mHandler.sendEmptyMessageDelayed(TASK_QUIT, 100);
            } else {
                Log.d2("ZeroAlbum", "TaskHandler quit");
                this.quit();
            }
            break;
        case TASK_LOAD:
            load(bundle);
            break;
        case TASK_PAUSE_OUTSIDE:
            pause(bundle, false);
            break;
        case TASK_PAUSE_IN_END:
            pause(bundle, true);
            break;
        default: break;
        }
    }

    public void init(Bundle paras) {
        try {
            mManager.mPlayer = VideoHighlightsPlayerLoader.getPlayerInstance(mManager.mContext);
            // On failure mPlayer is null and later loads return early.
            mManager.mState = TASK_STATE_NONE;
        } catch (Exception e) {
            Log.e("ZeroAlbum", "get zeroediting player fail. ", e);
            mManager.mPlayer = null;
        }
    }

    public void load(Bundle paras) {
        // Without a texture view or a player, the load is skipped and the state stays as it was.
        if (mManager.mTextureView == null || mManager.mPlayer == null) {
            Log.d2("ZeroAlbum", "null TextureView.");
            return;
        }
        // LOADING lets a later pause or StopVideo act, since both skip NONE.
        mManager.mState = TASK_STATE_LOADING;
        mManager.mPlayer.setListener(mManager.mZeroListener);
        mManager.mZeroListener.updateMuteBeforePlay(paras.getBoolean("ZeroMuteInThumbnailView", true));
        try {
            Log.d2("ZeroAlbum", "player.load begin");
            long ticks = SystemClock.elapsedRealtime();
            // The texture size is written into the caller's bundle before the bundle goes to the
            // player.
            paras.putInt("key_texture_width",this.mManager.mTextureView.getWidth());
            paras.putInt("key_texture_height",this.mManager.mTextureView.getHeight());

            // Arming before load drops wake-ups left by earlier tasks. A callback that fires
            // before waitLock is still seen.
            mManager.armLock();
            int ret = mManager.mPlayer.load(paras);
            if (ret != 0) {
                Log.d2("player.load error. code:", ret);
                // A failed load is torn down at once. With a null bundle, release reports
                // onZoeVideoStopped and resets the state to NONE.
                pause(null, true);
            }
            Log.d2("ZeroAlbum", "player.load end ticks ", SystemClock.elapsedRealtime() - ticks);
            if (ret == 0) {
                ticks = SystemClock.elapsedRealtime();
                Log.d2("ZeroAlbum", "wait for onLoad begin");
                // Blocks until onLoad, onError, onStop, onDurationFinished, a new load or destroy
                // releases the lock.
                this.mManager.waitLock();
                Log.d2("ZeroAlbum", "wait for onLoad end ticks ", SystemClock.elapsedRealtime() - ticks);
            }
        } catch (Exception e) {
            Log.d2("ZeroAlbum", "player.load fail. ", e);
        }
    }

    public void release(Bundle paras) {
        boolean remind = true;
        try {
            Log.d2("ZeroAlbum", "player.releaseCurrentVideo begin");
            long ticks = SystemClock.elapsedRealtime();
            if (mManager.mPlayer != null) {
                mManager.mPlayer.releaseCurrentVideo();
            }
            Log.d2("ZeroAlbum", "player.releaseCurrentVideo end ticks ", SystemClock.elapsedRealtime() - ticks);
        } catch (Exception e) {
            Log.d2("ZeroAlbum", "player.releaseCurrentVideo fail. ", e);
        }
        // A missing bundle or key counts as not stopped from outside, so the callback is told. A
        // stopOutside value of true suppresses it.
        if (paras != null && paras.getBoolean("stopOutside")) {
            remind = false;
        }
        if (mManager.mCallback != null && remind) {
            mManager.mCallback.onZoeVideoStopped();
        }
        // NONE turns later pauses into no-ops until the next load.
        mManager.mState = TASK_STATE_NONE;
    }

    public void play(Bundle paras) {
        Log.d2("ZeroAlbum", "TaskHandler do play ", mManager.mState);
        // A play request while already playing does nothing.
        if (mManager.mState == TASK_STATE_PLAYING) {
            return;
        }
        int ret = 0;
        try {
            if (mManager.mPlayer != null) {
                long ticks = SystemClock.elapsedRealtime();
                Log.d2("ZeroAlbum", "player.startPreview begin ");
                // Duration and mute are applied just before each preview, so values from
                // setDuration, load or toggleMute take effect here.
                mManager.mPlayer.setDuration(mManager.mPlayDuration);

                boolean isMute = mManager.mZeroListener.getMute();
                mManager.mPlayer.enableMute(isMute);
                Log.d2("ZeroAlbum","[play] isMute: " + isMute);
                mManager.armLock();
                ret = mManager.mPlayer.startPreview(mManager.mTextureView,0);
                if (ret != 0) {
                    Log.d2("ZeroAlbum", "player.startPreview error. code:", ret);
                    pause(null, true);
                }
                Log.d2("ZeroAlbum", "player.startPreview end ticks ", SystemClock.elapsedRealtime() - ticks);
            }
            if (ret == 0) {
                long ticks =  SystemClock.elapsedRealtime();
                Log.d2("ZeroAlbum", "wait for onStart begin");
                // Waits for onStart or another releaseLock.
                this.mManager.waitLock();
                Log.d2("ZeroAlbum", "wait for onStart end ticks ", SystemClock.elapsedRealtime() - ticks);
            }
        } catch (Exception e) {
            Log.e("ZeroAlbum", "player.startPreview fail. ", e);
        }
    }

    public void toggleMute(Bundle paras) {
        Log.d2("ZeroAlbum", "TaskHandler do toggleMute ", mManager.mState);
        try {
            if (mManager.mPlayer != null) {
                long ticks = SystemClock.elapsedRealtime();
                Log.d2("ZeroAlbum", "player.enableMute begin ");
                boolean isMute = true;
                if (paras != null) {
                    // A missing bundle or key defaults to muted.
                    isMute = paras.getBoolean(mManager.KEY_ENABLE_MUTE,true);
                }
                Log.d2("ZeroAlbum","[toggleMute] isMute: " + isMute);
                // The setting is also stored on the listener, so the next play applies the same
                // value.
                mManager.mZeroListener.updateMuteBeforePlay(isMute);
                mManager.mPlayer.enableMute(isMute);
                Log.d2("ZeroAlbum", "player.enableMute end ticks ", SystemClock.elapsedRealtime() - ticks);
            }
        } catch (Exception e) {
            Log.e("ZeroAlbum", "player.enableMute fail. ", e);
        }
    }

    public void pause(Bundle paras, boolean remind) {
        Log.d2("ZeroAlbum", "TaskHandler do pause ", mManager.mState);
        // Acts only when the state is not NONE. A stopPreview failure is logged and release still
        // runs.
        if (mManager.mState != TASK_STATE_NONE) {
            try {
                long ticks = SystemClock.elapsedRealtime();
                Log.d2("ZeroAlbum", "player.stopPreview begin");
                if (mManager.mPlayer != null) {
                    mManager.mPlayer.stopPreview();
                }
                Log.d2("ZeroAlbum", "player.stopPreview end ticks ", SystemClock.elapsedRealtime() - ticks);
            } catch (Exception e) {
                Log.d2("ZeroAlbum", "player.stopPreview fail. ", e);
            }
            release(paras);
        }
    }
}
