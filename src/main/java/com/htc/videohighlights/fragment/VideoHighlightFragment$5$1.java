/*
 * SafeRunnable that reports state 1 to the fragment. Before that, it dismisses the loading and
 * main loading dialogs unless the fragment is leaving for export or share.
 */
package com.htc.videohighlights.fragment;

import com.htc.videohighlights.fragment.ui.dialog.LoadingProgress;
import com.htc.videohighlights.fragment.ui.dialog.MainLoading;
import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$5$1 extends SafeRunnable {
    final /* synthetic */ VideoHighlightFragment$5 parent;

    public void execute() {
        // The dialogs stay up when either leave flag is set, but the state change still happens.
        if (!this.parent.fragment.toLeaveForExport && !this.parent.fragment.toLeaveForShare) {
            LoadingProgress.dismiss();
            MainLoading.dismiss();
        }
        this.parent.fragment.onStateChanged(1);
    }

    VideoHighlightFragment$5$1(VideoHighlightFragment$5 this$1, b parm) {
        super(parm);
        parent = this$1;
    }
}
