/*
 * Click listener for the broadcast replay button. Under the shared clickable flag, it restarts
 * playback from a stopped state, and the flag is restored by a runnable posted to mHandler with a
 * 1000 ms delay.
 */
package com.htc.videohighlights.fragment;

import android.util.Log;
import android.view.View;

class VideoHighlightFragment$17 implements View.OnClickListener
{
    final VideoHighlightFragment fragment;
    
    VideoHighlightFragment$17(final VideoHighlightFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(final View view) {
        if (!this.fragment.isEnableTouchOnVideoView() && this.fragment.mBraodcastBtnsClickable) {
            Log.d("VideoHighlightFragment", "onClick mBraodcastReplayBtn ");
            this.fragment.mBraodcastBtnsClickable = false;
            this.fragment.mHandler.postDelayed(new VideoHighlightFragment$17$1(this, this.fragment.mFragmentStatusImpl), 1000L);
            // If the player is not stopped, the tap still uses up the flag for one second but
            // starts nothing.
            if (this.fragment.mHLViewManager.isStopped()) {
                // Reload is requested only when the selected URIs changed. Unlike the play/pause
                // listener, a project that is not loaded does not force it here.
                this.fragment.toggleReloadPlayStopState(true, this.fragment.isUserSelectedUrisChanged(), false, true, false);
            }
        }
    }
}
