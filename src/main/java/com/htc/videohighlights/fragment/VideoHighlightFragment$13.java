/*
 * Click listener that flips mMute, reports state 101 to the fragment and then lets the picker
 * auto-adjust. Nothing at all happens while no content is selected or content is still awaited.
 */
package com.htc.videohighlights.fragment;

import android.view.View;

class VideoHighlightFragment$13 implements View.OnClickListener
{
    final VideoHighlightFragment fragment;
    
    VideoHighlightFragment$13(final VideoHighlightFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(final View view) {
        if (!this.fragment.isNoSelectContentOrWaitingContent()) {
            this.fragment.mMute = !this.fragment.mMute;
            this.fragment.onStateChanged(101);
            if (this.fragment.mContentPickerOnTouchManager != null) {
                this.fragment.mContentPickerOnTouchManager.autoAdjustment(true);
            }
        }
    }
}
