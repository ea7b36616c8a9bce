/*
 * Runnable that re-enables controller 603 on the fragment's controller helper when it runs.
 */
package com.htc.videohighlights.fragment;

class VideoHighlightFragment$32 implements Runnable {
    final /* synthetic */ VideoHighlightFragment fragment;

    VideoHighlightFragment$32(VideoHighlightFragment this$0) {
        fragment = this$0;
    }

    public void run() {
        this.fragment.mControllerHelper.setControllerEnable(603, true);
    }
}
