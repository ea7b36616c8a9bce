// Stand-in for the older HTC framework widgets (com.htc.widget): the tab host of a TabSwitchActivity; the current tab's activity is started and its window shown.
package com.htc.widget;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class TabSwitchHost extends FrameLayout {
    private final LocalActivityManager mManager;
    private final List<TabSpec> mTabs = new ArrayList<TabSpec>();
    private String mCurrentTag;

    public TabSwitchHost(Context context, LocalActivityManager manager) {
        super(context);
        mManager = manager;
    }

    public class TabSpec {
        final String mTag;
        CharSequence mLabel;
        Intent mIntent;

        TabSpec(String tag) {
            mTag = tag;
        }

        public TabSpec setIndicator(CharSequence label, Drawable icon, Drawable pressedIcon, Drawable focusedIcon) {
            mLabel = label;
            return this;
        }

        public TabSpec setContent(Intent intent) {
            mIntent = intent;
            return this;
        }

        public String getTag() {
            return mTag;
        }
    }

    public TabSpec newTabSpec(String tag) {
        return new TabSpec(tag);
    }

    public void addTab(TabSpec spec) {
        mTabs.add(spec);
        if (mCurrentTag == null) setCurrentTabByTag(spec.mTag);
    }

    public void removeTab(String tag) {
        for (int i = 0; i < mTabs.size(); i++) {
            if (mTabs.get(i).mTag.equals(tag)) {
                mTabs.remove(i);
                mManager.destroyActivity(tag, true);
                if (tag.equals(mCurrentTag)) {
                    mCurrentTag = null;
                    removeAllViews();
                }
                return;
            }
        }
    }

    public String getCurrentTabTag() {
        return mCurrentTag;
    }

    /** Shows the tab of that tag, starting its activity; an unknown tag changes nothing. */
    public void setCurrentTabByTag(String tag) {
        for (TabSpec spec : mTabs) {
            if (spec.mTag.equals(tag)) {
                mCurrentTag = tag;
                removeAllViews();
                if (spec.mIntent != null) {
                    addView(mManager.startActivity(tag, spec.mIntent).getDecorView(),
                            new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                return;
            }
        }
    }
}
