/*
 * Posted to the UI thread when the TV display turns off. It re-enables the save menu by calling
 * disableSaveMenu(false) on the fragment held by the parent listener.
 */
package com.htc.videohighlights.fragment;

import android.util.Log;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$38$1 extends SafeRunnable {
    final /* synthetic */ VideoHighlightFragment$38 parent;

    public void execute() {
        Log.d("VideoHighlightFragment", "VH MLHD onTvOff, enable save");
        this.parent.fragment.disableSaveMenu(false);
    }

    VideoHighlightFragment$38$1(VideoHighlightFragment$38 this$1, b parm) {
        super(parm);
        parent = this$1;
    }
}
