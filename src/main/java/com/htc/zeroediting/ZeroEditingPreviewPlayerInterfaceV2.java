package com.htc.zeroediting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.view.TextureView;

import com.htc.mediacollection.interfaces.Collection;

/**
 * Second version of the preview player contract, and the type the loader hands out. Every
 * int-returning method follows the base convention: SUCCESS (0) or one of the ERROR_* codes. The
 * exception is seekPreview, whose result is the next time position to seek. The three load
 * overloads differ in where the project comes from. One takes a media Collection plus a maximum
 * render resolution. One takes explicit paths and names plus an export start and end time in
 * milliseconds. One takes a Bundle. The start and end time getters report milliseconds.
 * init(Activity) can also throw PackageManager.NameNotFoundException, so callers must handle that
 * exception as well as the returned code. onActivityResult forwards an Activity result to the
 * player.
 */
public interface ZeroEditingPreviewPlayerInterfaceV2 extends ZeroEditingPreviewPlayerInterface {

    /**
     * Enable/Disable mute on ZeroVideoPlayer
     * @param newValue whether Enable/Disable mute on ZeroVideoPlayer
     */
    void enableMute(boolean newValue);

    /**
     * Updates the name of event which saved in project.
     * @param name name of this event
     */
    void updateEventName(String name);

    /**
     * If the project was not previously initialized, this method may load/initialize the project. 
     * Playback previews can be done without this call.
     * @param collectScratchure the SelfContentCollection that contains the media to play
     * @param maxResolution maxResolution the resolution for the ZeroVideoPlayer(the resolution that will be export),
     * and if we need to do any scaling.
     * @return error code or 0
     */
    int load(Collection collectScratchure, Point maxResolution);

    /**
     * If the project was not previously initialized, this method may load/initialize the project. 
     * Playback previews can be done without this call.
     * @param projectPath the project file path with xml format
     * @param mediaArgsPath the arguments of media clips path
     * @param mediaArgsCount the arguments of media clips count
     * @param themePath the theme name with empty string or the theme file path with DTS format
     * @param musicPath the music file path or empty string
     * @param prjName the prjName 
     * @param themeName theme's title
     * @param musicName music's name
     * @param consumerIds consumerIds
     * @param themeIndex the theme index
     * @param renderSize the render size
     * @param startTime export start time 
     * @param endTime export end time
     * @return error code or 0
     */
    int load(String projectPath, String[] mediaArgsPath, int[] mediaArgsCount, String themePath, String musicPath, String prjName, String themeName, String musicName, String[] consumerIds, int themeIndex, Point renderSize, long startTime, long endTime);

    /**
     * Load the project with the parameters given in a bundle.
     * @param bundle the load parameters
     * @return error code or 0
     */
    int load(Bundle bundle);

    /**
     * Pause the preview with keepFrame
     * @param keepFrame keep the last frame or not
     * @return error code or 0
     */
    int pausePreview(boolean keepFrame);

    /**
     * Resume the preview
     * @param textureView Render to surface
     * @param width The width of the preview image
     * @return error code or 0
     */
    int resumePreview(TextureView textureView, int width);

    /**
     * Seek the preview time position
     * @param textureView the playback texture view
     * @param timeInMilliseconds the time position to seek
     * @return the next time position to seek
     */
    int seekPreview(TextureView textureView, long timeInMilliseconds);

    /**
     * Save theme and events
     */
    @Deprecated
    void saveProejctChanges();

    /**
     * @return the video project
     */
    Object getVideoProject();

    /**
     * @return the zero theme string which is used
     */
    String getZeroTheme();

    /**
     * @return the Selected content's that are set in the project 
     */
    String[] getSelectContents();

    /**
     * @return the selected music in the project
     */
    String getSelectMusic();

    /**
     * @return the user selected start time in milliseconds
     */
    long getUserSelectedStartTimeMs();

    /**
     * @return the user selected end time in milliseconds
     */
    long getUserSelectedEndTimeMs();

    /**
     * @return the video export folders
     */
    String[] getVideoExportFolders();

    /**
     * Init with the given activity.
     * @param act the activity
     * @return The return value 0 means success and other value means fail, see the ERROR code
     */
    int init(Activity act) throws PackageManager.NameNotFoundException;

    /**
     * Pass an activity result to the player.
     * @param requestCode the request code
     * @param resultCode the result code
     * @param data the result data
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
