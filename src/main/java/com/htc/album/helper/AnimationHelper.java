package com.htc.album.helper;

import android.animation.LayoutTransition;
import android.content.Context;
import android.view.ViewGroup;

/**
 * Layout animations of the gallery's views.
 */
public class AnimationHelper {

    /** Children added to the group fade in, and the others move aside, by themselves. */
    public static void enableAutomaticAppearingAnimation(Context context, ViewGroup parent) {
        if (parent == null) return;
        LayoutTransition transition = new LayoutTransition();
        transition.enableTransitionType(LayoutTransition.APPEARING);
        transition.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        parent.setLayoutTransition(transition);
    }
}
