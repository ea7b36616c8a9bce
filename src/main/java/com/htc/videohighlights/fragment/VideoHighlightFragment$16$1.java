/*
 * Delayed runnable that sets mBraodcastBtnsClickable back to true on the outer fragment, reached
 * through the parent listener, so broadcast taps are accepted again.
 */
package com.htc.videohighlights.fragment;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$16$1 extends SafeRunnable
{
    final VideoHighlightFragment$16 parent;
    
    VideoHighlightFragment$16$1(final VideoHighlightFragment$16 parent, final b status) {
        super(status);
        this.parent = parent;
    }
    
    @Override
    public void execute() {
        this.parent.fragment.mBraodcastBtnsClickable = true;
    }
}
