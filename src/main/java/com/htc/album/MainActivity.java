package com.htc.album;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.htc.album.util.AbstractPhotosAdapter;

public class MainActivity extends Activity {

    /** The older screens' "main screen shown" flag: this activity finishes at once, so it is never shown. */
    public static boolean isApVisible = false;

    /** Set while the older screens want no new thumbnails put into their grid cells. */
    public static boolean sStopCBBitmap = false;

    // The state the older gallery screens (DisplayManager, FullScreenView, MenuManager ...) share
    // through this activity. It finishes at once, so these keep their first values.
    public static boolean SET_CONTACT, ACTIVITY_SET_CONTACT_ICON;
    public final int MY_PRIO = Process.THREAD_PRIORITY_DEFAULT;
    public Intent mSharedIntent;
    public Handler mHandler;
    public ResolveInfo mSharedApInfo;
    public int mCurrentPosition, mCurrentPosition_backup, mCurrentPosition_backup_online, mMediaType, mScreenW, mScreenH;
    public int mActivityPaused, preview_duration = -1;
    public boolean mViewLocal, isPicker, camera_preview_done, newCaptureFromCameraFlag;
    public String folderName, folderType, folderId, mOnlineUserID;
    /** The items the older screens page through (none while this activity finishes at once). */
    public AbstractPhotosAdapter<?, ?> mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes right after creation, so this activity never shows a screen of its own.
        this.finish();
    }

    public int getActivityState() { return mActivityPaused; }
    public int getCurrentFocusedPosition() { return mCurrentPosition; }
    public boolean isOnCreateCalledByCollection() { return false; }
    public boolean goFullscreenFromWidget() { return false; }
    public void setThreadPriority(int priority) { Process.setThreadPriority(priority); }
    public boolean defaultTouchEvent(MotionEvent event) { return super.onTouchEvent(event); }
    public boolean defaultKeyEvent(KeyEvent event) { return super.dispatchKeyEvent(event); }
    public void changedConfig(Configuration config) { super.onConfigurationChanged(config); }
    public void showSinglePickMode() { }
    public void showSinglePickMode(int mediaType) { }
    public void showMultiPickMode() { }
    public void showMultiPickMode(int mediaType) { }
    public void showSlideShow() { }
    public void show() { }
    public void refresh() { }
    public void restoreAdapter() { }
    public void removeAllQueuedCB() { }
    public void release(boolean all) { }
    public void backFromFullScreen() { }
    public void backFromFullScreen(boolean animate) { }
    public void setProgressCursor(boolean show) { }
    public void setWindowGlanceBackground(boolean glance, boolean animate) { }

    /** A grid cell's thumbnail is ready: it is shown unless new thumbnails are held back. */
    public void onViewItemPrepared(int position, ImageWithCheckBox view, Bitmap bitmap) {
        if (!sStopCBBitmap && view != null && bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }

    /** Shows the item's bitmap again in its cell (after its DRM rights came back). */
    public void updateBitmapAndView(int position, ImageWithCheckBox view) {
        Bitmap bitmap = mAdapter == null ? null : mAdapter.getBitmap(position);
        if (bitmap != null && view != null) {
            view.setImageBitmap(bitmap);
            view.invalidate();
        }
    }
}
