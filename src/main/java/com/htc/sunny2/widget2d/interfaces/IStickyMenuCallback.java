package com.htc.sunny2.widget2d.interfaces;

import android.view.animation.Animation;

/**
 * The sticky menu a host fragment shows above a timeline (its level buttons): the scenes below it
 * scroll clear of it and tell it which level is in focus.
 */
public interface IStickyMenuCallback {
    int getVisibility();

    int getMenuHeight();

    /** The timeline level (a scene's group level) whose button is in focus. */
    void setFocusMenu(int groupLevel);

    /** Turns a feature of the sticky UI on or off, animated; listener hears the animation. */
    void setStickyUiFeature(int feature, boolean enable, Animation.AnimationListener listener);
}
