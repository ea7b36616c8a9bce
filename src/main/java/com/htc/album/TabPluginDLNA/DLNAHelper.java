package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.sunny2.IMediaData;

import java.util.ArrayList;

/**
 * DLNA helpers of the gallery: whether a screen was reached back from a DMC (play to TV) screen,
 * and which renderer (DMR) the DLNA service is playing on, asked through its provider.
 */
public class DLNAHelper {
    private static final String TAG = "DLNAHelper";
    private static final Uri URI_RUNNING_DMR = Uri.parse("content://dlna/dmr_func_get_current");

    /**
     * Whether the gallery plays to a renderer of this type (the filter type the DLNA service lists
     * it under): any type the service reports; a negative one is none.
     */
    public static boolean isSupportedDLNARenderer(int filterType) {
        return filterType >= 0;
    }

    /** A DMC screen goes back to its browser with "browse_mode" set. */
    public static boolean isFromDMC(Intent intent) {
        return intent != null && intent.getBooleanExtra("browse_mode", false);
    }

    /** The id of the renderer the DLNA service plays on now (null: none, or no DLNA service). */
    public static String getRunningDMR(Context context) {
        if (context == null) return null;
        try {
            return context.getContentResolver().getType(URI_RUNNING_DMR);
        } catch (Exception e) {
            Log.w(TAG, "[getRunningDMR] " + e);
            return null;
        }
    }

    public static boolean isDLNAPlaying(Context context) {
        String dmr = getRunningDMR(context);
        return dmr != null && dmr.length() > 0;
    }

    /**
     * Plays a server's directory on the renderer from the medium at position on: the DMC screen
     * gets the renderer ("Render"), the server, the directory and the medium, and the directory
     * path to go back to.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void launchMediaServerDMC(Activity activity, String renderer, int position, DLNAServerInfo server,
            AdapterDlnaMediumItem adapter, boolean finishSelf, boolean forwardResult) {
        if (activity == null || server == null || adapter == null) {
            Log.w(TAG, "[launchMediaServerDMC] nothing to play");
            return;
        }
        Intent intent = new Intent("com.htc.album.action.LAUNCH_MEDIASERVER_PHOTO_DMC");
        intent.putExtra("Render", renderer);
        intent.putExtra("from_gallery", true);
        intent.putExtra("server_id", server.mID);
        intent.putExtra("server_name", server.mName);
        intent.putExtra("container", server.mMediumID);
        IMediaData item = adapter.getItem(position);
        if (item instanceof DLNAMediumInfo) intent.putExtra("content_id", ((DLNAMediumInfo) item).mID);
        ArrayList directories = ((DLNAServiceDirectory) adapter.getServiceDirectory()).exportDirectories();
        intent.putParcelableArrayListExtra("directory_info", directories);
        if (forwardResult) intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "[launchMediaServerDMC] exception: " + e);
        }
        if (finishSelf) activity.finish();
    }

    /**
     * Plays a local item on a TV (renderer): the local DMC screen opens on the item of its
     * collection; extra names the scene to go back to. The collection is also saved as the one the
     * DMC screen reopens with.
     */
    public static void doLaunchLocalDMC(Activity activity, String renderer, com.htc.opensense2.album.util.GalleryMedia media,
            com.htc.album.modules.collection.GalleryCollection collection, boolean forwardResult, android.os.Bundle extra) {
        if (activity == null || media == null || collection == null) {
            Log.w(TAG, "[doLaunchLocalDMC] nothing to play");
            return;
        }
        collection.saveToPerference();
        Intent intent = new Intent("com.htc.album.action.LAUNCH_LOCAL_PHOTO_DMC");
        intent.putExtra("Render", renderer);
        intent.putExtra("from_gallery", true);
        intent.putExtra("collection_info", collection);
        intent.putExtra("itemID", media.Id());
        intent.putExtra("itemfullpath", media.getDataPath());
        if (extra != null) intent.putExtras(extra);
        if (forwardResult) intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "[doLaunchLocalDMC] exception: " + e);
        }
    }

    /** Plays a local video (e.g. a Zoe's) on a TV: the local DMC screen opens on the collection at the video's file. */
    public static void launchLocalVideoDMC(Activity activity, String renderer, String videoPath,
            com.htc.album.modules.collection.GalleryCollection collection, android.os.Bundle extra) {
        if (videoPath == null) {
            Log.w(TAG, "[launchLocalVideoDMC] no video");
            return;
        }
        com.htc.opensense2.album.util.GalleryMedia media = new com.htc.opensense2.album.util.GalleryMedia();
        media.setDataPath(videoPath);
        doLaunchLocalDMC(activity, renderer, media, collection, false, extra);
    }

    /** Adds the media output item (id 78: play to a TV) to the menu. */
    public static void addMediaOutputButton(Context context, Menu menu) {
        if (menu != null && menu.findItem(78) == null) menu.add(0, 78, 0, R.string.dlna_media_output);
    }

    /** The same item (78, play to a TV) in a control button's bubble. */
    public static void addMediaOutputButton(Context context, com.htc.album.modules.ui.widget.ControlButton<?> button) {
        if (button != null) button.addBubble(78, 0, R.string.dlna_media_output);
    }
}
