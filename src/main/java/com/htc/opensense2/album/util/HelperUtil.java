/*
 * Static helpers for album activities: routing a successful camera result into the fullscreen
 * photo scene, recognising and subscribing to screenshot-saved broadcasts, checking connectivity
 * through ConnectivityManager, reading the launching intent's action and entry extra, deciding
 * whether a media item may open the creator page, and styling notifications and action modes. The
 * methods share no state and act only on their arguments. Many of them return early, or return
 * false or null, when an argument is null.
 */
package com.htc.opensense2.album.util;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.helper.DynamicThemeHelper;
import com.htc.album.helper.GalleryViewStack;
import com.htc.lib1.cc.util.ActionBarUtil;
import com.htc.sunny2.frameworks.base.interfaces.ITabFragmentDisplayControl;

public class HelperUtil {

    private static String LOG_TAG     = "HelperUtil";

    /**
     * Acts only for RESULT_OK on an activity that implements ITabFragmentDisplayControl; otherwise
     * nothing happens. It builds a VIEW_PHOTO_FROM_CAMERA intent carrying the captured file path
     * and data URI, and installs it as the activity's intent before gotoFragment opens
     * SceneLocalPhotoFullscreen.
     */
    public static void onHandleResultShowCamera(Activity activity, int resultCode,
            final android.content.Intent data) {
        if (activity != null) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(LOG_TAG, "[HTCAlbum][HelperUtil][onHandleResultShowCamera]: RESULT_OK...");

                Intent myintent = new Intent();
                myintent.setAction("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA");
                myintent.putExtra("goFinish", true);

                if (data != null) {
                    myintent.putExtra("camera_last_file_path",
                            data.getStringExtra("camera_last_file_path"));
                    myintent.setData(data.getData());
                }
                if (activity instanceof ITabFragmentDisplayControl) {
                    Log.d(LOG_TAG,
                            "[HTCAlbum][HelperUtil][onHandleResultShowCamera]: SceneLocalPhotoFullscreen...");
                    boolean isActivityRestore = false;
                    Intent intentFromActivity = activity.getIntent();
                    if (intentFromActivity != null) {
                        isActivityRestore = intentFromActivity.getBooleanExtra(
                                "restore_is_activity_restore",
                                false);
                    }
                    // A restored activity keeps the restore flag on the new intent. Otherwise the
                    // gallery view stack for this task is purged before switching scenes.
                    if (isActivityRestore) {
                        myintent.putExtra(
                                "restore_is_activity_restore",
                                true);
                    } else {
                        GalleryViewStack.getInstance().purgeAll(activity.getTaskId());
                    }
                    activity.setIntent(myintent);
                    ((ITabFragmentDisplayControl)activity).gotoFragment(null, "SceneLocalPhotoFullscreen",
                            false);
                    return;
                }


            }
        }
    }

    /**
     * Whether this is a screenshot saved
     */
    public static boolean isScreenshotSaved(Intent intent) {
        boolean isScreenshotSaved = false;

        // Both the action and the MIME type must be present and match exactly. A PNG with another
        // action, or the action with another type, gives false.
        if (intent == null) {
            return false;
        }

        String action = intent.getAction();
        String mime = intent.getType();
        if ((action == null) || (mime == null)) {
            return false;
        }

        if (action.equals("com.htc.ACTION_SCREENSHOT_SAVED")
                && mime.equals("image/png")) {
            isScreenshotSaved = true;
        }

        return isScreenshotSaved;
    }

    /**
     * add monitor of screenshot saved to the given intent filter
     */
    public static void addToMonitorScreenshotSaved(IntentFilter intentFilter) {
        if (intentFilter == null) {
            return;
        }

        // Registers the same action and type that isScreenshotSaved checks. A malformed type
        // exception is only logged, and the action stays registered.
        intentFilter.addAction("com.htc.ACTION_SCREENSHOT_SAVED");
        try {
            intentFilter.addDataType("image/png");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.w(LOG_TAG, "[addToMonitorScreenshotSaved] ", e);
        }

        return;
    }

    /**
     * Returns true only when an active network exists, is CONNECTED and is of type WIFI. The
     * context must be non-null, since it is dereferenced without a check.
     */
    public static boolean isWifiActive(Context context) {
        boolean isWifiActive = false;
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return isWifiActive;
        }

        // check active network is connected
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return isWifiActive;
        }
        if (!NetworkInfo.State.CONNECTED.equals(activeNetworkInfo.getState())) {
            return isWifiActive;
        }

        if (ConnectivityManager.TYPE_WIFI != activeNetworkInfo.getType()) {
            return isWifiActive;
        }

        isWifiActive = true;

        return isWifiActive;
    }

    /**
     * Same checks as isWifiActive except the network type, so any connected active network counts.
     * Missing info or a non-connected state is logged before returning false.
     */
    public static boolean isNetworkConnectionActive(Context context) {
        boolean isNetworkConnectionActive = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return isNetworkConnectionActive;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            Log.w(LOG_TAG, "[HTCAlbum][HelperUtil][isNetworkConnectionActive]: no network info...");
            return isNetworkConnectionActive;
        }
        if (!NetworkInfo.State.CONNECTED.equals(activeNetworkInfo.getState())) {
            Log.w(LOG_TAG,
                    "[HTCAlbum][HelperUtil][isNetworkConnectionActive]: no network connection...");
            return isNetworkConnectionActive;
        }
        isNetworkConnectionActive = true;
        Log.d(LOG_TAG, "[HTCAlbum][HelperUtil][isNetworkConnectionActive]: "
                + activeNetworkInfo.getType());
        return isNetworkConnectionActive;
    }

    public static final String getCallerAction(Activity activity) {
        String action = null;
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                action = intent.getAction();
            }
        }
        return action;
    }

    /**
     * Null when the activity or its intent is null, or when the entry_from extra is absent.
     */
    public static final String getCallerEntryFrom(Activity activity) {
        String entryForm = null;
        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                entryForm = intent.getStringExtra("entry_from");
            }
        }
        return entryForm;
    }

    public static void setNotificationVisibilityAndColor(Notification.Builder builder, int color) {
        // setVisibility and setColor are only called from API 21 on; on older SDKs the builder is
        // left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setColor(color);
        }
    }

    public static boolean isAbleGotoCreatorPage(GalleryMedia image) {
        // Requires the creator-page feature and a non-null item. Images always qualify, while
        // videos qualify only when isZoe is true.
        boolean supportCreatotPage = (CustFeatureItem.enableCreatorPage() && null != image)
                && (image.isVideo() ? image.isZoe() : true);

        // Any qualifying item is then rejected if its MIME type is video/x-wmv-drm or it reports
        // DRM. For example, a Zoe video with isDrm true gives false.
        boolean notSupportByDRM = supportCreatotPage
                && ("video/x-wmv-drm".equals(image.getMimeType()) || image.isDrm());
        return supportCreatotPage && !notSupportByDRM;
    }

    public static void setActionModeBackground(ContextThemeWrapper context, ActionMode mode) {
        if(context == null || mode== null){
            Log.w(LOG_TAG, "[setActionModeBackground] context:"+context+",mode:"+mode);
            return;
        }
        Context actionContext = context;
        int orientation = context.getResources().getConfiguration().orientation;
        // Only ORIENTATION_PORTRAIT picks the portrait texture; every other orientation value uses
        // the landscape texture.
        if(Configuration.ORIENTATION_PORTRAIT == orientation){
            ActionBarUtil.setActionModeBackground(actionContext, mode, DynamicThemeHelper.getPortraitTextureForActionBarBackground(context));
        } else{
            ActionBarUtil.setActionModeBackground(actionContext, mode, DynamicThemeHelper.getLandscapeTextureForActionBarBackground(context));
        }
        Log.i(LOG_TAG, "[setActionModeBackground] mode:"+mode);
    }


}
