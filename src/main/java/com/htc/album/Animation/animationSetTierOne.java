package com.htc.album.Animation;

import android.view.ViewGroup;

import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;

/**
 * The animations of a tier-one scene (a timeline level): played on the scene's main view when the
 * scene enters or leaves.
 */
public class animationSetTierOne implements ISceneAnimation {
    protected final ViewGroup mMainView;

    public animationSetTierOne(ViewGroup mainView) {
        mMainView = mainView;
    }
}
