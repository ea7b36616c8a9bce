/*
 * Runnable that hides mPlayIconMask with View.GONE (8), freeing its layout space, unlike the
 * INVISIBLE variant.
 */
package com.htc.videohighlights.fragment;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$25 extends SafeRunnable
{
    final VideoHighlightFragment fragment;
    
    VideoHighlightFragment$25(final VideoHighlightFragment fragment, final b status) {
        super(status);
        this.fragment = fragment;
    }
    
    @Override
    public void execute() {
        this.fragment.mPlayIconMask.setVisibility(8);
    }
}
