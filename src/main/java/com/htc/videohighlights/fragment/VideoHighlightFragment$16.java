/*
 * Click listener for the broadcast share button. It runs the share flow as
 * preSaveShareMenuItemClick(true) followed by onShareMenuItemClick(false). Taps are throttled by a
 * clickable flag that a runnable posted to mHandler restores after 1000 ms.
 */
package com.htc.videohighlights.fragment;

import android.util.Log;
import android.view.View;

class VideoHighlightFragment$16 implements View.OnClickListener
{
    final VideoHighlightFragment fragment;
    
    VideoHighlightFragment$16(final VideoHighlightFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(final View view) {
        // The flag is also used by the replay and remix listeners, so a tap on any one of them
        // blocks all three for the delay.
        if (!this.fragment.isEnableTouchOnVideoView() && this.fragment.mBraodcastBtnsClickable) {
            // Ignore further taps until the buttons are re-enabled a second later
            this.fragment.mBraodcastBtnsClickable = false;
            this.fragment.mHandler.postDelayed(new VideoHighlightFragment$16$1(this, this.fragment.mFragmentStatusImpl), 1000L);
            Log.d("VideoHighlightFragment", "click mBraodcastShareBtn ");
            this.fragment.preSaveShareMenuItemClick(true);
            this.fragment.onShareMenuItemClick(false);
        }
    }
}
