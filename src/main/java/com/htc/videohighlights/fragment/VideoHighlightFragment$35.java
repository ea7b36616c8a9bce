/*
 * Key listener for the content picker that swallows D-pad input while the picker's touch manager
 * is animating or the page is moved. Returning true consumes the key; returning false lets normal
 * key handling continue.
 */
package com.htc.videohighlights.fragment;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

class VideoHighlightFragment$35 implements View.OnKeyListener {
    final /* synthetic */ VideoHighlightFragment fragment;

    VideoHighlightFragment$35(VideoHighlightFragment this$0) {
        fragment = this$0;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Log.d("VideoHighlightFragment", "CONTENT_PICKER_ID KeyEvent=" + event.getKeyCode());
        if (this.fragment.mContentPickerOnTouchManager != null) {
            // Every key is rejected while an animation runs.
            if (this.fragment.mContentPickerOnTouchManager.isAnimating()) {
                Log.d("VideoHighlightFragment", "D-PAD , animating, reject KeyEvent =" + event.getKeyCode());
                return true;
            } else if (this.fragment.mContentPickerOnTouchManager.getTranslationY() != 0.0F) {
                // When the page is translated, only codes 21 and 22 (KEYCODE_DPAD_LEFT and
                // KEYCODE_DPAD_RIGHT) are consumed. Other keys pass through.
                if (event.getKeyCode() == 21 || event.getKeyCode() == 22) {
                    Log.d("VideoHighlightFragment", "D-PAD , getTranslationY() != 0, reject KeyEvent (L & R) =" + event.getKeyCode());
                    return true;
                }
                return false;
            }
        }
        // With no touch manager, every key passes through.
        return false;
    }
}
