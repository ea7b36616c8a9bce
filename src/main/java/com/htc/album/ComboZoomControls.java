package com.htc.album;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ZoomControls;

/**
 * Zoom controls that never appear through show(), and whose zoom ring and speed setters do
 * nothing.
 */
public class ComboZoomControls extends ZoomControls {
    public ComboZoomControls(Context context) {
        this(context, null);
    }

    public ComboZoomControls(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }


    /* Dummy functions, use these properties to disable original zoom control. */

    @Override
    public boolean hasFocus() {
        // Always reports focus, whatever the real focus state.
        return true;
    }

    public void setIsZoomRingEnabled(boolean isEnabled) {
    }

    public void setOnZoomRingClickListener(View.OnClickListener l) {
    }

    @Override
    public void setZoomSpeed(long speed) {
    }

    private void fade(int visibility, float startAlpha, float endAlpha) {
    }

    //Cover ZoomControls's show function, so that the original zoom control won't show again.
    @Override
    public void show() {
    }
}
