/*
 * Runnable posted one second after a replay tap that re-enables the broadcast buttons by setting
 * the fragment's mBraodcastBtnsClickable to true through the parent listener.
 */
package com.htc.videohighlights.fragment;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$17$1 extends SafeRunnable
{
    final VideoHighlightFragment$17 parent;
    
    VideoHighlightFragment$17$1(final VideoHighlightFragment$17 parent, final b status) {
        super(status);
        this.parent = parent;
    }
    
    @Override
    public void execute() {
        this.parent.fragment.mBraodcastBtnsClickable = true;
    }
}
