/*
 * Runnable that restores mBraodcastBtnsClickable to true on the fragment, one second after a remix
 * tap, through the parent listener.
 */
package com.htc.videohighlights.fragment;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$18$1 extends SafeRunnable
{
    final VideoHighlightFragment$18 parent;
    
    VideoHighlightFragment$18$1(final VideoHighlightFragment$18 parent, final b status) {
        super(status);
        this.parent = parent;
    }
    
    @Override
    public void execute() {
        this.parent.fragment.mBraodcastBtnsClickable = true;
    }
}
