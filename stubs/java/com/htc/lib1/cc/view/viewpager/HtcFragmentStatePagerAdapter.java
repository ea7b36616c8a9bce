// Stand-in for the HTC platform library lib1.cc.view.viewpager.
package com.htc.lib1.cc.view.viewpager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

public abstract class HtcFragmentStatePagerAdapter extends HtcPagerAdapter {
    private final FragmentManager mFragmentManager;

    public HtcFragmentStatePagerAdapter(FragmentManager fm) { mFragmentManager = fm; }

    public abstract Fragment getItem(int position);

    @Override
    protected void showPage(ViewGroup container, int position) {
        if (container.getId() == ViewGroup.NO_ID) container.setId(ViewGroup.generateViewId());
        // Each switch replaces the fragment, saving no page state, unlike the library.
        mFragmentManager.beginTransaction().replace(container.getId(), getItem(position)).commitAllowingStateLoss();
    }
}
