// Stand-in for the HTC Common Controls library (lib1.cc): the extended action bar that hosts an ActionBarContainer.
package com.htc.lib1.cc.widget;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;

public class ActionBarExt {
    private final Activity mActivity;
    private final ActionBar mActionBar;

    public ActionBarExt(Activity activity, ActionBar actionBar) {
        mActivity = activity;
        mActionBar = actionBar;
    }

    public ActionBarExt(Window window, ActionBar actionBar) {
        this((Activity) window.getContext(), actionBar);
    }

    private ActionBarContainer mSearchContainer;

    /** A second row for edit modes: hidden until its owner shows it, laid over the custom container. */
    public ActionBarContainer getSearchContainer() {
        if (mSearchContainer == null) {
            ActionBarContainer custom = getCustomContainer();
            mSearchContainer = new ActionBarContainer(mActivity);
            mSearchContainer.setVisibility(View.GONE);
            if (custom != null) custom.addView(mSearchContainer);
        }
        return mSearchContainer;
    }

    /** Swaps which row shows: the custom container or the search (edit mode) container. */
    public void switchContainer() {
        ActionBarContainer search = getSearchContainer();
        if (search == null) return;
        boolean showSearch = search.getVisibility() != View.VISIBLE;
        search.setVisibility(showSearch ? View.VISIBLE : View.GONE);
        ActionBarContainer custom = getCustomContainer();
        for (int i = 0; custom != null && i < custom.getChildCount(); i++) {
            View c = custom.getChildAt(i);
            if (c != search) c.setVisibility(showSearch ? View.GONE : View.VISIBLE);
        }
    }

    /** The action bar's custom view, made an ActionBarContainer the first time. */
    public ActionBarContainer getCustomContainer() {
        if (mActionBar == null) return null;
        View custom = mActionBar.getCustomView();
        if (custom instanceof ActionBarContainer) return (ActionBarContainer) custom;
        ActionBarContainer container = new ActionBarContainer(mActivity);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setCustomView(container);
        return container;
    }

    public void setBackgroundDrawable(Drawable d) {
        if (mActionBar != null) mActionBar.setBackgroundDrawable(d);
    }

    /** Full-screen mode of the bar; this host keeps the bar above the content either way. */
    public void setFullScreenEnabled(boolean enabled) {
    }

    public void setTransparentEnabled(boolean enabled) {
        if (mActionBar != null && enabled) {
            mActionBar.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
        }
    }
}
