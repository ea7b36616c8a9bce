/*
 * Owns one shared preview player for a location grid and turns grid scroll, activity lifecycle and
 * player callbacks into messages for the PreviewHandler thread. The handler reads and writes this
 * object's fields directly, so flags crossing threads are volatile. getInstance and onDestroy
 * count holders, and only the last onDestroy tears down the thread and the player. onPause and
 * onResume gate playback through mHasOnPause.
 */
package com.htc.album.mapview.locationtab;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.TextureView;
import android.view.View;
import android.widget.AbsListView;

import com.htc.album.mapview.util.Logger;
import com.htc.album.mapview.widget.LocationGridView;
import com.htc.album.mapview.zeroediting.ZeroEditingInterface;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.videohighlights.VideoHighlightsPlayerLoader;
import com.htc.lib1.videohighlights.VideoHighlightsProxyPlayer;
import com.htc.lib1.videohighlights.a;

import java.util.ArrayList;
import java.util.List;

public class ZeroEditingPlayer implements
        ZeroEditingInterface, a {
    static final String TAG = ZeroEditingPlayer.class.getSimpleName();
    private static final int LOCATION_LAYOUT_VIEW_COUNT = 2;

    /**
     * Message codes handled by PreviewHandler; each must stay distinct.
     */
    static final int PREPARE_NEXT_ZERO_EDITING = 3000;
    static final int STOP_ZERO_EDITING = 3001;
    static final int LOAD_ZERO_EDITING = 3002;
    static final int PLAY_ZERO_EDITING = 3003;
    static final int SURFACE_AVAILABLE = 3004;
    static final int FORCE_RELEASE_ZERO_EDITING = 3005;

    /**
     * Delay in milliseconds before a queued LOAD runs, two seconds here.
     */
    static final int ZERO_EDITING_BEGIN_ELAPSED_TIME = 1000*2;
    static final int ZERO_EDITING_PLAY_DURATION = 5;

    /**
     * Grid position of the item being previewed, or -1 when there is none. Both the handler thread
     * and callers of the public methods read and write it.
     */
    volatile int mCurrentPlayPosition = -1;

    /**
     * Set by onPause and cleared by onResume; while it is set the handler ignores every message
     * except STOP.
     */
    volatile boolean mHasOnPause;
    volatile boolean mIsPlaying = false;

    VideoHighlightsProxyPlayer mPlayer;
    Handler mPreviewHandler;

    MediaManager mMediaManager;
    Activity mActivity;
    LocationGridView mGridView;
    TextureView mCurrentTextureView = null;

    int ITEM_WIDTH;
    int ITEM_HEIGHT;
    /**
     * One played flag per collection entry, indexed by grid position. Because it starts empty, the
     * handler's bound checks skip every position until setCollectionList sizes it.
     */
    boolean[] mIsPlayedArray = new boolean[0];

    private static ZeroEditingPlayer sInstance;
    private static int sInstanceCount = 0;

    List mCollectionList = new ArrayList();

    /**
     * Shares one instance across callers. Each call counts one holder that must later call
     * onDestroy, and it rebinds the activity to the newest caller.
     */
    public static ZeroEditingPlayer getInstance(Activity activity) {
        if (sInstance == null) {
            sInstance = new ZeroEditingPlayer(activity);
        }

        sInstance.mActivity = activity;

        sInstanceCount++;

        return sInstance;
    }

    private ZeroEditingPlayer(Activity activity) {
        Logger.logD(TAG, ">>>>ZeroEditingPlayer");
        // This thread's looper serves the handler for the instance's whole life and is quit only
        // by the last onDestroy.
        HandlerThread t = new HandlerThread("Preview Thread " + this);
        t.start();
        mPreviewHandler = new PreviewHandler(this, t.getLooper());

        mActivity = activity;

        initPlayer();
        Logger.logD(TAG, "<<<<ZeroEditingPlayer");
    }

    private void initPlayer() {
        Logger.logD(TAG, ">>>>initPlayer");
        mPlayer = VideoHighlightsPlayerLoader.getPlayerInstance(mActivity.getApplicationContext());
        mPlayer.init(this, mActivity.getApplicationContext());
        mPlayer.setListener(this);

        Logger.logD(TAG, "<<<<initPlayer");

    }

    public void setMediaManager(MediaManager manager) {
        mMediaManager = manager;
    }

    /**
     * A fresh array clears every played flag and matches the new list's length; a null list keeps
     * the old array.
     */
    @Override
    public void setCollectionList(List collectionList) {
        mCollectionList = collectionList;
        if (mCollectionList != null) {
            mIsPlayedArray = new boolean[mCollectionList.size()];
        }
    }

    @Override
    public void setGridView(LocationGridView ctl) {
        mGridView = ctl;
    }

    @Override
    public void updateItemWidthAndHeight(int width, int height) {
        ITEM_WIDTH = width;
        ITEM_HEIGHT = height;
    }

    @Override
    public int onCallback(int cbf, Bundle params) {

        return 0;
    }

    /**
     * Queues STOP and then PREPARE_NEXT on the same looper, so the finished video is released
     * before the next item is chosen.
     */
    @Override
    public void onDurationFinished() {
        Logger.logD(TAG, ">>>>onDurationFinished");
        mIsPlaying = false;
        stopPreview();
        playNextPreview();
    }

    @Override
    public void onError(int iError) {
        Logger.logD(TAG, ">>>>onError:" + iError);

    }

    /**
     * Sends PLAY, which builds the view that receives the loaded video.
     */
    @Override
    public void onLoad() {
        Logger.logD(TAG, ">>>>onLoad");
        mPreviewHandler.sendEmptyMessage(PLAY_ZERO_EDITING);
    }

    @Override
    public void onProgress(long arg0) {

    }

    @Override
    public void onStart() {
        Logger.logD(TAG, ">>>>onStart");
        // While this flag is set, PLAY and LOAD ignore new requests until a stop, the end of the
        // duration, a fling or a reset clears it.
        mIsPlaying = true;
    }

    @Override
    public void onStop() {
        Logger.logD(TAG, ">>>>onStop");
        stopPreview();
        playNextPreview();
    }

    @Override
    public void startPreview() {
        Logger.logD(TAG, ">>>>startPreview");
        // Repeated calls can queue several LOADs, but the handler removes the pending ones when
        // the first runs.
        mPreviewHandler.sendEmptyMessageDelayed(
                LOAD_ZERO_EDITING,
                ZERO_EDITING_BEGIN_ELAPSED_TIME);
    }

    @Override
    public void stopPreview() {
        mIsPlaying = false;
        mPreviewHandler.sendEmptyMessage(STOP_ZERO_EDITING);
    }

    private void playNextPreview() {
        Logger.logD(TAG, ">>>>playNextPreview");
        Logger.logD(TAG, "sending PREPARE_NEXT_ZERO_EDITING");
        // Sent without delay, unlike startPreview, so the next item follows right after a stop.
        mPreviewHandler.sendEmptyMessage(PREPARE_NEXT_ZERO_EDITING);
    }

    /**
     * Must run on the UI thread. The view stays attached to its item, only hidden, until a later
     * PLAY removes it.
     */
    final void hideTextureViewInUiThread() {
        if (mCurrentTextureView != null) {
            mCurrentTextureView.setVisibility(View.GONE);
            mCurrentTextureView = null;
        }
    }

    final void hideTextureViewInNonUiThread() {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    hideTextureViewInUiThread();
                }
            });
        }
    }

    @Override
    public void onScrollStateChanged(int scrollState) {
        // A fling hides the preview at once and a touch scroll leaves it alone. Any other state,
        // such as idle, schedules a new LOAD after the delay.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            hideTextureViewInUiThread();
            mIsPlaying = false;
        } else if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            mPreviewHandler.sendEmptyMessageDelayed(LOAD_ZERO_EDITING, ZERO_EDITING_BEGIN_ELAPSED_TIME);
        }
    }

    @Override
    public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mCurrentPlayPosition != -1) { // current preview is valid
            // Stops a preview whose item has left the visible range, such as position 3 while
            // 10..15 are visible.
            if (mCurrentPlayPosition < mGridView.getFirstVisiblePosition()
                    || mCurrentPlayPosition > mGridView.getLastVisiblePosition()) {
                hideTextureViewInUiThread();
                stopPreview();
            }

            // reset the flag if the item is not visible
            for (int i = 0; i < mIsPlayedArray.length; i++) {
                // Only off-screen items are cleared, so visible items already shown are not picked
                // again. This runs only while a position is set.
                if (i < mGridView.getFirstVisiblePosition()
                        || i > mGridView.getLastVisiblePosition()) {
                    mIsPlayedArray[i] = false;
                }
            }
        }
    }

    public void onDestroy() {
        Logger.logD(TAG, ">>>>onDestroy");
        sInstanceCount--;

        // Only the last holder tears down. Pending messages are dropped before the looper quits,
        // then the player is released and sInstance is cleared, so the next getInstance builds a
        // new thread and player.
        if (sInstanceCount == 0) {
            mPreviewHandler.removeMessages(FORCE_RELEASE_ZERO_EDITING);
            mPreviewHandler.removeMessages(STOP_ZERO_EDITING);
            mPreviewHandler.removeMessages(LOAD_ZERO_EDITING);
            mPreviewHandler.removeMessages(PLAY_ZERO_EDITING);
            mPreviewHandler.removeMessages(SURFACE_AVAILABLE);
            mPreviewHandler.removeMessages(PREPARE_NEXT_ZERO_EDITING);

            Logger.logD(TAG, "did quit");

            mPreviewHandler.getLooper().quit();

            mPlayer.deInit(this);
            sInstance = null;
        }
    }

    @Override
    public void onResume(Activity activity) {
        Logger.logD(TAG, ">>>>onResume");
        mActivity = activity;
        // Cleared before FORCE_RELEASE is sent, since the handler drops every message but STOP
        // while paused.
        mHasOnPause = false;
        mPlayer.setListener(this);
        mPlayer.lockListenerType(this, getClass());
        // Releases any video left loaded from before the pause, then schedules a fresh LOAD after
        // the delay.
        forceReleaseZeroEditing();
        startPreview();
    }

    private void forceReleaseZeroEditing() {
        mPreviewHandler.sendEmptyMessage(FORCE_RELEASE_ZERO_EDITING);
    }

    @Override
    public void onPause() {
        Logger.logD(TAG, ">>>>onPause");
        // Set first so that any message the handler reaches from now on is ignored, other than
        // STOP, including ones the removals below do not cover.
        mHasOnPause = true;
        hideTextureViewInUiThread();
        // STOP and FORCE_RELEASE are left queued, and STOP still runs while paused.
        mPreviewHandler.removeMessages(PLAY_ZERO_EDITING);
        mPreviewHandler.removeMessages(PREPARE_NEXT_ZERO_EDITING);
        mPreviewHandler.removeMessages(LOAD_ZERO_EDITING);
        mPreviewHandler.removeMessages(SURFACE_AVAILABLE);
        mCurrentPlayPosition = -1;
        mPlayer.unLockListenerType();
        resetIsPlayedArray();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        hideTextureViewInUiThread();
        // Every item becomes playable again, and a LOAD is scheduled after the delay.
        resetIsPlayedArray();
        startPreview();
    }

    /**
     * Also clears mIsPlaying so the next LOAD or PLAY is not ignored; a null array changes
     * nothing.
     */
    private void resetIsPlayedArray() {
        if (mIsPlayedArray != null) {
            for (int i = 0; i < mIsPlayedArray.length; i++) {
                mIsPlayedArray[i] = false;
            }
            mIsPlaying = false;
        }
    }
}
