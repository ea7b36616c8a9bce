/*
 * Keyboard-hidden listener for the export flow that hides the fragment's virtual keyboard on every
 * action; the hidden flag is ignored.
 */
package com.htc.videohighlights.fragment;

import android.util.Log;

import com.htc.videohighlights.fragment.export.b;

class VideoHighlightFragment$6 implements b {
    final VideoHighlightFragment fragment;

    VideoHighlightFragment$6(VideoHighlightFragment fragment) {
        this.fragment = fragment;
    }

    public void action(boolean hidden) {
        Log.d("VideoHighlightFragment", "mKeyBoardHiddenListener");
        this.fragment.hideVirtualKeyBoard();
    }
}
