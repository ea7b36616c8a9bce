/*
 * Does the same save/share follow-up as the previous runnables, but first makes the play icon mask
 * visible (0 is View.VISIBLE) when the mask exists.
 */
package com.htc.videohighlights.fragment;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$30 extends SafeRunnable {
    final /* synthetic */ VideoHighlightFragment fragment;

    public void execute() {
        if (this.fragment.mPlayIconMask != null) {
            this.fragment.mPlayIconMask.setVisibility(0);
        }
        this.fragment.afterSaveShareMenuItemClick();
    }

    VideoHighlightFragment$30(VideoHighlightFragment this$0, b parm) {
        super(parm);
        fragment = this$0;
    }
}
