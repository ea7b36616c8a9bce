/*
 * Declares the view operations that callers need from an album layout: size, visibility,
 * invalidation and padding; child, selection and adapter access; fling and fast-scroll state;
 * listeners; animations; touch input; a menu hook; and grid spacing and column count. Callers that
 * hold a layout through this type can use any implementation with the same calls.
 */
package com.htc.album.util;

import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.htc.album.widget.AlbumAbsListView;
import com.htc.album.widget.AlbumAdapterView;
import com.htc.album.widget.HtcFastScroller;

public interface AlbumLayoutInterface {

	public int getWidth();

	public int getHeight();

	public void setVisibility(int visibility);

	public void invalidate();

	/**
	 * Bounds are passed as left, top, right, bottom, the same order as View.invalidate(int, int,
	 * int, int).
	 */
	public void invalidate(int l, int t, int r, int b);

	public void requestLayout();

	public void setPadding(int left, int top, int right, int bottom);

	public void setScrollBarStyle(int style);

	public int getFirstVisiblePosition() ;

	public View getSelectedChild();

	public int getCount();

	public View getCenterView();

	public View getChildAt(int index);

	public int getCenterChildPosition();

	public Adapter getAdapter();

	public boolean isFlinging();

	public HtcFastScroller getFastScroller();

	public void setSelection(int position);

	public int getChildCount();

	public void startLayoutAnimation();

	public boolean onPrepareOptionsMenu(Menu menu, boolean b1, boolean b2);

	public int getChangeLayoutStringRes();

	public void setLayoutAnimation(LayoutAnimationController controller);

	/**
	 * This takes the narrower BaseAdapter type, while getAdapter returns the wider Adapter type,
	 * so a caller needing BaseAdapter methods from the result must cast it.
	 */
	public void setAdapter(BaseAdapter adapter);

	public void setOnScrollListener(AlbumAbsListView.OnScrollListener listener);

	public void setOnItemClickListener(AlbumAdapterView.OnItemClickListener listener);

	public void setOnItemSelectedListener(AlbumAdapterView.OnItemSelectedListener listener);

	public void setOnCreateContextMenuListener(View.OnCreateContextMenuListener listener);

	public void startAnimation(Animation anim);

	public void setAnimation(Animation animation);

	public boolean onTouchEvent(MotionEvent ev);

	public void setVerticalSpacing(int verticalSpacing);

	public void setHorizontalSpacing(int horizontalSpacing);

	public void setNumColumns(int numColumns);
}
