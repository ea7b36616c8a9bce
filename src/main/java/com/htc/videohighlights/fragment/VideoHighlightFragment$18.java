/*
 * Click listener for the broadcast remix button that calls remixFunc on the fragment. It shares
 * the one-second tap throttle with the other broadcast buttons, and the flag is restored by a
 * delayed runnable on mHandler.
 */
package com.htc.videohighlights.fragment;

import android.util.Log;
import android.view.View;

class VideoHighlightFragment$18 implements View.OnClickListener
{
    final VideoHighlightFragment fragment;
    
    VideoHighlightFragment$18(final VideoHighlightFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(final View view) {
        if (!this.fragment.isEnableTouchOnVideoView() && this.fragment.mBraodcastBtnsClickable) {
            this.fragment.mBraodcastBtnsClickable = false;
            this.fragment.mHandler.postDelayed(new VideoHighlightFragment$18$1(this, this.fragment.mFragmentStatusImpl), 1000L);
            Log.d("VideoHighlightFragment", "click mBraodcastRemixBtn ");
            this.fragment.remixFunc();
        }
    }
}
