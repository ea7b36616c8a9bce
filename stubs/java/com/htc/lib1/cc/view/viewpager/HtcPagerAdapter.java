// Stand-in for the HTC platform library lib1.cc.view.viewpager.
package com.htc.lib1.cc.view.viewpager;

import android.view.ViewGroup;

public abstract class HtcPagerAdapter {
    public abstract int getCount();

    /** Shows page position inside the pager. */
    protected abstract void showPage(ViewGroup container, int position);
}
