package com.htc.sunny2;

import android.os.SystemClock;
import android.view.View;

/**
 * Draws one view's frames: a scene may hold the drawing back for a while (e.g. during a
 * layout change) and resume it.
 */
public class RenderThread {
    private final View mView;
    private long mDisableUntilMillis = 0;

    public RenderThread(View view) {
        mView = view;
    }

    /** Ready once the view is attached to a window. */
    public boolean isRenderThreadReady() {
        return mView.isAttachedToWindow();
    }

    public void requestForceDisableRenderingBeforeTimeMillis(long millis) {
        mDisableUntilMillis = SystemClock.uptimeMillis() + millis;
    }

    public void cancelForceDisableRenderingBeforeTimeMillis() {
        mDisableUntilMillis = 0;
    }

    public boolean isRenderingDisabled() {
        return SystemClock.uptimeMillis() < mDisableUntilMillis;
    }

    /** Draws the next frame (at the end of a forced pause at the latest). */
    public void resumeThread() {
        long wait = mDisableUntilMillis - SystemClock.uptimeMillis();
        if (wait > 0) mView.postInvalidateDelayed(wait);
        else mView.postInvalidate();
    }
}
