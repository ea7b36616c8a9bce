// Stand-in for the older HTC framework widgets (com.htc.widget): an activity whose tabs are activities, shown by its TabSwitchHost.
package com.htc.widget;

import android.app.ActivityGroup;
import android.view.ViewGroup;

public class TabSwitchActivity extends ActivityGroup {
    private TabSwitchHost mTabHost;

    public TabSwitchHost getTabHost() {
        if (mTabHost == null) {
            mTabHost = new TabSwitchHost(this, getLocalActivityManager());
            addContentView(mTabHost, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return mTabHost;
    }
}
