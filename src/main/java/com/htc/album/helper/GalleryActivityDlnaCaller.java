package com.htc.album.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDLNA.ActivityMainDLNAFullscreen;
import com.htc.album.TabPluginDLNA.ActivityMainMediaList;
import com.htc.album.TabPluginDLNA.DLNADirectoryInfo;
import com.htc.album.TabPluginDLNA.DLNAMediumInfo;
import com.htc.album.TabPluginDLNA.DLNAServiceDirectory;

/**
 * Moves between a media server's screens: a medium opens in the full-screen viewer (for result
 * 5037, the last viewed item), no medium goes back to the directory's grid.
 */
public class GalleryActivityDlnaCaller {
    private static final String TAG = "GalleryActivityDlnaCaller";
    private static final String ACTION_BROWSE = "com.htc.album.action.DLNA_BROWSE_DMS";

    /**
     * sceneBundle: the server ("server_id", "server_name") the caller shows; serviceDir: the path
     * to the directory; medium: the one to view, or null to go back to the grid; fromGallery: the
     * grid started the viewer (and waits for its result).
     */
    public static void navigateTo(Activity activity, Bundle sceneBundle, DLNAServiceDirectory serviceDir,
            DLNADirectoryInfo directory, DLNAMediumInfo medium, boolean fromGallery) {
        if (activity == null) return;
        Bundle browse = new Bundle();
        if (sceneBundle != null) {
            browse.putString("server_id", sceneBundle.getString("server_id"));
            browse.putString("server_name", sceneBundle.getString("server_name"));
        }
        browse.putParcelableArrayList("directory_info", serviceDir != null ? serviceDir.exportDirectories()
                : (sceneBundle == null ? null : sceneBundle.getParcelableArrayList("directory_info")));
        Log.d(TAG, "[navigateTo] " + (directory == null ? null : directory.getID()) + ", medium: " + (medium == null ? null : medium.mID));
        try {
            if (medium != null) {
                browse.putString("DLNA_CONTENT", medium.mID);
                Intent intent = new Intent(ACTION_BROWSE);
                intent.setClass(activity, ActivityMainDLNAFullscreen.class);
                intent.putExtra("goto_scene", "SceneDlnaFullscreen");
                intent.putExtra("browse_info", browse);
                intent.putExtra("from_gallery", fromGallery);
                activity.startActivityForResult(intent, 5037);
            } else if (fromGallery) {
                // The grid that opened the viewer is still there: it gets the last viewed item.
                activity.setResult(Activity.RESULT_OK, activity.getIntent() == null ? new Intent() : new Intent(activity.getIntent()));
                activity.finish();
            } else {
                Intent intent = new Intent(ACTION_BROWSE);
                intent.setClass(activity, ActivityMainMediaList.class);
                intent.putExtra("goto_scene", "SceneDlnaGridview2D");
                intent.putExtra("browse_info", browse);
                activity.startActivity(intent);
                activity.finish();
            }
        } catch (Exception e) {
            Log.w(TAG, "[navigateTo] exception: " + e);
        }
    }
}
