/*
 * Click listener that plays, reloads or resumes the highlight preview, depending on
 * mHLViewManager's state, and logs which path it took. It acts only while
 * isEnableTouchOnVideoView() is false. Playback is skipped while no content is chosen or the
 * loading dialog is showing.
 */
package com.htc.videohighlights.fragment;

import android.view.View;

import com.htc.videohighlights.fragment.ui.dialog.LoadingProgress;

import java.util.logging.Level;

class VideoHighlightFragment$14 implements View.OnClickListener
{
    final VideoHighlightFragment fragment;
    
    VideoHighlightFragment$14(final VideoHighlightFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(final View view) {
        if (!this.fragment.isEnableTouchOnVideoView()) {
            if (!this.fragment.isNoSelectContentOrWaitingContent() && !LoadingProgress.isShowing()) {
                if (this.fragment.mHLViewManager.isStopped()) {
                    // A reload is requested when the user's selected URIs changed or no project is
                    // loaded. For example, when stopped with an unchanged selection and a loaded
                    // project, the second flag is false, so the call only plays.
                    this.fragment.toggleReloadPlayStopState(true, this.fragment.isUserSelectedUrisChanged() || !this.fragment.mHLViewManager.isProjectLoaded(), false, true, false);
                    VideoHighlightFragment.LOG.log(Level.INFO, "OnClick: start play or reload");
                }
                else if (this.fragment.mHLViewManager.isPreparing()) {
                    VideoHighlightFragment.LOG.log(Level.INFO, "OnClick: Can not resume play, isPreparing: true");
                    // Resume cannot start while the player prepares, so the request is parked in
                    // mReserveResumePlay instead of being dropped.
                    this.fragment.mReserveResumePlay = true;
                }
                else {
                    VideoHighlightFragment.LOG.log(Level.INFO, "OnClick: resume play, isPreparing: false");
                    this.fragment.togglePlayPauseState(true, true);
                }
            }
            else {
                VideoHighlightFragment.LOG.log(Level.INFO, "mHLViewManager was in loading status");
            }
            // This runs even when playback was skipped, as long as the touch check above passed.
            if (this.fragment.mContentPickerOnTouchManager != null) {
                this.fragment.mContentPickerOnTouchManager.autoAdjustment(true);
            }
        }
    }
}
