/*
 * Runnable that removes mSelectContentMask from layout with View.GONE (8), without touching the
 * fade-out flag.
 */
package com.htc.videohighlights.fragment;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$24 extends SafeRunnable
{
    final VideoHighlightFragment fragment;
    
    VideoHighlightFragment$24(final VideoHighlightFragment fragment, final b status) {
        super(status);
        this.fragment = fragment;
    }
    
    @Override
    public void execute() {
        this.fragment.mSelectContentMask.setVisibility(8);
    }
}
