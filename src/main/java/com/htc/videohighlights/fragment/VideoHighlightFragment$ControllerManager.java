package com.htc.videohighlights.fragment;

import android.util.Log;

import com.htc.zeroediting.ui.MessageFactory;

class VideoHighlightFragment$ControllerManager {
    final VideoHighlightFragment fragment;
    /**
     * While false, hideController does nothing and returns false. It starts as true.
     */
    private boolean mEnableHideController;

    VideoHighlightFragment$ControllerManager(VideoHighlightFragment fragment) {
        this.fragment = fragment;
        this.mEnableHideController = true;
    }

    public void showAndLockController() {
        Log.i("VideoHighlightFragment", "showAndLockController+-");
        this.mEnableHideController = false;
        showController();
    }

    public void showAndUnlockController() {
        Log.i("VideoHighlightFragment", "showAndUnlockController+-");
        this.mEnableHideController = true;
        showController();
    }

    public boolean hideController() {
        Log.i("VideoHighlightFragment", "hideController+-: mEnableHideController=" + this.mEnableHideController);
        if (!this.mEnableHideController) {
            return false;
        }
        if (this.fragment.mHighlightActionBar != null) {
            this.fragment.mHighlightActionBar.hide();
        }
        if (this.fragment.mControllerHelper != null) {
            this.fragment.mControllerHelper.hide();
        }
        return true;
    }

    public void showController() {
        Log.i("VideoHighlightFragment", "showController+-");
        if (this.fragment.mHighlightActionBar != null) {
            this.fragment.mHighlightActionBar.show();
        }
        if (this.fragment.mControllerHelper != null) {
            this.fragment.mControllerHelper.show();
        }
        // Every show, locked or not, schedules message 2 on mUIHandler 5000 ms later. A locked
        // controller still refuses to hide.
        MessageFactory.sendMessageDelay(2, this.fragment.mUIHandler, 5000);
    }
}
