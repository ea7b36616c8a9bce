/*
 * Layout that moves every touch vertically onto a seek bar child. On the first touch that finds
 * the child tagged "cmd_bar_seekbar", it caches that child's top and height. It then shifts each
 * event's y to the middle of the bar and dispatches the event normally.
 */
package com.htc.videohighlights.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class VHSeekBarContainer extends RelativeLayout {
    private static final String TAG = "VHSeekBarContainer";

    public VHSeekBarContainer(Context context) {
        super(context);
    }

    public VHSeekBarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VHSeekBarContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Filled once, on the first touch that finds the tag. Later layout changes to the bar's top or
     * height are not picked up.
     */
    View mSeekbar = null;
    int mSeekTop = 0;
    int mSeekHeight = 0;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int eventY = (int) event.getY();
        if (mSeekbar == null) {
            final View view = findViewWithTag("cmd_bar_seekbar");
            if (view != null) {
                mSeekbar = view;
                mSeekTop = mSeekbar.getTop();
                mSeekHeight = mSeekbar.getHeight();
            }
        }

        // Move the touch vertically onto the middle of the seekbar so touches
        // anywhere in the container drive it
        if (mSeekTop > 0 && mSeekHeight > 0) {
            // The shift applies only when both cached values are positive, so a bar at top 0 or
            // one not yet found leaves events unchanged.
            int top = 0;
            // For example, top 100, height 40 and a touch at y 30 give a delta of 70 + 20 = 90,
            // which moves the touch to y 120, the bar's middle.
            int delta = (mSeekTop - eventY) + (mSeekHeight / 2) + top;
            event.offsetLocation(0, delta);
        }
        super.dispatchTouchEvent(event);
        // Reports every event as handled, whatever the children returned.
        return true;
    }
}
