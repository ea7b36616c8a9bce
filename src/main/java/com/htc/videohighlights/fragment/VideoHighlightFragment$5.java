/*
 * Listens to the preview player and relays its events to the owning fragment, mostly by posting
 * small runnables to the fragment's handler or UI thread so widget work happens there. onLoad
 * prepares the pickers, cover and seek range and then either starts or parks the preview; onStart
 * ends the performance timing and records usage counters. onMusicTime sets the music offset that
 * onProgress subtracts before filtering positions, and that the seek handler uses as its bound.
 * State is shared through the fragment's fields and HighlightViewManager's static getters.
 */
package com.htc.videohighlights.fragment;

import android.os.Bundle;
import android.util.Log;

import com.htc.videohighlight.report.ulog.BIdata;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.videohighlights.resources.R;
import com.htc.zeroediting.ZeroEditingPreviewPlayerListenerV2;
import com.htc.zeroediting.ZeroPerformance;
import com.htc.zeroediting.detector.AudioUtil;
import com.htc.zeroediting.service.VideoEditorProject;

import java.util.logging.Level;

class VideoHighlightFragment$5 implements ZeroEditingPreviewPlayerListenerV2 {
    final VideoHighlightFragment fragment;

    VideoHighlightFragment$5(VideoHighlightFragment fragment) {
        this.fragment = fragment;
    }

    public void onSetAspectRatio(int aspectRatio) {
    }

    public void onLoad() {
        Log.d("VideoHighlightFragment", "onLoad");
        ZeroPerformance.getGlobal().addTimeStamp("ApiService.previewPlayer.prepare.start");
        VideoEditorProject project = HighlightViewManager.getVideoProject();
        if (this.fragment.mIsResumed) {
            this.fragment.onStateChanged(101);
        }
        this.fragment.mHandler.post(new VideoHighlightFragment$5$1(this, this.fragment.mFragmentStatusImpl));
        Log.d("VideoHighlightFragment", "mAutoStartPreview = " + this.fragment.mAutoStartPreview);
        if (project != null) {
            // A nonzero translation of the content picker in portrait cancels auto start, so the
            // ready branch below parks the preview instead.
            if (this.fragment.isPortrait && this.fragment.mContentPickerOnTouchManager != null && this.fragment.mContentPickerOnTouchManager.getTranslationY() != 0.0f) {
                Log.d("VideoHighlightFragment", "onLoad, due to page has been translated, set mAutoStartPreview=false");
                this.fragment.mAutoStartPreview = false;
            }
            this.fragment.updatePickers();
            this.fragment.checkPrjAndUpdateCover(this.fragment.music_args);
            if (this.fragment.isContentReady()) {
                if (this.fragment.mAutoStartPreview && this.fragment.mIsResumed) {
                    this.fragment.mHLViewManager.startPreviewThread();
                } else {
                    this.fragment.onStateChanged(3);
                    this.fragment.setPlaybackMenuEnabled(true, true, !this.fragment.mShareSavePressed);
                }
                // Clearing the flag in both ready branches means one request starts the preview at
                // most once; the flag stays set when content is not ready.
                this.fragment.mAutoStartPreview = false;
            } else {
                this.fragment.toggleReloadPlayStopState(false, false, this.fragment.isNoSelectContentOrWaitingContent(), false, false);
            }
            // A newly loaded project restarts at zero: the progress bar and seek bar 901 take the
            // project duration as their range, and 902 takes the position.
            this.fragment.mCurrentPlayheadPosMs = 0;
            if (this.fragment.mProgressBar != null) {
                this.fragment.mProgressBar.setMax((int) project.getProjectDuration());
                this.fragment.mProgressBar.setProgress(0);
            }
            this.fragment.mControllerHelper.updateSeekBar(901, (int) project.getProjectDuration());
            this.fragment.mControllerHelper.updateSeekBar(902, 0);
        } else {
            Log.d("VideoHighlightFragment", "onLoad but project still null");
        }
        Log.d("VideoHighlightFragment", "ExportZero, onLoad toLeaveForExport = " + this.fragment.toLeaveForExport);
        Log.d("VideoHighlightFragment", "ExportZero, onLoad toLeaveForShare = " + this.fragment.toLeaveForShare);
        if (this.fragment.toLeaveForExport) {
            this.fragment.readyToExport();
        }
    }

