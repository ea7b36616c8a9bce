package com.htc.album.AlbumMain;

import android.app.Fragment;

/**
 * The base of a main-screen tab's fragment: a scene may block touching the tabs and show only the
 * current tab's title while it picks items.
 */
public class TabFragmentBase extends Fragment {
    private boolean mTabTouchEnabled = true;
    private boolean mOnlyCurrentTabTitle = false;

    public void enableTabTouch(boolean enable) {
        mTabTouchEnabled = enable;
    }

    public boolean isTabTouchEnabled() {
        return mTabTouchEnabled;
    }

    public void enableOnlyDisplayCurrentTabTitle(boolean enable) {
        mOnlyCurrentTabTitle = enable;
    }
}
