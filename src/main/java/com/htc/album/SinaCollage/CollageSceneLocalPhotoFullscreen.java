/*
 * Full-screen local photo scene that remembers whether it was entered from the collage flow. If
 * so, it builds its scene animation from the full-screen view's animation set instead of the
 * inherited one.
 */
package com.htc.album.SinaCollage;

import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.SceneLocalPhotoFullscreen;
import com.htc.album.Animation.animationSetFullscreenview;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.fullfilmview.FullFilmView;

public class CollageSceneLocalPhotoFullscreen extends SceneLocalPhotoFullscreen {

    private static final String TAG = "CollageSceneLocalPhotoFullscreen";

    /**
     * Set on each entry, and decides which animation onCreateSceneAnimation returns.
     */
    private boolean enterFromCollage = false;

    @Override
    public void onEnterScene(Bundle args) {

        Log.d(TAG, "[HTCAlbum]" + "[CollageSceneLocalPhotoFullscreen]" +
                "[onEnterScene]:");
        if (args == null) {
            Log.d(TAG, "[HTCAlbum]" + "[CollageSceneLocalPhotoFullscreen]" +
                    "[onEnterScene]bundle is null");
            enterFromCollage = false;
        } else {
            // Null arguments or a missing "enter_from_collage" key both mean false; the flag is
            // set before the inherited entry runs.
            enterFromCollage = args.getBoolean("enter_from_collage", false);
        }
        super.onEnterScene(args);
    }

    @Override
    public ISceneAnimation onCreateSceneAnimation() {
        Log.d(TAG, "[HTCAlbum]" + "[CollageSceneLocalPhotoFullscreen]" +
                "[onCreateSceneAnimation]enterFromCollage = " + enterFromCollage);
        // Entering from the collage uses the full-screen view's animation set on the main view, which must be a FullFilmView
        // for the cast; otherwise the inherited animation is used.
        return (enterFromCollage == true ? new animationSetFullscreenview(mMainView) :
                super.onCreateSceneAnimation());
    }
}
