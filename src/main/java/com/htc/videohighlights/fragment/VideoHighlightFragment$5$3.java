/*
 * SafeRunnable that chooses the playback state on start, checking cases in order. A translated
 * picker page gives state 3. Ready content enables the view and gives state 2. A reserved resume
 * either reloads the project or plays the already loaded one. Anything else disables the view and
 * gives state 3.
 */
package com.htc.videohighlights.fragment;

import android.util.Log;

import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

import java.util.logging.Level;

class VideoHighlightFragment$5$3 extends SafeRunnable {
    final /* synthetic */ VideoHighlightFragment$5 parent;

    public void execute() {
        // This check comes first, so a scrolled page stops playback even when content is ready.
        if (this.parent.fragment.mContentPickerOnTouchManager.getTranslationY() != 0.0F) {
            Log.d("VideoHighlightFragment", "onStart, due to page has been translated, set mAutoStartPreview=false");
            this.parent.fragment.onStateChanged(3);
        } else if (this.parent.fragment.isContentReady()) {
            VideoHighlightFragment.LOG.log(Level.INFO, "onStart: cahnge to PLAYING_STATE");
            this.parent.fragment.enableHighlightView(true, true);
            this.parent.fragment.onStateChanged(2);
        } else if (this.parent.fragment.mReserveResumePlay) {
            // The reserve flag is cleared before acting, so a reserved resume is used at most
            // once.
            this.parent.fragment.mReserveResumePlay = false;
            VideoHighlightFragment.LOG.log(Level.INFO, "Reload project for restarting play");
            // Changed selections force a reload through the toggle calls, even if a project is
            // already loaded.
            if (this.parent.fragment.isUserSelectedUrisChanged()) {
                this.parent.fragment.togglePlayPauseState(true, true);
                this.parent.fragment.toggleReloadPlayStopState(true, true, false, true, false);
            } else if (this.parent.fragment.mHLViewManager.isProjectLoaded()) {
                VideoHighlightFragment.LOG.log(Level.INFO, "onStart: cahnge to PLAYING_STATE");
                this.parent.fragment.enableHighlightView(true, true);
                this.parent.fragment.onStateChanged(2);
            } else {
                this.parent.fragment.togglePlayPauseState(true, true);
                this.parent.fragment.toggleReloadPlayStopState(true, true, false, true, false);
            }
        } else {
            VideoHighlightFragment.LOG.log(Level.INFO, "onStart: cahnge to STOP_STATE");
            this.parent.fragment.enableHighlightView(false, false);
            this.parent.fragment.onStateChanged(3);
        }
    }

    VideoHighlightFragment$5$3(VideoHighlightFragment$5 this$1, b parm) {
        super(parm);
        parent = this$1;
    }
}
