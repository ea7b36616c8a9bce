package com.htc.album.modules.ui.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The on-screen bar that names a DRM file over the full-screen view: a layout inflated from the
 * activity, placed by its RelativeLayout parameters, whose text views show the name.
 */
public class DrmFileNameBar {
    private final int mType;
    private final View mRootView;
    private final RelativeLayout.LayoutParams mLayoutParams;

    public DrmFileNameBar(int type, Activity activity, int layoutId) {
        mType = type;
        mRootView = activity.getLayoutInflater().inflate(layoutId, null, false);
        mLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public int getType() {
        return mType;
    }

    public View getRootView() {
        return mRootView;
    }

    /** The view of this id in the bar, or null. */
    public View getView(int id) {
        return mRootView.findViewById(id);
    }

    public RelativeLayout.LayoutParams getLayoutParams() {
        return mLayoutParams;
    }

    public void setVisibility(int visibility) {
        mRootView.setVisibility(visibility);
    }

    public int getVisibility() {
        return mRootView.getVisibility();
    }

    /** Shows this text in the bar's text view of this id. */
    public void setText(int id, String text) {
        View view = getView(id);
        if (view instanceof TextView) ((TextView) view).setText(text);
    }
}
