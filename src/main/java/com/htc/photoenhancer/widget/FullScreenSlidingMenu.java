/*
 * Extends SlidingMenu so that system-window insets pad the action bar's parent horizontally and
 * pad the first descendant that fits system windows on every side. setActionBarContainer must be
 * called first, or the action bar part is skipped.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.SlidingMenu;

public class FullScreenSlidingMenu extends SlidingMenu {

	private View mActionBarView;

	public FullScreenSlidingMenu(Context context) {
		super(context);
	}

	public void setActionBarContainer(ActionBarContainer container) {
		mActionBarView = (View) container.getParent();
	}

	private void fitActionBarViewToNavigationBar(Rect rect) {
		if (mActionBarView != null) {
			mActionBarView.setPadding(rect.left,
					mActionBarView.getPaddingTop(),
					rect.right,
					mActionBarView.getPaddingBottom());
		}
	}

	/**
	 * Depth-first search that stops at the first view with fitsSystemWindows set. Later matches
	 * get no padding, and the children of a matching group are not searched.
	 */
	private static boolean fitSystemWindows(ViewGroup parent, Rect rect) {
		int count = parent.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = parent.getChildAt(i);
			if (child.getFitsSystemWindows()) {
				child.setPadding(rect.left, rect.top, rect.right, rect.bottom);
				return true;
			} else if (child instanceof ViewGroup) {
				if (fitSystemWindows((ViewGroup) child, rect)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true only when some descendant took the insets.
	 */
	@Override
	protected boolean fitSystemWindows(Rect rect) {
		fitActionBarViewToNavigationBar(rect);
		return fitSystemWindows(this, rect);
	}
}
