/*
 * Adapts the video highlights player to IZoeVideoPlayer: public calls queue tasks on a TaskHandler
 * thread instead of calling the player directly. It holds the state shared with TaskHandler and
 * ZeroEditingListener, plus a lock that lets the task thread wait for the player's callbacks.
 * Calls are expected in the order init, then playZeroVideo and the other controls, then destroy.
 * After destroy the handler is cleared, so controls do nothing until init creates a new thread.
 */
package com.htc.album.addons.zeroediting;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.TextureView;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.videohighlights.VideoHighlightsProxyPlayer;
import com.htc.sunny2.zoe.IZoeTextureOwner;
import com.htc.sunny2.zoe.IZoeVideoPlaybackCallback;

public class ZeroVideoManager  implements  com.htc.sunny2.zoe.IZoeVideoPlayer {
    VideoHighlightsProxyPlayer mPlayer = null;
    TextureView  mTextureView = null;
    boolean mPlayerReady = false;
    /**
     * Holds one of TaskHandler's TASK_STATE values.
     */
    int mState = TaskHandler.TASK_STATE_NONE;
    TaskHandler mTaskHandler = null;
    private Object mLocker = new Object();
    /**
     * mQuitFlag never clears, so after destroy every waitLock returns at once.
     */
    private boolean mQuitFlag = false;
    /**
     * A single pending wake-up, which waitLock consumes.
     */
    private boolean mReleased = false;
    IZoeVideoPlaybackCallback mCallback = null;
    Context mContext = null;
    int mPlayDuration = 5;
    ZeroEditingListener mZeroListener = new ZeroEditingListener(this);
    String KEY_ENABLE_MUTE = "enable_mute";

    public ZeroVideoManager(Context context) {
        this.mContext = context;
    }

    public void releaseLock(boolean isQuit) {
        synchronized (this.mLocker) {
            if (isQuit) {
                this.mQuitFlag = true;
            }
            this.mReleased = true;
            this.mLocker.notifyAll();
        }
    }

    /** Forgets earlier wake-ups: the next waitLock waits for a releaseLock made after this. */
    void armLock() {
        synchronized (this.mLocker) {
            this.mReleased = false;
        }
    }

    /**
     * Blocks until releaseLock (since the last armLock); never blocks after a quit was requested.
     */
    public void waitLock() {
        try {
            synchronized (this.mLocker) {
                while (!this.mQuitFlag && !this.mReleased) {
                    this.mLocker.wait();
                }
                // Consuming the wake-up makes the next wait block again.
                this.mReleased = false;
            }
        } catch (Exception e) {
            Log.d2("ZeroAlbum", "waitLock fail. ", e);
        }
    }

    @Override
    public boolean init(TextureView textureView, SurfaceTexture surfaceTexture,
            IZoeTextureOwner callback) {
        if (mTaskHandler == null) {
            // The thread is created once and reused by later init calls until destroy.
            mTaskHandler = new TaskHandler(this,"ZeroEditingPlayerHandler");
            mTaskHandler.init();
        }
        mTextureView = textureView;

        // The player is fetched only while it is absent, on the task thread through TASK_INIT.
        if (mPlayer == null) {
            mTaskHandler.pushTask(TaskHandler.TASK_INIT,null);
        }
        return true;
    }

    @Override
    public void destroy() {
        // Waking the lock first lets a task thread blocked in waitLock reach the queued quit.
        releaseLock(true);
        if (mTaskHandler != null) {
            mTaskHandler.deInit();
        }
        mTaskHandler = null;
        mTextureView = null;
        mContext = null;
    }

    @Override
    public boolean playZeroVideo(Bundle zoevideo) {
        // Cleared here and set again by onLoad, so update2DUVSetup starts play only after the new
        // load.
        mPlayerReady = false;
        if (mTaskHandler != null) {
            mTaskHandler.pushTask(TaskHandler.TASK_LOAD, zoevideo);
        }
        return true;
    }

    @Override
    public boolean PlayVideo(String path) {
        return false;
    }

    @Override
    public void StopVideoAsCompletion() {
    }

    @Override
    public void muteZeroVideo(boolean isMute) {
        Log.d("ZeroAlbum","[muteZeroVideo]: isMute:" + isMute);
        if (mTaskHandler != null) {
            Bundle extra = new Bundle();
            extra.putBoolean(KEY_ENABLE_MUTE, isMute);
            // Removing a queued mute first means only the latest setting is applied.
            mTaskHandler.removeTask(TaskHandler.TASK_MUTE);
            mTaskHandler.pushTask(TaskHandler.TASK_MUTE, extra);
        }
    }

    @Override
    public void setZoeVideoPlaybackCallback(IZoeVideoPlaybackCallback callback) {
        mCallback = callback;
    }

    @Override
    public void StopVideo(boolean stopOutside) {
        // TASK_STATE_NONE: nothing to stop.
        if (mState == TaskHandler.TASK_STATE_NONE) {
            return;
        }
        Log.d2("ZeroAlbum", "StopVideo");
        // END is set at once on the calling thread, and the pause task later resets it to NONE. A
        // stopOutside value of true keeps onZoeVideoStopped from being called.
        this.mState = TaskHandler.TASK_STATE_END;
        if (mTaskHandler != null) {
            Bundle pauseData = new Bundle();
            pauseData.putBoolean("stopOutside",stopOutside);
            mTaskHandler.pushTask(TaskHandler.TASK_PAUSE_IN_END, pauseData);
        }
    }

    @Override
    public boolean update2DUVSetup(int wdith, int height) {
        if (mPlayer != null) {
            TaskHandler taskHandler = mTaskHandler;
            // Queues play once a load has reported ready and nothing is playing yet.
            if (mPlayerReady && mState != TaskHandler.TASK_STATE_PLAYING && taskHandler != null) {
                taskHandler.pushTask(TaskHandler.TASK_PLAY, null);
            }
        }
        return true;
    }

    @Override
    public void setDuration(int duration) {
        // Read by the next play task, which passes it to the player before startPreview.
        mPlayDuration = duration;
    }
}
