/*
 * Receives controller events for the preview and turns them into fragment actions: play or pause,
 * seeking, volume, remix, theme listing and theme selection. Events are ignored while no content
 * is selected or content is still awaited, or while the loading progress dialog shows. Every path
 * of both onEvent methods returns false.
 */
package com.htc.videohighlights.fragment;

import android.os.Bundle;
import android.util.Log;

import com.htc.videohighlights.fragment.ui.dialog.LoadingProgress;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.zeroediting.ZeroTheme;
import com.htc.zeroediting.ui.ControllerListener;

class VideoHighlightFragment$8 extends ControllerListener {
    final VideoHighlightFragment fragment;
    /**
     * Holds the dragged seek target only while a seek-stop event is processed; it is -1 at all
     * other times.
     */
    private long lSeekPosition = -1;

    public boolean onEvent(int arg1, Bundle arg2) {
        if (this.fragment.isNoSelectContentOrWaitingContent() || LoadingProgress.isShowing()) {
            return false;
        }
        switch (arg1) {
            case 3001:
                // If the preview is playing, the event pauses it through the fragment; otherwise
                // it mimics a tap on the play button, and does nothing if that button is absent.
                if (this.fragment.mHLViewManager.isPlaying()) {
                    this.fragment.togglePlayPauseState(true, false);
                    break;
                } else if (this.fragment.mPlayPauseToggleBtn != null) {
                    this.fragment.mPlayPauseToggleBtn.performClick();
                    break;
                }
                break;
            case 3004:
                Log.d("VideoHighlightFragment", "EVENT_ID_SEEK_START   = ");
                this.fragment.mHLViewManager.seekStart();
                break;
            case 3005:
                Log.d("VideoHighlightFragment", "EVENT_ID_SEEK_DRAG");
                this.fragment.sendShowHideMessage(1);
                break;
            case 3006:
                // The seek target is capped at the span from music start to last beat; for
                // example, with music start 2000 and last beat 32000, a drop at 35000 seeks to
                // 30000.
                long maxSeekPosition = this.fragment.mLastBeatTimeMs - this.fragment.mMusicStartTimeMs;
                this.lSeekPosition = arg2.getInt("key_int");
                this.fragment.mCurrentPlayheadPosMs = this.lSeekPosition;
                Log.d("VideoHighlightFragment", "[beatseek] EVENT_ID_SEEK_STOP: position = " + this.lSeekPosition + " mLastBeatTimeMs = " + this.fragment.mLastBeatTimeMs);
                // Do not seek past the last beat
                if (this.lSeekPosition > maxSeekPosition) {
                    this.lSeekPosition = maxSeekPosition;
                }
                this.fragment.mHLViewManager.seekStop(this.lSeekPosition);
                this.fragment.mControllerHelper.setControllerEnable(603, false);
                this.lSeekPosition = -1;
                break;
            case 3012:
                this.fragment.sendShowHideMessage(2);
                int rotation = this.fragment.getActivity().getWindowManager().getDefaultDisplay().getRotation();
                this.fragment.mAudioHelper.popupBottomVolumePanel(0, rotation);
                break;
            case 3015:
                this.fragment.sendShowHideMessage(2);
                this.fragment.remixFunc();
                break;
            case 3016:
                if (!(this.fragment.mControllerHelper == null || this.fragment.mHLViewManager == null)) {
                    VideoHighlightFragment videoHighlightFragment = this.fragment;
                    HighlightViewManager highlightViewManager = this.fragment.mHLViewManager;
                    videoHighlightFragment.setCurrentThemeToControllerHelper(HighlightViewManager.getVideoProject());
                }
                break;
            case 3017:
                this.fragment.sendShowHideMessage(2);
                this.fragment.onStateChanged(4);
                break;
            case 3018:
                // The bundle index must lie within the supported theme array, which is read both
                // for the log and for the change.
                int selThemeIndex = arg2.getInt("key_int");
                Log.d("VideoHighlightFragment", "EVENT_ID_THEME_ITEM_SELECT, position=" + selThemeIndex + " = " + ZeroTheme.getSupportZeroTheme()[selThemeIndex]);
                this.fragment.mHLViewManager.changeTheme(ZeroTheme.getSupportZeroTheme()[selThemeIndex]);
                this.fragment.sendShowHideMessage(2);
                // The first argument is the negation of isNoSelectContent.
                this.fragment.setPlaybackMenuEnabled(this.fragment.isNoSelectContent() ^ true, this.fragment.isContentReady(), !this.fragment.mShareSavePressed);
                LoadingProgress.show(this.fragment.getActivity(), this.fragment);
                // Setting the flag makes the player listener's next onLoad start the preview when
                // content is ready and the fragment is resumed.
                this.fragment.mAutoStartPreview = true;
                break;
            case 3019:
                this.fragment.sendShowHideMessage(1);
                break;
        }
        return false;

    }

    VideoHighlightFragment$8(VideoHighlightFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * This object-carrying variant only logs the event.
     */
    public boolean onEvent(int arg1, Object arg2) {
        Log.d("VideoHighlightFragment", "onEvent()2: " + arg1 + ", " + arg2);
        return false;
    }
}