    /**
     * Maps the player error code to a message and decides whether the screen must close; only
     * codes 4, 610, 611 and 620 set needFinish. For example, 611 gives the missing-source message
     * and closes, 631 gives the hardware-resource message and stays, and any unlisted code falls
     * back to the general failure text. The posted runnable shows the dialog.
     */
    public void onError(int error) {
        Log.d("VideoHighlightFragment", "onError = " + error);
        boolean needFinish = false;
        String dialogMessage = null;
        switch (error) {
            case 4:
                dialogMessage = this.fragment.mPackageContext.getString(R.string.general_failure);
                needFinish = true;
                break;
            case 11:
                dialogMessage = this.fragment.mPackageContext.getString(R.string.general_failure);
                break;
            case 12:
                dialogMessage = this.fragment.mPackageContext.getString(R.string.general_failure);
                break;
            case 13:
                dialogMessage = this.fragment.mPackageContext.getString(R.string.no_content_available);
                break;
            case 600:
                dialogMessage = this.fragment.mPackageContext.getString(R.string.general_failure);
                break;
            case 610:
            case 611:
                dialogMessage = this.fragment.mPackageContext.getString(R.string.source_media_is_missing);
                needFinish = true;
                break;
            case 620:
                dialogMessage = this.fragment.mPackageContext.getString(R.string.bad_media);
                needFinish = true;
                break;
            case 631:
                dialogMessage = this.fragment.mPackageContext.getString(R.string.play_failure_hwresource);
                break;
            default:
                dialogMessage = this.fragment.mPackageContext.getString(R.string.general_failure);
                break;
        }
        this.fragment.mHandler.post(new VideoHighlightFragment$5$2(this, needFinish, dialogMessage));
    }

    /**
     * Marks the end of the prepare timing begun in onLoad, prints it and resets the global timer
     * so the next load measures afresh.
     */
    public void onStart() {
        Log.d("VideoHighlightFragment", "onStart");
        ZeroPerformance.getGlobal().addTimeStamp("ApiService.previewPlayer.prepare.end");
        ZeroPerformance.getGlobal().printTime();
        ZeroPerformance.resetGlobal();
        if (this.fragment.mIsResumed) {
            this.fragment.getActivity().runOnUiThread(new VideoHighlightFragment$5$3(this, this.fragment.mFragmentStatusImpl));
            // Any exception while reading the cover path, such as a null project, is logged and
            // swallowed so the callback still reaches count_BIdata.
            try {
                this.fragment.trigerUpdateCover(HighlightViewManager.getVideoProject().getCoverPath());
            } catch (Exception e) {
                Log.e("VideoHighlightFragment", "ZeroEditingPreviewPlayerListenerV2 CRITICAL error");
                e.printStackTrace();
            }
        } else {
            // A fragment paused during loading gets a different runnable, and usage counters are
            // still recorded below.
            VideoHighlightFragment.LOG.log(Level.INFO, "StopPreview in OnStart due to onPause");
            this.fragment.getActivity().runOnUiThread(new VideoHighlightFragment$5$4(this, this.fragment.mFragmentStatusImpl));
        }
        count_BIdata();
    }

