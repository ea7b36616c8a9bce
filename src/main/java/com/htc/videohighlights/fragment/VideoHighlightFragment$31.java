/*
 * SafeRunnable that applies a playback action string, captured at construction, to the fragment's
 * controls. execute compares the action against four known strings. For each match it sets the
 * play button icon, may re-enable controller 603, and reports a numeric state to onStateChanged.
 */
package com.htc.videohighlights.fragment;

import android.util.Log;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

class VideoHighlightFragment$31 extends SafeRunnable {
    final /* synthetic */ String val$action;
    final /* synthetic */ VideoHighlightFragment fragment;

    public void execute() {
        // A null action does nothing. An action that matches none of the strings is only logged.
        if (this.val$action != null) {
            if ("resume_play".equals(this.val$action)) {
                this.fragment.mControllerHelper.setPlayButtonIcon(true);
                this.fragment.onStateChanged(2);
            } else if ("pause_play".equals(this.val$action)) {
                this.fragment.mControllerHelper.setPlayButtonIcon(false);
                // Pausing clears window flag 128, FLAG_KEEP_SCREEN_ON in
                // WindowManager.LayoutParams, so the screen may turn off while paused.
                if (this.fragment.getActivity().getWindow() != null) {
                    this.fragment.getActivity().getWindow().clearFlags(128);
                }
                this.fragment.onStateChanged(4);
            } else if ("start_play".equals(this.val$action)) {
                this.fragment.mControllerHelper.setPlayButtonIcon(true);
                // Start and stop both re-enable controller 603. Resume and pause leave it as it
                // is.
                this.fragment.mControllerHelper.setControllerEnable(603, true);
                this.fragment.onStateChanged(2);
            } else if ("stop_play".equals(this.val$action)) {
                this.fragment.mControllerHelper.setPlayButtonIcon(false);
                this.fragment.mControllerHelper.setControllerEnable(603, true);
                // Stop also resets seek bar 902 to position 0 before reporting state 3.
                this.fragment.mControllerHelper.updateSeekBar(902, 0);
                this.fragment.onStateChanged(3);
            } else {
                Log.d("VideoHighlightFragment", "  error case ..." + this.val$action);
            }
        }
    }


    VideoHighlightFragment$31(VideoHighlightFragment this$0, b parm, String str) {
        super(parm);
        fragment = this$0;
        val$action = str;
    }
}
