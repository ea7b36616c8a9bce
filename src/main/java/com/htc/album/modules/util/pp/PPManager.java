package com.htc.album.modules.util.pp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.htc.opensense2.album.util.GalleryMedia;

import com.htc.album.AlbumUtility.Log;

/**
 * The gallery's link to the photo platform (the cloud gallery): its account settings page is
 * offered only when the platform's settings activity is installed.
 */
public class PPManager {
    private static final String TAG = "PPManager";
    static final String ACTION_PP_SETTINGS = "com.drarevio.mercury.action.SETTINGS";
    static final String ACCOUNT_TYPE_PP = "com.drarevio.mercury";

    private final Context mContext;

    public PPManager(Context context) {
        mContext = context;
    }

    private Intent settingsIntent() {
        return new Intent(ACTION_PP_SETTINGS);
    }

    /** Whether the device holds a signed-in account of the photo platform. */
    public boolean isLogin() {
        return mContext != null && android.accounts.AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE_PP).length > 0;
    }

    public boolean isSettingAvailable() {
        return mContext != null && settingsIntent().resolveActivity(mContext.getPackageManager()) != null;
    }

    public void launchSetting(Activity activity) {
        if (activity == null) return;
        try {
            activity.startActivity(settingsIntent());
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "[launchSetting] " + e);
        }
    }

    /** Plays a cloud video by its uri in a video player; false when none could be started. */
    public boolean playVideo(Activity activity, GalleryMedia video) {
        if (activity == null || video == null || video.getUri() == null) return false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(video.getUri(), video.getMimeType());
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "[playVideo] " + e);
            return false;
        }
    }
}