    /**
     * Updates the static usage counters once per preview start: total always grows and the theme
     * is overwritten, while the chronological, music, source-audio and trim counts grow only when
     * their condition holds.
     */
    private void count_BIdata() {
        if (HighlightViewManager.getSelectMusic() != null) {
            AudioUtil.checkAudioProperty(this.fragment.getActivity(), this.fragment.mPackageContext, HighlightViewManager.getSelectMusic());
            Log.d("VideoHighlightFragment", "BIdata debug musicDurationMs " + Math.floor((double) (AudioUtil.getMusicDuration() / 1000)));
        }
        if (HighlightViewManager.getIsChronological()) {
            BIdata.chronological++;
            Log.d("VideoHighlightFragment", "BIdata chronological " + BIdata.chronological);
        }
        if (HighlightViewManager.getSelectMusic() != null) {
            BIdata.select_music++;
            Log.d("VideoHighlightFragment", "BIdata select_music " + BIdata.select_music);
        }
        // A trim is counted only when music is selected, the selection starts after 0 or ends
        // outside 28000 to 42000, and the end differs from the floored value computed from the
        // music duration. For example, start 0 with end 30000 never counts, while start 0 with end
        // 45000 counts unless it equals that value.
        if (((HighlightViewManager.getUserSelectedStartTimeMs() != 0 || HighlightViewManager.getUserSelectedEndTimeMs() > 42000 || HighlightViewManager.getUserSelectedEndTimeMs() < 28000) && HighlightViewManager.getSelectMusic() != null) && ((double) HighlightViewManager.getUserSelectedEndTimeMs()) != Math.floor((double) (AudioUtil.getMusicDuration() / 1000))) {
            BIdata.trim++;
            Log.d("VideoHighlightFragment", "BIdata trim " + BIdata.trim);
        }
        if (HighlightViewManager.getIsSourceIncluded()) {
            BIdata.video_audio++;
            Log.d("VideoHighlightFragment", "BIdata video audio " + BIdata.video_audio);
        }
        BIdata.BI_Theme = HighlightViewManager.getZeroTheme();
        Log.d("VideoHighlightFragment", "BIdata theme " + BIdata.BI_Theme);
        BIdata.total++;
        Log.d("VideoHighlightFragment", "BIdata total " + BIdata.total);
    }

    public void onStop() {
        Log.d("VideoHighlightFragment", "onStop");
        this.fragment.mHandler.post(new VideoHighlightFragment$5$5(this, this.fragment.mFragmentStatusImpl));
    }

    public void onDurationFinished() {
    }

    /**
     * Delegates every callback to the fragment and reports 0 regardless of the outcome.
     */
    public int onCallback(int arg1, Bundle arg2) {
        this.fragment.processCallback(arg1, arg2);
        return 0;
    }

    public void onProgress(long timestampMillis) {
        // For example, with music starting at 5000, a timestamp of 12000 becomes 7000; against a
        // stored playhead of 7500 the 500 ms step back is dropped, but against 9000 the 2000 ms
        // jump is forwarded.
        long timeWithOffsetMs = timestampMillis - this.fragment.mMusicStartTimeMs;
        // Forward the position only when it moves ahead or jumps by more than a second
        if (timeWithOffsetMs > this.fragment.mCurrentPlayheadPosMs || (timeWithOffsetMs > 0 && Math.abs(timeWithOffsetMs - this.fragment.mCurrentPlayheadPosMs) > 1000)) {
            this.fragment.mHandler.post(new VideoHighlightFragment$5$6(this, this.fragment.mFragmentStatusImpl, timeWithOffsetMs));
            return;
        }
        VideoHighlightFragment.LOG.log(Level.INFO, "Drop onProgress event timeWithOffsetMs = " + timeWithOffsetMs + ", mCurrentPlayheadPosMs = " + this.fragment.mCurrentPlayheadPosMs);
    }

    /**
     * Both values start at the music start, so until mLastBeatTimeMs changes, the seek bound
     * computed in the controller listener is 0.
     */
    public void onMusicTime(long musicStartMs, long musicEndMs) {
        Log.d("VideoHighlightFragment", "[kyletrim] onMusicTime: musicStartMs = " + musicStartMs + " musicEndMs = " + musicEndMs);
        this.fragment.mMusicStartTimeMs = musicStartMs;
        this.fragment.mLastBeatTimeMs = musicStartMs;
    }
}
