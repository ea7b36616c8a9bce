package com.htc.sunny2.view;

/**
 * Work a surface view's owner runs in the background once the view is set up (e.g. the film's
 * preparator starting its decoding); the container hands one to the full-screen scenes.
 */
public interface SSurfaceViewInitBackgroundCallback extends Runnable {
}
