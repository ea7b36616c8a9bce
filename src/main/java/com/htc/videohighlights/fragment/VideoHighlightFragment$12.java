/*
 * Focus listener that shows mFocusView at full opacity on gaining focus and makes it transparent
 * (alpha 0) on losing it. In both cases it then resets the last focused content item index to
 * INITIAL_VALUE.
 */
package com.htc.videohighlights.fragment;

import android.util.Log;
import android.view.View;

class VideoHighlightFragment$12 implements View.OnFocusChangeListener
{
    final VideoHighlightFragment fragment;
    
    VideoHighlightFragment$12(final VideoHighlightFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onFocusChange(final View view, final boolean b) {
        if (b) {
            this.fragment.mFocusView.setAlpha(1.0f);
        }
        else {
            this.fragment.mFocusView.setAlpha(0.0f);
        }
        this.fragment.setLastFocusContentItemIndex(this.fragment.INITIAL_VALUE);
        // The touch manager can be null, and then auto-adjustment is skipped and only the alpha
        // and index change.
        if (this.fragment.mContentPickerOnTouchManager != null) {
            Log.d("VideoHighlightFragment", "D-PAD , mContentTab onFocusChange=true, autoAdjustment");
            this.fragment.mContentPickerOnTouchManager.autoAdjustment(true);
        }
    }
}
