/*
 * Runnable that hides the cover view with View.INVISIBLE (4), so the view keeps its layout space.
 */
package com.htc.videohighlights.fragment;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$20 extends SafeRunnable
{
    final VideoHighlightFragment fragment;
    
    VideoHighlightFragment$20(final VideoHighlightFragment fragment, final b status) {
        super(status);
        this.fragment = fragment;
    }
    
    @Override
    public void execute() {
        this.fragment.mCoverView.setVisibility(4);
    }
}
