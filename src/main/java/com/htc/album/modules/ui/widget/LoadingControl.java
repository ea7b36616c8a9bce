package com.htc.album.modules.ui.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * The loading bar a full screen shows while its item is still coming (e.g. from a server): a
 * running bar along the bottom of the screen's control view, above the footer when one is named.
 */
public class LoadingControl extends FrameLayout {
    private final RelativeLayout.LayoutParams mParams =
            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /** The relative layer the bar stands in when its control view lays out otherwise (null: none). */
    private RelativeLayout mLayer = null;

    public LoadingControl(Context context) {
        super(context);
        ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setLayoutParams(mParams);
    }

    /** Its place in the control view (rules such as ALIGN_PARENT_BOTTOM or ABOVE the footer). */
    @Override
    public RelativeLayout.LayoutParams getLayoutParams() {
        ViewGroup.LayoutParams params = super.getLayoutParams();
        return params instanceof RelativeLayout.LayoutParams ? (RelativeLayout.LayoutParams) params : mParams;
    }

    /** Puts the bar into the control view, above the view of anchorId (0: none). */
    public void attach(ViewGroup controlView, int anchorId) {
        if (controlView == null) return;
        detach();
        RelativeLayout.LayoutParams params = getLayoutParams();
        if (anchorId != 0) params.addRule(RelativeLayout.ABOVE, anchorId);
        if (!(controlView instanceof RelativeLayout)) {
            // its place is relative: a control view that lays out otherwise gets a relative layer for it
            mLayer = new RelativeLayout(getContext());
            controlView.addView(mLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            controlView = mLayer;
        }
        controlView.addView(this, params);
    }

    /** Puts the bar into the control view with its own place (no anchor). */
    public void attach(ViewGroup controlView) {
        attach(controlView, 0);
    }

    /** Takes the bar out of the view it was put in. */
    public void detach() {
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        if (mLayer != null && mLayer.getParent() instanceof ViewGroup) ((ViewGroup) mLayer.getParent()).removeView(mLayer);
        mLayer = null;
    }
}
