/*
 * Wraps an HtcFooterButton so the footer can set its label, icon and visibility; each call does
 * nothing while the button is null, and resource ids of 0 or below are ignored.
 */
package com.htc.album.modules.ui.widget;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.htc.lib1.cc.widget.HtcFooterButton;

/**
 * A button of the gallery's footer bar: an icon over its label.
 */
public class FooterButton extends ControlButton<HtcFooterButton> {

    public FooterButton(HtcFooterButton button, int up, int down, int disabled) {
        super(button, up, down, disabled);
        // The up resource becomes the icon at once; 0 leaves none.
        if (up > 0) setImageResource(up);
    }

    @Override
    public void setTextResource(int resid) {
        if (mButton != null && resid > 0) mButton.setText(resid);
    }

    public void setTextString(String text) {
        if (mButton != null) mButton.setText(text);
    }

    @Override
    public void setImageResource(int resid) {
        if (mButton != null && resid > 0) {
            setImageDrawable(mButton.getContext().getDrawable(resid));
        }
    }

    public void setImageDrawable(Drawable drawable) {
        // The top slot puts the icon above the label; null removes it.
        if (mButton != null) mButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    public void show() {
        if (mButton != null) mButton.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE frees the button's weighted share of the row for the others.
        if (mButton != null) mButton.setVisibility(View.GONE);
    }
}
