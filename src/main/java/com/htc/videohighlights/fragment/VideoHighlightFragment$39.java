/*
 * SafeRunnable that applies a save-menu state captured at construction. It passes the boolean to
 * disableSaveMenu: true disables saving and false re-enables it.
 */
package com.htc.videohighlights.fragment;

import android.util.Log;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$39 extends SafeRunnable {
    final /* synthetic */ boolean val$finalDisableSave;
    final /* synthetic */ VideoHighlightFragment fragment;

    public void execute() {
        Log.d("VideoHighlightFragment", "VH MLHD isTvOn = true, disable save");
        this.fragment.disableSaveMenu(this.val$finalDisableSave);
    }


    VideoHighlightFragment$39(VideoHighlightFragment this$0, b parm, boolean z) {
        super(parm);
        fragment = this$0;
        val$finalDisableSave = z;
    }
}
