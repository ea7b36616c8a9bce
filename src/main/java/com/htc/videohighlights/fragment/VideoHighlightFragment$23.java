/*
 * Runnable that hides mPlayIconMask with View.INVISIBLE (4), so the mask keeps its layout space.
 */
package com.htc.videohighlights.fragment;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$23 extends SafeRunnable
{
    final VideoHighlightFragment fragment;
    
    VideoHighlightFragment$23(final VideoHighlightFragment fragment, final b status) {
        super(status);
        this.fragment = fragment;
    }
    
    @Override
    public void execute() {
        this.fragment.mPlayIconMask.setVisibility(4);
    }
}
