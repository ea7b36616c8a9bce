/*
 * Coordinates GIF playback between a background DecodeThread and the player's handler thread
 * through a one-frame handoff guarded by this object's monitor. The decoder stores each scaled
 * frame in mBitmap and advances mCurrentBmpPos. DisplayNextFrame shows that frame, advances
 * mCurrentDispPos, and reposts itself after the frame's duration. Each side waits while the other
 * is behind and notifies after its own step, so the decoder stays at most one stored frame ahead.
 * Because a Thread starts only once, Play must follow construction or Pause, which drops the
 * finished thread.
 */
package com.htc.album.TabPluginDevice;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.DrmManager;

import java.io.ByteArrayInputStream;

public class GifPresenter {
    /**
     * Index of the next frame the decoder will store.
     */
    int mCurrentBmpPos;
    /**
     * Index of the next frame to show; a stored but unshown frame exists while mCurrentBmpPos is
     * greater than this.
     */
    int mCurrentDispPos;
    int mFrameCount;
    Bitmap mBitmap;
    int mCurrentBmpDuration;
    FrameByFrameData mFrameByFrameData;
    /**
     * Output {width, height}, set from the first frame through countSampling and kept across Pause
     * and Play.
     */
    int[] newSize = null;
    /**
     * Set by Pause and cleared by Play and ClearDataMember; it ends the decode loop and stops
     * display reposting.
     */
    boolean mStop;
    private DecodeThread mDecodeThread;
    private ImageGifView mGifView;
    final GifPlayer mPlayer;

    public GifPresenter(GifPlayer player,ImageGifView gifview, Uri uri, ContentResolver resolver) {
        mPlayer = player;

        ClearDataMember();

        mGifView = gifview;

        String strPath = null;
        if(uri != null) {
            strPath = uri.toString();
            if (strPath != null)
                strPath = strPath.trim();
            if (strPath != null && !strPath.isEmpty()) {
                // For a DRM file the decrypted bytes go through a stream source; if there are
                // none, the Uri string is tried as a file path.
                if (DrmManager.checkFileIsDrm(player, strPath)) {

                    byte[] content = DrmManager.getDrmImageContent(player, uri.toString());
                    ByteArrayInputStream bais = null;
                    if (content != null) {
                        bais = new ByteArrayInputStream(content);
                    }

                    if (bais != null) {
                        mFrameByFrameData = new FrameByFrameData(bais);
                    } else {
                        mFrameByFrameData = new FrameByFrameData(strPath );
                    }
                    mFrameByFrameData.LoadData();
                    mFrameCount = mFrameByFrameData.getCount();
                }else{
                    mFrameByFrameData = new FrameByFrameData(uri, resolver);
                    mFrameByFrameData.LoadData();
                    mFrameCount = mFrameByFrameData.getCount();
                }
            }else{
                mFrameByFrameData = new FrameByFrameData(uri, resolver);
                mFrameByFrameData.LoadData();
                mFrameCount = mFrameByFrameData.getCount();
            }
        }
    }
    public GifPresenter(GifPlayer player, ImageGifView m, String path) {
        mPlayer = player;

        ClearDataMember();

        mGifView = m;
        String strPath = path;
        // A null or blank path leaves mFrameByFrameData null and mFrameCount 0.
        if (strPath != null){
            strPath = strPath.trim();
            if( !strPath.isEmpty() ){

                if (DrmManager.checkFileIsDrm(player, path)) {

                    byte[] content = DrmManager.getDrmImageContent(player, path);
                    ByteArrayInputStream bais = null;
                    if (content != null) {
                        bais = new ByteArrayInputStream(content);
                    }
                    if (bais != null) {
                        mFrameByFrameData = new FrameByFrameData(bais);
                    } else {
                        mFrameByFrameData = new FrameByFrameData(path);
                    }
                    if ( mFrameByFrameData != null ){
                        mFrameByFrameData.LoadData();
                        mFrameCount = mFrameByFrameData.getCount();
                    }
                }else{
                    mFrameByFrameData = new FrameByFrameData(path );
                    if ( mFrameByFrameData != null ){
                        mFrameByFrameData.LoadData();
                        mFrameCount = mFrameByFrameData.getCount();
                    }
                }

            }
        }
    }

