/*
 * Click handler of type a that toggles the controller overlay based on the y coordinate of a tap.
 * A tap while the controller is absent or hidden sends message 1. Otherwise y is compared with a
 * line at the screen's real height minus the footer area. A tap below that line sends 1; a tap
 * above it closes any open theme list and sends 2.
 */
package com.htc.videohighlights.fragment;

import android.graphics.Point;

import com.htc.zeroediting.util.SystemUtils;

class VideoHighlightFragment$37 implements com.htc.videohighlights.layout.a {
    final /* synthetic */ VideoHighlightFragment fragment;

    public void onClick(float y) {
        if (this.fragment.mControllerHelper == null || !this.fragment.mControllerHelper.isShowing()) {
            this.fragment.sendShowHideMessage(1);
        } else {
            Point localPoint = new Point();
            try {
                // If the real display size cannot be read, the tap is dropped and no message is
                // sent.
                this.fragment.getActivity().getWindowManager().getDefaultDisplay().getRealSize(localPoint);
            } catch (Exception e) {
                return;
            }
            int singleFooterheight = SystemUtils.getSingleFooterHeight(this.fragment.getActivity());
            // A null footer container counts as height 0.
            int footerheight = this.fragment.mFooterBarContainer != null ? this.fragment.mFooterBarContainer.getHeight() : 0;
            // With the theme list shown, the whole footer container height is used; otherwise the
            // single footer height is used. Example: real height 1920 and footer 300 put the line
            // at 1620, so y 1700 sends message 1.
            if (y > (this.fragment.mControllerHelper.isThemeListShown() ? localPoint.y - footerheight : localPoint.y - singleFooterheight)) {
                this.fragment.sendShowHideMessage(1);
            } else {
                if (this.fragment.mControllerHelper.isThemeListShown()) {
                    this.fragment.mControllerHelper.dismissThemeList();
                }
                this.fragment.sendShowHideMessage(2);
            }
        }
    }


    VideoHighlightFragment$37(VideoHighlightFragment this$0) {
        fragment = this$0;
    }
}
