/*
 * Has the same body as the previous runnable: it re-enables controller 603 on the fragment's
 * controller helper when run.
 */
package com.htc.videohighlights.fragment;

class VideoHighlightFragment$33 implements Runnable {
    final /* synthetic */ VideoHighlightFragment fragment;

    VideoHighlightFragment$33(VideoHighlightFragment this$0) {
        fragment = this$0;
    }

    public void run() {
        this.fragment.mControllerHelper.setControllerEnable(603, true);
    }
}
