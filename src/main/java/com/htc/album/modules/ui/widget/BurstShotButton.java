package com.htc.album.modules.ui.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.htc.album.R;

/**
 * The button over the full-screen view that opens the burst of the shown burst-shot cover: put into
 * the scene's control view above its footer bar (attach), taken out again (detach).
 */
public class BurstShotButton extends Button {
    public BurstShotButton(Context context) {
        super(context);
        setText(R.string.burst_shot_button);
    }

    /** Puts the button into root, above the view of anchorId where root lays out relatively (0: none). */
    public void attach(ViewGroup root, int anchorId) {
        if (root == null || getParent() != null) return;
        if (root instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            if (anchorId != 0) params.addRule(RelativeLayout.ABOVE, anchorId);
            else params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            root.addView(this, params);
        } else {
            root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public void detach() {
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    }

    public void setBackgroundResId(int resId) {
        if (resId != 0) setBackgroundResource(resId);
    }
}
