/*
 * SafeRunnable that disables the highlight view with enableHighlightView(false, true) and then
 * reports state 3. The view is disabled before the state change.
 */
package com.htc.videohighlights.fragment;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$5$4 extends SafeRunnable {
    final /* synthetic */ VideoHighlightFragment$5 parent;

    public void execute() {
        this.parent.fragment.enableHighlightView(false, true);
        this.parent.fragment.onStateChanged(3);
    }

    VideoHighlightFragment$5$4(VideoHighlightFragment$5 this$1, b parm) {
        super(parm);
        parent = this$1;
    }
}
