/*
 * TV display listener for the fragment. Ready-to-play and no-TV events are only logged. On and off
 * events post SafeRunnables to the activity's UI thread, which disable or re-enable the save menu.
 * Each runnable receives the fragment's mFragmentStatusImpl.
 */
package com.htc.videohighlights.fragment;

import android.util.Log;

import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcTvDisplayHelper$HtcTvDisplayListener;

class VideoHighlightFragment$38 extends HtcTvDisplayHelper$HtcTvDisplayListener {
    final /* synthetic */ VideoHighlightFragment fragment;

    public void onTvReadyToPlay() {
        Log.d("VideoHighlightFragment", "VH MLHD onTvReadyToPlay");
    }

    public void onNoTvToPlay() {
        Log.d("VideoHighlightFragment", "VH MLHD onNoTvToPlay");
    }

    public void onTvOff() {
        Log.d("VideoHighlightFragment", "VH MLHD onTvOff");
        // Exceptions from getActivity or posting are caught and logged, so the callback does not
        // throw; the save menu then stays as it was.
        try {
            this.fragment.getActivity().runOnUiThread(new VideoHighlightFragment$38$1(this, this.fragment.mFragmentStatusImpl));
        } catch (Exception ex) {
            Log.d("VideoHighlightFragment", "VH MLHD onTvOff, Exception = " + ex);
        }
    }

    public void onTvOn() {
        Log.d("VideoHighlightFragment", "VH MLHD onTvOn");
        // Same guard as onTvOff, with the runnable that disables saving.
        try {
            this.fragment.getActivity().runOnUiThread(new VideoHighlightFragment$38$2(this, this.fragment.mFragmentStatusImpl));
        } catch (Exception ex) {
            Log.d("VideoHighlightFragment", "VH MLHD onTvOn, Exception = " + ex);
        }
    }


    VideoHighlightFragment$38(VideoHighlightFragment this$0) {
        fragment = this$0;
    }
}
