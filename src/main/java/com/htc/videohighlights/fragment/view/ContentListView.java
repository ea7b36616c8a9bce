/*
 * Lets a list turn finger scrolling off by raising its touch slop, reached as a Field from the
 * parent class, to Integer.MAX_VALUE, and on again by restoring the value saved at construction.
 * Each list starts with dragging off. It also reports whether the first or last item is fully in
 * view. After any scroll change that ends at the top, it runs an optional Runnable.
 */
package com.htc.videohighlights.fragment.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.htc.videohighlights.widget.VHListView;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ContentListView extends VHListView {
	
	private int mBackupTouchSlop; // the default mTouchSlop value
	protected Field mTouchSlop;
	private Runnable mScrollToTopListener = null;

	public ContentListView(Context context) {
		super(context);
		init();
	}

	public ContentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ContentListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	// Backs up the default touch slop and starts with scrolling disabled
	private void init() {
		try {
			mTouchSlop = super.getTouchSlopField();
			// Save the slop first, because once setScrollEnabled(false) runs, reading it would
			// return Integer.MAX_VALUE.
			setBackupTouchSlop(mTouchSlop.getInt(this));
			setScrollEnabled(false);
		} catch (IllegalArgumentException e) {
			LOG.log(Level.WARNING, null, e);
		} catch (IllegalAccessException e) {
			LOG.log(Level.WARNING, null, e);
		}
	}
	
    // 是否開啟捲動畫面的功能
	public void setScrollEnabled(final boolean enable) {
		try {
			if (mTouchSlop != null) {
				// Disabling writes Integer.MAX_VALUE, which no drag distance can exceed, and
				// enabling writes back the saved slop.
				if (enable)
					mTouchSlop.setInt(this, getBackupTouchSlop());
				else
					mTouchSlop.setInt(this, Integer.MAX_VALUE);
			} else {
				LOG.log(Level.WARNING, "mTouchSlop was null: " + mTouchSlop);
			}
		} catch (IllegalArgumentException e) {
			LOG.log(Level.WARNING, null, e);
		} catch (IllegalAccessException e) {
			LOG.log(Level.WARNING, null, e);
		}
	}
	
	// 判斷是否在最上端
	public boolean isScrollToTop() {
		View firstVisibleChild = ContentListView.this.getChildAt(0);
		// An empty list counts as at the top. Otherwise item 0 must be the first visible row with
		// its top at 0 or lower: position 0 at top 0 gives true, and at top -8 gives false.
		return (firstVisibleChild == null)
				|| (firstVisibleChild != null && firstVisibleChild.getTop() >= 0 && getFirstVisiblePosition() <= 0);
	}
	
	// 判斷是否在最下端
	public boolean isScrollToBottom() {
		// The check for zero children stops before reading a last child that isn't there. For
		// example, 12 items, last visible position 11 and bottom 500 in a 520-high view gives
		// true.
		return getLastVisiblePosition() == getAdapter().getCount() - 1
				&& (getChildCount() == 0 || getChildAt(getChildCount() - 1).getBottom() <= getHeight());
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// This repeats for each scroll change while the list is at the top.
		if (isScrollToTop() && mScrollToTopListener != null) mScrollToTopListener.run();
	}

	public Runnable getScrollToTopListener() {
		return mScrollToTopListener;
	}

	public void setScrollToTopListener(Runnable scrollToTopListener) {
		this.mScrollToTopListener = scrollToTopListener;
	}

	public int getBackupTouchSlop() {
		return mBackupTouchSlop;
	}
	
	protected void setBackupTouchSlop(int backupTouchSlop) {
		this.mBackupTouchSlop = backupTouchSlop;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        LOG.log(Level.INFO, "onLayout");
	}
    
    public void destroy() {
        this.invalidateViews();
        this.clearAnimation();
        this.clearDisappearingChildren();
        this.destroyDrawingCache();
    }
	
	protected static final Logger LOG = Logger.getLogger(ContentListView.class.getName());
}
