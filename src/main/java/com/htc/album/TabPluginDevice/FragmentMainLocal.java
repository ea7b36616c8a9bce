package com.htc.album.TabPluginDevice;

import android.os.Bundle;

import com.htc.album.modules.util.MediaCacheManager;
import com.htc.opensense2.album.util.GalleryMedia;

/**
 * A local tab of the main screen (albums, timeline): shows the tier-one scene its argument
 * "goto_scene" names, the folders by default. It holds the thumbnail cache its scenes share
 * (made on first use, released with the tab).
 */
public class FragmentMainLocal extends FragmentMainLocalBase implements MediaCacheManager.IMediaCacheManagerHost {
    private MediaCacheManager<GalleryMedia> mMediaCacheManager = null;

    @Override
    protected String onJumpToScene() {
        Bundle args = getArguments();
        String scene = args == null ? null : args.getString("goto_scene");
        return scene != null ? scene : "SceneLocalFolder2D";
    }

    @Override
    public MediaCacheManager<GalleryMedia> getMediaCacheManager() {
        if (mMediaCacheManager == null && getActivity() != null) {
            mMediaCacheManager = new MediaCacheManager<GalleryMedia>(getActivity(), null, null);
        }
        return mMediaCacheManager;
    }

    @Override
    public void onDestroy() {
        if (mMediaCacheManager != null) {
            mMediaCacheManager.release();
            mMediaCacheManager = null;
        }
        super.onDestroy();
    }
}
