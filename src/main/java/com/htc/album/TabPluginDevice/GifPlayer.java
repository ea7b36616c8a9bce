/*
 * Full-screen activity that plays an animated GIF and then closes, or restarts it when
 * mIsCMCCRCSEnabled is set. It reads the image from the intent's "Path" extra, or else from its
 * data Uri, and builds a GifPresenter for it. Playback follows the lifecycle: onResume starts it,
 * onPause pauses it, and onDestroy frees the view and the presenter. Tapping the view toggles play
 * and pause, and the indicator and system bars show while paused. countSampling gives the size to
 * which the decoding thread scales every frame.
 */
package com.htc.album.TabPluginDevice;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.htc.album.AlbumMain.TVBaseActivity;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.StyleResources;
import com.htc.album.helper.MenuManager;
import com.htc.opensense2.album.util.DrmManager;
import com.htc.sunny2.frameworks.utils.WindowHelper;

public class GifPlayer extends TVBaseActivity {
    static String TAG = "GIFPlayer";

    ImageGifView mImageView;
    GifPresenter mGifPresenter;
    /**
     * Set when the last frame's delay ends or Back is pressed; onPause then skips drawing the
     * paused indicator.
     */
    boolean mPlayDone = false;
    private boolean mIsDrm;
    /**
     * When set, the window is made secure, presenter cleanup keeps the view so rePlay can reuse
     * it, playback restarts instead of finishing, and leaving the foreground finishes the
     * activity.
     */
    boolean mIsCMCCRCSEnabled  = false;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Log.i(TAG, "onCreate");

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        boolean bPathData = true;

        Intent intent = getIntent();
        Uri uri = intent.getData();
        // The "Path" extra takes priority over the Uri; bPathData stays true when both are absent.
        String strFilePath = intent.getStringExtra("Path");
        if (strFilePath != null)
            bPathData = true;
        else if (uri != null)
            bPathData = false;

        String strPath=strFilePath;
        if (strPath != null)
            strPath = strPath.trim();

        if (strPath != null && !strPath.isEmpty()) {
            mIsDrm = DrmManager.checkFileIsDrm(this, strFilePath);
        } else {
            mIsDrm = (uri == null)?false:DrmManager.checkFileIsDrm(this, uri.toString());
        }

        mImageView = new ImageGifView(this, this);
        WindowHelper.showFullscreen(this, true, false);
        if (CustFeatureItem.isCMCCRCSEnabled(this)) {
            WindowHelper.setWindowSecure(this);
            mIsCMCCRCSEnabled = true;
            Log.d("TVBaseActivity", "[HTCAlbum][onCreate] CMCC RCS enabled");
        }
        setContentView(mImageView);
        setDefaultKeyMode(DEFAULT_KEYS_SHORTCUT);
        if (bPathData) {
            mGifPresenter = new GifPresenter(this, mImageView, strFilePath);
        } else {
            mGifPresenter = new GifPresenter(this, mImageView, uri, getContentResolver());
        }

        // DRM rights are consumed here only for a file given by path.
        if (mIsDrm && strFilePath != null) {
            DrmManager.consumeDrmImageRight(this,strFilePath);
        }

        ActionBar actionBar = this.getActionBar();
        if (null != actionBar) {
            actionBar.hide();
        }

