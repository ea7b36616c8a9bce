/*
 * Runnable that handles an error message captured together with a flag. It may refresh the
 * pickers, then either shows the message as a long toast or only logs it. It then disables the
 * highlight view and moves the fragment to state 5.
 */
package com.htc.videohighlights.fragment;

import android.widget.Toast;

import java.util.logging.Level;

class VideoHighlightFragment$5$2 implements Runnable {
    final /* synthetic */ boolean val$flagShowPickerContent;
    final /* synthetic */ String val$message;
    final /* synthetic */ VideoHighlightFragment$5 parent;

    VideoHighlightFragment$5$2(VideoHighlightFragment$5 this$1, boolean z, String str) {
        parent = this$1;
        val$flagShowPickerContent = z;
        val$message = str;
    }

    public void run() {
        if (this.val$flagShowPickerContent) {
            this.parent.fragment.updatePickers();
        }
        // Once the fragment has no activity, nothing runs beyond the optional picker refresh.
        if (this.parent.fragment.getActivity() != null) {
            // A toast needs a view manager that allows error handling, a resumed fragment, and no
            // pending wait for content. Otherwise the message is only logged.
            if (this.parent.fragment.mHLViewManager == null || !this.parent.fragment.mHLViewManager.isAllowToHandleError() || !this.parent.fragment.mIsResumed || this.parent.fragment.isCEWaitingContent()) {
                VideoHighlightFragment.LOG.log(Level.WARNING, " Internal warning : " + this.val$message);
            } else {
                VideoHighlightFragment.LOG.log(Level.WARNING, " Show warning toast: " + this.val$message);
                Toast.makeText(this.parent.fragment.getActivity(), this.val$message, 1).show();
                // Clearing the allow flag after one toast keeps later errors log-only until the
                // flag is set to true again.
                this.parent.fragment.mHLViewManager.setAllowToHandleError(false);
            }
            this.parent.fragment.enableHighlightView(false, true);
            this.parent.fragment.onStateChanged(5);
            // While waiting for content, the pickers are refreshed again and reload/play/stop is
            // toggled with noContent-style third argument true.
            if (this.parent.fragment.isCEWaitingContent()) {
                this.parent.fragment.updatePickers();
                this.parent.fragment.toggleReloadPlayStopState(false, false, true, false, false);
            }
        }
    }
}
