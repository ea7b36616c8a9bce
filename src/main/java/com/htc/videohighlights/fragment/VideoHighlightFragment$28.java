/*
 * Runs the fragment's afterSaveShareMenuItemClick from SafeRunnable's execute hook, with the b
 * object going to the SafeRunnable constructor.
 */
package com.htc.videohighlights.fragment;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$28 extends SafeRunnable {
    final /* synthetic */ VideoHighlightFragment fragment;

    public void execute() {
        this.fragment.afterSaveShareMenuItemClick();
    }

    VideoHighlightFragment$28(VideoHighlightFragment this$0, b parm) {
        super(parm);
        fragment = this$0;
    }
}
