/*
 * Runs on the fragment's handler to apply one playback position forwarded by onProgress. It stores
 * the position, then, only while the preview is playing, pushes it to the progress bar when
 * mCurrentOrientation is 1 or to the controller seek bar otherwise, and finally closes the main
 * loading dialog.
 */
package com.htc.videohighlights.fragment;

import com.htc.videohighlights.fragment.ui.dialog.MainLoading;
import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;

import java.util.logging.Level;

class VideoHighlightFragment$5$6 extends SafeRunnable {
    final VideoHighlightFragment$5 listener;
    final long timeWithOffsetMs;

    VideoHighlightFragment$5$6(VideoHighlightFragment$5 listener, b fragmentStatus, long timeWithOffsetMs) {
        super(fragmentStatus);
        this.listener = listener;
        this.timeWithOffsetMs = timeWithOffsetMs;
    }

    public void execute() {
        this.listener.fragment.mCurrentPlayheadPosMs = this.timeWithOffsetMs;
        // When nothing is playing, the position is still stored above but no widget moves, and the
        // reason is logged only if a view manager exists.
        if (this.listener.fragment.mHLViewManager == null || !this.listener.fragment.mHLViewManager.isPlaying()) {
            if (this.listener.fragment.mHLViewManager != null) {
                VideoHighlightFragment.LOG.log(Level.INFO, "Drop onProgress event due to " + this.listener.fragment.mHLViewManager.getPreviewState());
            }
        } else if (this.listener.fragment.mCurrentOrientation == 1) {
            if (this.listener.fragment.mProgressBar != null) {
                this.listener.fragment.mProgressBar.setProgress((int) this.listener.fragment.mCurrentPlayheadPosMs);
            }
        } else if (this.listener.fragment.mControllerHelper != null) {
            this.listener.fragment.mControllerHelper.updateSeekBar(902, (int) this.listener.fragment.mCurrentPlayheadPosMs);
        }
        if (MainLoading.isShowing()) {
            MainLoading.dismiss();
        }
    }
}
