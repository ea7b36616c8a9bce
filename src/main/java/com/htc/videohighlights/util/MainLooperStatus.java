package com.htc.videohighlights.util;

/**
 * Tells a SafeRunnable whether the owner that posted it to the main looper is still alive.
 */
public interface MainLooperStatus {
    boolean isValid();
}
