package com.htc.videohighlights.layout;

import android.graphics.PointF;
import android.view.View;

/**
 * Told by RelativeLayout when a swipe that began on a registered view ends outside it.
 */
public interface SwipeCrossViewListener {
    /** duration: seconds from the touch down to the touch up. */
    void onSwipeCrossView(View view, PointF start, PointF end, double duration);
}
