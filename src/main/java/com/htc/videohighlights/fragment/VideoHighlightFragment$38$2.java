/*
 * Posted to the UI thread when the TV display turns on. It disables the save menu by calling
 * disableSaveMenu(true) on the fragment held by the parent listener.
 */
package com.htc.videohighlights.fragment;

import android.util.Log;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$38$2 extends SafeRunnable {
    final /* synthetic */ VideoHighlightFragment$38 parent;

    public void execute() {
        Log.d("VideoHighlightFragment", "VH MLHD onTvOn, disable save");
        this.parent.fragment.disableSaveMenu(true);
    }

    VideoHighlightFragment$38$2(VideoHighlightFragment$38 this$1, b parm) {
        super(parm);
        parent = this$1;
    }
}
