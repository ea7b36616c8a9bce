/*
 * Adapts an action-bar item view to the ControlButton contract, where text, alpha and color-state
 * requests do nothing and the bubble is a share-via list popup. The popup window is supplied from
 * outside through setListPopupWindow. showBubble creates the bubble host and listeners on first
 * use, re-links them on every call, then fills, anchors and shows that popup. Dismissal and the
 * showing state are read straight from the same popup window.
 */
package com.htc.album.modules.ui.widget;

import com.htc.album.helper.ShareMenuManager;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.HtcPopupWindowWrapper;
import com.htc.lib1.cc.widget.HtcShareViaMultipleAdapter;
import com.htc.lib1.cc.widget.ListPopupWindow;

public class ActionBarButton extends ControlButton<ActionBarItemView> {
    /**
     * Stays null until setListPopupWindow is called; dismissBubble and isBubbleShowing then report
     * no bubble, but showBubble dereferences it without a check, so it must be set before a bubble
     * is shown.
     */
    private ListPopupWindow mShareListPopupWindow = null;

    public ActionBarButton(ActionBarItemView button, int up, int down, int disabled) {
        super(button, up, down, disabled);
        mIsPopDown = true;
        lockBubbleExpandDirection(2);
    }

    public void setListPopupWindow(ListPopupWindow window) {
        mShareListPopupWindow = window;
    }

    @Override
    public void setTextResource(int resid) {

    }

    @Override
    public void setAlpha(float alpha) {

    }

    @Override
    public void setImageResource(int resid) {
        // Ids of zero or below are ignored, so the item keeps whatever icon it already has.
        if (resid > 0) {
            mButton.setIcon(resid);
        }
    }

    @Override
    public void setColorOn(boolean on) {
    }

    /**
     * Returns true only when a bubble exists, the view is non-null and mId is 1; any other id, or
     * a missing bubble or view, shows nothing and returns false.
     */
    @Override
    public boolean showBubble() {
        boolean ret = true;
        if (hasBubble() && mButton != null) {
            switch (mId) {
                case 1:
                    // Host and the three listeners are built together on the first show and reused
                    // afterwards; the bubble item listener keeps the popup window that was set at
                    // that moment.
                    if (null == mBubbleHost) {
                        mBubbleHost = new HtcPopupWindowWrapper();
                        mBubbleItemClickListener = new OnBubbleItemClickListener(mShareListPopupWindow);
                        mShareItemClickListener = new OnShareItemClickListener(mBubbleList, mShareAdapter);
                        mBubbleDismissListener = new OnBubbleDismissListener(this);
                    }
                    // Re-linked on every show so the listener chain always ends at the current
                    // mButtonClickListener.
                    mBubbleItemClickListener.setControlBubbleListener(mButtonClickListener);
                    mShareItemClickListener.setBubbleItemClickListener(mBubbleItemClickListener);
                    // The adapter is fetched again on each show and handed to both the click
                    // wrapper and the popup, so a clicked position is resolved against the same
                    // list that is displayed.
                    HtcShareViaMultipleAdapter shareMultipleAdapter = ShareMenuManager.getShareMultipleAdapter();
                    // ShareViaOnItemClickListener is an inner class of HtcPopupWindowWrapper, so
                    // it is created through the mBubbleHost instance, which is why the host must
                    // exist first.
                    HtcPopupWindowWrapper.ShareViaOnItemClickListener onItemClickListener =
                            mBubbleHost.new ShareViaOnItemClickListener(shareMultipleAdapter, mShareItemClickListener);
                    mShareListPopupWindow.setAdapter(shareMultipleAdapter);
                    mShareListPopupWindow.setAnchorView(mButton);
                    mShareListPopupWindow.setOnItemClickListener(onItemClickListener);
                    mShareListPopupWindow.setOnDismissListener(mBubbleDismissListener);
                    mShareListPopupWindow.show();
                    break;
                default:
                    ret = false;
                    break;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    public void dismissBubble() {
        if (mShareListPopupWindow != null) {
            mShareListPopupWindow.dismiss();
        }
    }

    @Override
    public void dismissBubbleWithoutAnimation() {
        // No separate path without animation exists here; this closes the popup the same way
        // dismissBubble does.
        dismissBubble();
    }

    @Override
    public boolean isBubbleShowing() {
        return mShareListPopupWindow != null && mShareListPopupWindow.isShowing();
    }
}
