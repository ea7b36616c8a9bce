package com.htc.album.modules.ui.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.htc.album.R;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcFooterButton;

import java.util.ArrayList;

/**
 * The footer bar of a scene: a row of control buttons on an HtcFooter (its root view, which the
 * host lays out), each button found by its id; a click on any of them (or on an item of its
 * bubble) goes to the bar's listener (the scene).
 */
public class GalleryFooterBar<T extends ControlButton<?>> {

    private final HtcFooter mRoot;
    private final ArrayList<ControlButton<?>> mButtons = new ArrayList<ControlButton<?>>();
    private ControlButton.OnControlButtonClickListener mListener = null;

    protected GalleryFooterBar(Context context) {
        mRoot = new HtcFooter(context);
        mRoot.setOrientation(LinearLayout.HORIZONTAL);
        mRoot.setBackgroundResource(R.drawable.common_app_bkg_down_full);
    }

    public static GalleryFooterBar<FooterButton> makeFooter(Context context) {
        return new GalleryFooterBar<FooterButton>(context);
    }

    /** style: 1 a fixed bar, 3 a bar that scrolls its buttons (both a row of buttons here). */
    public static GalleryFooterBar<FooterButton> makeFooter(Context context, int style) {
        return new GalleryFooterBar<FooterButton>(context);
    }

    /** The bar's view. */
    public ViewGroup getRootView() {
        return mRoot;
    }

    /** Where the bar stands (HtcFooter's display modes). */
    public int getDisplayMode() {
        return mRoot.getDisplayMode();
    }

    public void setDividerEnabled(boolean enabled) {
        mRoot.setDividerEnabled(enabled);
    }

    public void setBackgroundStyleMode(int mode) {
        mRoot.setBackgroundStyleMode(mode);
    }

    public void setOnControlButtonClickListener(ControlButton.OnControlButtonClickListener listener) {
        mListener = listener;
        for (ControlButton<?> button : mButtons) button.setOnControlButtonClickListener(listener);
    }

    /** Adds a button with this icon and label (0 for none); returns it. */
    public ControlButton<?> addButton(Context context, int groupId, int id, int iconResId, int textResId) {
        HtcFooterButton view = new HtcFooterButton(context);
        FooterButton button = new FooterButton(view, iconResId, 0, 0);
        if (textResId > 0) button.setTextResource(textResId);
        button.setId(id);
        button.setGroupId(groupId);
        button.setOnControlButtonClickListener(mListener);
        mButtons.add(button);
        mRoot.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    /** Adds one of the usual buttons: 1 share, 2 delete, 10 edit, 14 trim; null for another id. */
    public ControlButton<?> addDefaultButton(Context context, int groupId, int id) {
        switch (id) {
            case 1:
                return addButton(context, groupId, id, R.drawable.icon_btn_share_dark, R.string.footer_bar_share);
            case 2:
                return addButton(context, groupId, id, R.drawable.icon_btn_delete_dark, R.string.footer_bar_delete);
            case 10:
                return addButton(context, groupId, id, R.drawable.icon_btn_edit_dark, R.string.footer_bar_edit);
            case 14:
                return addButton(context, groupId, id, R.drawable.icon_btn_trim_dark, R.string.menu_trim);
            default:
                return null;
        }
    }

    public ControlButton<?> findButton(int id) {
        for (ControlButton<?> button : mButtons) {
            if (button.getId() == id) return button;
        }
        return null;
    }

    public void removeButton(int id) {
        ControlButton<?> button = findButton(id);
        if (button != null) {
            mButtons.remove(button);
            if (button.getButton() != null) mRoot.removeView(button.getButton());
        }
    }

    /** No buttons any more. */
    public void clear() {
        for (ControlButton<?> button : mButtons) button.dismissBubble();
        mButtons.clear();
        mRoot.removeAllViews();
    }
}
