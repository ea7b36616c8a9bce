/*
 * Click listener that toggles the playback controller through show/hide messages. It acts only for
 * the broadcast_maskp view, while touch on the video view is disabled and SystemUtils.getRotation
 * reports 1.
 */
package com.htc.videohighlights.fragment;

import android.util.Log;
import android.view.View;

import com.htc.videohighlights.resources.R$id;
import com.htc.zeroediting.util.SystemUtils;

class VideoHighlightFragment$15 implements View.OnClickListener
{
    final VideoHighlightFragment fragment;
    
    VideoHighlightFragment$15(final VideoHighlightFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(final View view) {
        if (!this.fragment.isEnableTouchOnVideoView() && view.getId() == R$id.broadcast_maskp && SystemUtils.getRotation(this.fragment.getActivity()) == 1) {
            Log.d("VideoHighlightFragment", "onclick broadcast_maskp");
            // Sends 2 when a controller helper exists and is showing; otherwise it sends 1, which
            // includes a null helper.
            if (this.fragment.mControllerHelper != null && this.fragment.mControllerHelper.isShowing()) {
                this.fragment.sendShowHideMessage(2);
            }
            else {
                this.fragment.sendShowHideMessage(1);
            }
        }
    }
}
