package com.htc.sunny2.view.animation;

/**
 * Plays the transition of one scene to another; its listener hears the transition's end.
 */
public class SAnimationController {

    /** Told when the scenes' transition has ended. */
    public interface AnimationListener {
        void onAnimationEnd();
    }
}
