/*
 * Runnable that ends the select-content mask fade-out. It clears mContentMaskInFadeOutAnimation
 * and then removes the mask from layout with View.GONE (8).
 */
package com.htc.videohighlights.fragment;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$26 extends SafeRunnable
{
    final VideoHighlightFragment fragment;
    
    VideoHighlightFragment$26(final VideoHighlightFragment fragment, final b status) {
        super(status);
        this.fragment = fragment;
    }
    
    @Override
    public void execute() {
        this.fragment.mContentMaskInFadeOutAnimation = false;
        this.fragment.mSelectContentMask.setVisibility(8);
    }
}
