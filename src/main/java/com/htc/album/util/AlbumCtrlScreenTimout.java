package com.htc.album.util;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

/**
 * Raises the system screen-off timeout to at least 60 seconds and writes back the earlier value on
 * restore.
 */
public class AlbumCtrlScreenTimout {
//////////////////////////////////////////
    // Application and Activity reference
//////////////////////////////////////////
    private Activity mActParent = null;
    
    public static final String TAG = "AlbumCtrlScreenTimout";

    /**
     * -1 means no original value is saved and nothing needs restoring.
     */
    private int mTimeoutOriginal = -1;
    /**
     * @param actParent: the activity to record screen timeout
     */
    public AlbumCtrlScreenTimout(Activity actParent) {
        mActParent = actParent;
    }
    /**
     * Synchronize screen timeout.
     * If original screen timeout is less than 60s, this method
     * will update it to 60s and record value of original one.
     * One must call restoreTimeout() to recover original screen timeout
     * @see restoreTimeout()
     */
    public void syncTimeout() {
        if (null == mActParent) {
            Log.w(TAG, "[HTCAlbum][AlbumCtrlScreenTimout][syncTimeout]: just return");
        } else {
            try {
                int nTimeoutOriginal = Settings.System.
                        getInt(mActParent.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
                // -1: not set so use default screen timeout.
                // if timeout is less than 60 seconds, extend it to 60s.
                if (-1 != nTimeoutOriginal && 60000 > nTimeoutOriginal) {
                    Log.w(TAG, "[HTCAlbum][AlbumCtrlScreenTimout][syncTimeout]: extend: " + nTimeoutOriginal + " -> 60000");
                    Settings.System.putInt(mActParent.getContentResolver(),
                                           Settings.System.SCREEN_OFF_TIMEOUT, 60000);
                    // The original is recorded only when the setting was actually raised. Calling
                    // syncTimeout again then sees 60000 and keeps the first saved value.
                    mTimeoutOriginal = nTimeoutOriginal;
                }
            } catch (Settings.SettingNotFoundException ex) {
                Log.e(TAG, "[HTCAlbum][AlbumCtrlScreenTimout][syncTimeout]: SettingNotFoundException");
            }
        }
    }
    /**
     * Used for application quit. Application must call this method pair
     * with syncTimeout() when quiting
     * @see syncTimeout()
     */
    public void restoreTimeout() {
        if (-1 != mTimeoutOriginal) {
            Log.w(TAG, "[HTCAlbum][AlbumCtrlScreenTimout][restoreTimeout]: restore: 60000 -> " + mTimeoutOriginal);
            Settings.System.putInt(mActParent.getContentResolver(),
                                   Settings.System.SCREEN_OFF_TIMEOUT,
                                   mTimeoutOriginal);
            // Resetting makes a second restore a no-op.
            mTimeoutOriginal = -1;
        }
    }
}
