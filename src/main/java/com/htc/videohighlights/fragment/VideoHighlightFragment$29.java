/*
 * Has the same body as the previous runnable: a SafeRunnable whose execute only calls
 * afterSaveShareMenuItemClick on the captured fragment.
 */
package com.htc.videohighlights.fragment;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$29 extends SafeRunnable {
    final /* synthetic */ VideoHighlightFragment fragment;

    public void execute() {
        this.fragment.afterSaveShareMenuItemClick();
    }


    VideoHighlightFragment$29(VideoHighlightFragment this$0, b parm) {
        super(parm);
        fragment = this$0;
    }
}
