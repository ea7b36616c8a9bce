/*
 * Runnable posted by the export listener's busy() when share/save was pressed. It also ends the
 * flow through afterSaveShareMenuItemClick on the fragment.
 */
package com.htc.videohighlights.fragment;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$2$2 extends SafeRunnable
{
    final VideoHighlightFragment$2 parent;
    
    VideoHighlightFragment$2$2(final VideoHighlightFragment$2 parent, final b status) {
        super(status);
        this.parent = parent;
    }
    
    @Override
    public void execute() {
        this.parent.fragment.afterSaveShareMenuItemClick();
    }
}
