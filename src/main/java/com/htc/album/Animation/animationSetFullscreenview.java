package com.htc.album.Animation;

import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.fullfilmview.FullFilmView;

/** The animations of a full-screen scene, played on its full film view. */
public class animationSetFullscreenview implements ISceneAnimation {
    protected final FullFilmView mMainView;

    public animationSetFullscreenview(FullFilmView mainView) {
        mMainView = mainView;
    }
}
