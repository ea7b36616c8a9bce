/*
 * Touch listener for a fragment view. onTouch ignores both its view and its event, and its return
 * value is its only effect.
 */
package com.htc.videohighlights.fragment;

import android.view.MotionEvent;
import android.view.View;

class VideoHighlightFragment$11 implements View.OnTouchListener
{
    final VideoHighlightFragment fragment;
    
    VideoHighlightFragment$11(final VideoHighlightFragment fragment) {
        this.fragment = fragment;
    }
    
    // Consumes every touch event
    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        return true;
    }
}