    private Runnable mDispRunnable = new Runnable() {
        public void run() {
            DisplayNextFrame();
        }
    };

    /**
     * Each constructor calls this while mGifView is still null, so the view is released only
     * through FreeResource. With mIsCMCCRCSEnabled set, the view is kept for rePlay.
     */
    private void ClearDataMember() {
        mBitmap = null;
        mCurrentBmpPos = 0;
        mCurrentDispPos = 0;
        mFrameCount = 0;
        mCurrentBmpDuration = 0;
        mStop = false;
        mDecodeThread = null;
        if(null != mGifView && !mPlayer.mIsCMCCRCSEnabled) {
            mGifView.release();
        }
        mGifView = null;
        mFrameByFrameData = null;
    }

    public  void Play() {
        // Picks up the count if construction recorded none.
        if (mFrameCount == 0)
            mFrameCount = mFrameByFrameData.getCount();

        mStop = false;
        if (mDecodeThread == null)
            mDecodeThread = new DecodeThread(this);
        mDecodeThread.start();
        // Runs on the calling thread and can block there until the decoder stores the next frame.
        DisplayNextFrame();
    }

    public void FreeResource() {
        if(mFrameByFrameData != null)
            mFrameByFrameData.FreeResource();
        ClearDataMember();
    }

    public void Pause() {
        if (mStop == false) {
            // The order matters. mStop is set first so the decoder loop exits, any pending display
            // post is removed, and notifyAll wakes a decoder waiting on the monitor so join can
            // return.
            mStop = true;
            mPlayer.mHandler.removeCallbacks(mDispRunnable);

            synchronized (this) {
                notifyAll();
            }

            try {
                Log.i(GifPlayer.TAG, "before decode thread's join");
                mDecodeThread.join();
                Log.i(GifPlayer.TAG, "after decode thread join");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A fresh thread created by the next Play resumes from the saved positions.
            mDecodeThread = null;
            Log.i(GifPlayer.TAG, "End Pause()");

        }
    }
    public boolean isPlaying() {
        return !mStop;
    }

    final void DisplayNextFrame() {
        long end = 0;

        synchronized (this) {
            try {
                // Nothing new is stored yet; this waits for the decoder unless it has already
                // stored every frame.
                if (mCurrentBmpPos <= mCurrentDispPos) {
                    if (Constants.DEBUG) Log.d("GifPresenter", "[HTCAlbum][GifPresenter][DisplayNextFrame] wait begin");
                    // wait for the bitmap of current frame
                    if (mCurrentBmpPos < mFrameCount) wait();
                    if (Constants.DEBUG) Log.d("GifPresenter", "[HTCAlbum][GifPresenter][DisplayNextFrame] wait end");
                }
                if(null != mGifView) {
                    mGifView.setImageBitmap(mBitmap);
                }
                // The shown frame's duration becomes the delay before the next display step.
                end = mCurrentBmpDuration;

                mCurrentDispPos += 1;

                // After the last frame, the player finishes, or rebuilds through rePlay, once that
                // frame's duration has passed; display is not reposted.
                if (mCurrentDispPos >= mFrameCount) {
                    mPlayer.mHandler.postDelayed(new Runnable() {
                        public void run() {
                            if(!mPlayer.mIsCMCCRCSEnabled) {
                                mPlayer.mPlayDone = true;
                                mPlayer.onPlayDone();
                                mPlayer.finish();
                            } else {
                                mPlayer.rePlay();
                            }
                        }
                    }, end);
                    mBitmap = null;
                    return;
                }

                notify(); // wake up decoding thread to continue decoding.

            } catch (java.lang.InterruptedException e) {
                Log.e("GifPresenter","[DisplayNextFrame] " + e);
            }
        }
        if (mStop == false) {
            // No repost after Pause, which also removes any post still pending.
            mPlayer.mHandler.postDelayed(mDispRunnable, end);
        }
    }
}
