/*
 * Runnable that calls afterSaveShareMenuItemClick on the fragment, the same call the export
 * listener's posted runnables make.
 */
package com.htc.videohighlights.fragment;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$27 extends SafeRunnable
{
    final VideoHighlightFragment fragment;
    
    VideoHighlightFragment$27(final VideoHighlightFragment fragment, final b status) {
        super(status);
        this.fragment = fragment;
    }
    
    @Override
    public void execute() {
        this.fragment.afterSaveShareMenuItemClick();
    }
}