        // When paused, the indicator and system bars are shown; when playing, they are hidden.
        // invalidate makes the indicator change appear at once.
        mImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mGifPresenter != null) {
                    if (mGifPresenter.isPlaying()) {
                        mGifPresenter.Pause();
                        mImageView.showIndicator(true);
                        showSystemBar(true);
                    } else {
                        mGifPresenter.Play();
                        mImageView.showIndicator(false);
                        showSystemBar(false);
                    }
                    mImageView.invalidate();
                }
            }
        });
    }

    final void showSystemBar(boolean show) {
        View decorView = WindowHelper.getDecorView(this);
        if(decorView != null) WindowHelper.setupSystemBarByView(decorView, show);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i(TAG, "low memory");
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mImageView != null) {
            mImageView.release();
            mImageView = null;
        }
        if (mGifPresenter != null) {
            mGifPresenter.FreeResource();
            mGifPresenter = null;
        }

        Log.i(TAG, "onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.i(TAG, "onPause");
        memUsageTrace(TAG + "::onPause");

        if (mGifPresenter != null) {
            mGifPresenter.Pause();
            // dispatchKeyEvent sets mPlayDone on Back, so leaving through Back or after the last
            // frame draws no indicator.
            if (!mPlayDone) {
                mImageView.showIndicator(true);
                mImageView.invalidate();
            }
        }
        // In this mode, leaving the foreground launches the MenuManager service and ends the
        // activity.
        if (mIsCMCCRCSEnabled) {
            MenuManager.launchBurnMessageServiceForCMCCRCS(this);
            finish();
        }

    }

    /**
     * Rebuilds the presenter from the same intent data as onCreate and starts it again from frame
     * 0. The presenter calls it after the last frame when mIsCMCCRCSEnabled is set.
     */
    public void rePlay() {
        boolean bPathData = true;
        Intent intent = getIntent();
        Uri uri = intent.getData();
        String strFilePath = intent.getStringExtra("Path");
        if (strFilePath != null)
            bPathData = true;
        else if (uri != null)
            bPathData = false;

        String strPath=strFilePath;
        if (strPath != null)
            strPath = strPath.trim();

        if (mGifPresenter != null) {
            mGifPresenter.FreeResource();
            mGifPresenter = null;
        }
        if (bPathData) {
            mGifPresenter = new GifPresenter(this, mImageView, strFilePath);
        } else {
            mGifPresenter = new GifPresenter(this, mImageView, uri, getContentResolver());
        }
        if(mGifPresenter != null && !mGifPresenter.mStop) mGifPresenter.Play();

    }


    @Override
    protected void onResume() {
        super.onResume();

        Log.i(TAG, "onResume");
        memUsageTrace(TAG + "::onResume");

        // A new presenter has mStop false, so the first resume starts playback. After onPause has
        // paused it, mStop stays true, and playback waits for a tap.
        if(mGifPresenter != null && !mGifPresenter.mStop) mGifPresenter.Play();
    }

    protected void onPlayDone() {
        // Do nothing, subclass can override this function to add the play done logic.
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
            mPlayDone = true;

        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns the {width, height} of the rectangle divided by an integer scale chosen so frames
     * shrink toward a 240-pixel bound.
     */
    public static int[] countSampling(Rect rec) {
        SystemClock.elapsedRealtime();
        int WIDTH = 240;
        int HEIGHT = 240;

        int RawWidth = (rec.right - rec.left);
        int RawHeight = (rec.bottom - rec.top);
        int widthRatio = RawWidth / WIDTH;
        int heightRatio = RawHeight / HEIGHT;
        int Scale = 1;

        Scale = Math.max(widthRatio, heightRatio);

        // Frames under 240 on both sides keep their size and are never enlarged; for example,
        // 200x100 gives ratios 0 and 0.
        if (Scale == 0)
           return new int[]{RawWidth, RawHeight};

        // For example, 1000x600 gives ratios 4 and 2, so Scale is 4. The width stays at 1000/4 =
        // 250, which is not under 240, but the height 600/4 = 150 is, so Scale drops to 3 and the
        // result is 333x200.
        if (Scale > 1 && RawWidth > WIDTH) {
            if (RawWidth / Scale < WIDTH) Scale -= 1;
        }
        if (Scale > 1 && RawHeight > HEIGHT) {
            if (RawHeight / Scale < HEIGHT) Scale -= 1;
        }

        SystemClock.elapsedRealtime();

        return new int[]{RawWidth/Scale, RawHeight/Scale};
    }

    private static void memUsageTrace(String str) {
        Runtime rt = Runtime.getRuntime();
        Log.d2(TAG,"[", str,"]","VM free memory : ",rt.freeMemory());
        Log.d2(TAG,"[", str + "]","VM max memory : ", rt.maxMemory());
        Log.d2(TAG,"[", str + "]","VM total memory : ", rt.totalMemory());
    }

	@Override
	public boolean onEnableActionBarOverlay() {
		return true; 
	}
	@Override
	public boolean enableStatusBarTranslucent() {
		return false;
	}
    @Override
    protected int getCustomizeThemeID() {
        return StyleResources.gallery_Theme_Override_NoFakeScreen_NoWindBackground;
    }
}
