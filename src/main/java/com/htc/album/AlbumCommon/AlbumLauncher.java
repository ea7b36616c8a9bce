package com.htc.album.AlbumCommon;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.mediamanager.MediaManager;

/**
 * Launches from the gallery's menus: the app's own map, visual search and event settings, the
 * system's wireless settings and search, and the partner apps (Show Me, the VZW cloud, MTXX,
 * Print Studio) when they are installed.
 */
public class AlbumLauncher {
    private static final String TAG = "AlbumLauncher";
    static final String ACTION_VISUAL_SEARCH = "com.htc.studio.LAUNCH_VISUAL_SEARCH";
    static final String PACKAGE_SHOW_ME = "com.htc.showme";
    static final String PACKAGE_VZW_CLOUD = "com.vcast.mediamanager";
    static final String PACKAGE_MTXX = "com.mt.mtxx.mtxx";
    static final String PACKAGE_PRINT_STUDIO = "com.htc.printstudio";

    private static boolean start(Activity activity, Intent intent, int requestCode) {
        if (activity == null || intent == null) return false;
        try {
            if (requestCode >= 0) activity.startActivityForResult(intent, requestCode);
            else activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "[start] no activity for " + intent + ": " + e);
            return false;
        }
    }

    private static Intent launchIntentOf(Activity activity, String packageName) {
        return activity == null ? null : activity.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /** The photos on a map (the app's map view). */
    public static void launchMapView(Activity activity) {
        if (activity == null) return;
        start(activity, new Intent().setClassName(activity, "com.htc.album.mapview.HtcAlbumMapViewEntry"), -1);
    }

    /** Visual search for photos like this one. */
    public static void gotoVisualSearch(Activity activity, Uri uri) {
        if (activity == null) return;
        Intent intent = new Intent(ACTION_VISUAL_SEARCH).setPackage(activity.getPackageName());
        intent.setData(MediaManager.convertURI_MPtoMMP(uri));
        start(activity, intent, -1);
    }

    /** Visual search over one tag's photos (a tag collection's id is "tag" and the tag's number). */
    public static void updateVisualSearch(Activity activity, String collectionId) {
        if (activity == null) return;
        Intent intent = new Intent().setClassName(activity, "com.htc.imagematch.activity.TagExtendActivity");
        intent.putExtra("TAG_ID", collectionId);
        start(activity, intent, -1);
    }

    /** The event (timeline) settings of the app. */
    public static void launchEventSettings(Activity activity) {
        if (activity == null) return;
        start(activity, new Intent().setClassName(activity, "com.htc.album.TabPluginDevice.timeline.ActivityEventSettings"), -1);
    }

    public static void gotoWirelessConnection(Activity activity) {
        start(activity, new Intent(Settings.ACTION_WIRELESS_SETTINGS), -1);
    }

    /** The search of the screen the user is on. */
    public static void gotoSearch(Activity activity) {
        if (activity != null) activity.onSearchRequested();
    }

    public static void gotoShowMe(Activity activity) {
        start(activity, launchIntentOf(activity, PACKAGE_SHOW_ME), -1);
    }

    public static void launchVZWCloud(Activity activity) {
        start(activity, launchIntentOf(activity, PACKAGE_VZW_CLOUD), -1);
    }

    /**
     * Edits the picked photos (the picker's result: its data, or its extras such as the multi
     * picker's EXTRA_STREAM list) in MTXX; its result comes back with requestCode.
     */
    public static void launchMTXX(Activity activity, Intent data, int requestCode) {
        if (data == null) return;
        Intent intent = new Intent(Intent.ACTION_EDIT).setPackage(PACKAGE_MTXX);
        if (data.getExtras() != null) intent.putExtras(data.getExtras());
        intent.setDataAndType(data.getData(), data.getType() != null ? data.getType() : "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(activity, intent, requestCode);
    }

    /**
     * Print Studio, told how to call the gallery's multi picker back (action, scene, collection)
     * and, when given, the item to start with.
     */
    public static void launchPrintStudioWithMultiPickerInfo(Activity activity, String pickerAction, int pickerScene,
            Bundle collection, Uri uri, String mimeType, int position) {
        Intent intent = launchIntentOf(activity, PACKAGE_PRINT_STUDIO);
        if (intent == null) {
            Log.w(TAG, "[launchPrintStudioWithMultiPickerInfo] Print Studio is not installed");
            return;
        }
        intent.putExtra("picker_action", pickerAction);
        intent.putExtra("picker_scene", pickerScene);
        if (collection != null) intent.putExtra("picker_bundle", collection);
        if (uri != null) intent.setDataAndType(uri, mimeType);
        intent.putExtra("position", position);
        start(activity, intent, -1);
    }
}
