/*
 * Runnable that applies an orientation change captured at construction. It recomputes the layout
 * sizes, reconfigures the UI for that orientation, and only then stores it in mCurrentOrientation.
 */
package com.htc.videohighlights.fragment;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$19 extends SafeRunnable
{
    final VideoHighlightFragment fragment;
    final int newOrientation;
    
    VideoHighlightFragment$19(final VideoHighlightFragment fragment, final b status, final int newOrientation) {
        super(status);
        this.fragment = fragment;
        this.newOrientation = newOrientation;
    }
    
    @Override
    public void execute() {
        this.fragment.fillLayoutSize(this.newOrientation);
        this.fragment.reconfigureUI(this.newOrientation);
        // Set last, so any read of mCurrentOrientation during the two calls above still sees the
        // previous orientation.
        this.fragment.mCurrentOrientation = this.newOrientation;
    }
}
