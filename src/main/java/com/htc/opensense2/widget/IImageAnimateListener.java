package com.htc.opensense2.widget;

/** Hears the animations of a full-screen image (pan, zoom, fling) through ImageAnimateDispatcher. */
public interface IImageAnimateListener {
    /** An animation began. */
    void onAnimateBegin();

    /** The animation ended on the image it began on. */
    void onAnimateEnd();

    /** The animation ended on another image than the one it began on. */
    void onAnimateEndSwitched();
}
