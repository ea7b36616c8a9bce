// Stand-in for the HTC platform library lib1.cc.view.viewpager.
package com.htc.lib1.cc.view.viewpager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** Shows one page of its adapter at a time; setCurrentItem switches pages. */
public class HtcViewPager extends FrameLayout {
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
        void onPageSelected(int position);
        void onPageScrollStateChanged(int state);
    }

    private HtcPagerAdapter mAdapter;
    private OnPageChangeListener mListener;
    private int mCurrent = -1;

    public HtcViewPager(Context context) { super(context); }
    public HtcViewPager(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setAdapter(HtcPagerAdapter adapter) {
        mAdapter = adapter;
        mCurrent = -1;
        if (adapter != null && adapter.getCount() > 0) setCurrentItem(0, false);
    }

    public HtcPagerAdapter getAdapter() { return mAdapter; }

    public void setOnPageChangeListener(OnPageChangeListener l) { mListener = l; }

    public int getCurrentItem() { return mCurrent; }

    public void setCurrentItem(int item) { setCurrentItem(item, true); }

    /**
     * smoothScroll is ignored and the page switches at once; onPageScrolled and
     * onPageScrollStateChanged are never called here, unlike the library's pager.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null || mAdapter.getCount() == 0) return;
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        if (item == mCurrent) return;
        mCurrent = item;
        mAdapter.showPage(this, item);
        if (mListener != null) mListener.onPageSelected(item);
    }
}
