package com.htc.media.face;

/**
 * Results and errors both arrive through this one callback method.
 */
public interface FaceColorShifterListener {
    /**
     * @param result
     *            the callback result object
     * @param error
     *            the error that occurred, if any
     */
    public void onCallback(Object result, Throwable error);
}
