/*
 * SafeRunnable that sets the fragment's isPlayToEnd flag and then disables the highlight view.
 * Unlike the neighbouring runnables, it reports no state change.
 */
package com.htc.videohighlights.fragment;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$5$5 extends SafeRunnable {
    final /* synthetic */ VideoHighlightFragment$5 parent;

    public void execute() {
        this.parent.fragment.isPlayToEnd = true;
        this.parent.fragment.enableHighlightView(false, true);
    }

    VideoHighlightFragment$5$5(VideoHighlightFragment$5 this$1, b parm) {
        super(parm);
        parent = this$1;
    }
}
