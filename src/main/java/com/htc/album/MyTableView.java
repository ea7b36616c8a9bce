/*
 * A photo grid that overlays an HtcFastScroller on its content. The scroller is created in the
 * constructor, then gets size changes, draws after the grid and gets the first look at touch and
 * intercept events. The options menu depends on delete mode, the full-screen flag and whether the
 * view is local, and the layout-toggle string it shows is remembered for getChangeLayoutStringRes.
 * Selection is clamped to the item range, and each jump is reported to the scroll listener kept by
 * setOnScrollListener.
 */
package com.htc.album;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.htc.album.util.AlbumLayoutInterface;
import com.htc.album.widget.AlbumAbsListView;
import com.htc.album.widget.AlbumBouncingGridView;
import com.htc.album.widget.HtcFastScroller;

// class com.htc.album.MyTableView
public class MyTableView extends AlbumBouncingGridView implements DisplayManager.DisplayComponent, AlbumLayoutInterface
{

	private AlbumAbsListView.OnScrollListener listener;
	private int change_layout_string;
	protected HtcFastScroller mHtcFastScroller;

	public MyTableView(Context ctx)
	{
		super(ctx);

		// Filmstrip is the default toggle label until onPrepareOptionsMenu picks one from the FS
		// flag.
		change_layout_string = R.string.menu_filmstrip_view;
		setDrawingCacheEnabled(false);
		setScrollingCacheEnabled(false);
		if(mHtcFastScroller == null)
		{
			// The scroller is bound to this grid, so it can read the grid's scroll state when it
			// handles touches and draws.
			mHtcFastScroller = new HtcFastScroller(getContext(), this);
		}
		setVerticalScrollBarEnabled(false);
		setSelector(R.drawable.grid_selector);
		setDrawSelectorOnTop(true);
	}

	public View getCenterView()
	{
		// Turns the selected adapter position into a child index, e.g. selected 12 with first
		// visible 9 gives child 3; getChildAt gives null when the selection is off screen.
		return getChildAt(getCenterChildPosition() - getFirstVisiblePosition());
	}

	public boolean onPrepareOptionsMenu(Menu menu, boolean FS, boolean isViewLocal)
	{
		Adapter gettedAdapter = null;
		LocalPhotosAdapter adapter = null;
		int bmpRes;
		// In delete mode the only item is delete-all, which reuses item id 1, the same id as the
		// layout toggle, so handlers must check the mode to tell them apart.
		if(!DisplayManager.isDeleteModeFlag)
		{
			if(FS)
			{
				change_layout_string = R.string.menu_grid_view;
				bmpRes = CustomizationMenuItem.getDrawableIcon_ToGridView();
			} else
			{
				change_layout_string = R.string.menu_filmstrip_view;
				bmpRes = CustomizationMenuItem.getDrawableIcon_ToFilmStripView();
			}
			if(isViewLocal)
			{
				gettedAdapter = getAdapter();
				// With no adapter in local view, false is returned before any item is added.
				if(gettedAdapter == null)
				{
					return false;
				}
				// In local view the adapter must be a LocalPhotosAdapter, or this cast throws
				// ClassCastException.
				adapter = (LocalPhotosAdapter) gettedAdapter;
				// Slide show is offered only when more than one item is counted.
				if(adapter != null && adapter.getSetAsDrmImageCount() > 1)
				{
					MenuItem item = menu.add(1, 0, 0, R.string.menu_slide_show);
					item.setIcon(CustomizationMenuItem.getDrawableIcon_SlideShow());
				}
				MenuItem item = menu.add(1, 2, 2, R.string.menu_set_as);
				item.setIcon(CustomizationMenuItem.getDrawableIcon_SetAs());
			}
			MenuItem item = menu.add(1, 1, 1, change_layout_string);
			item.setIcon(bmpRes);
			item = menu.add(1, 4, 4, R.string.menu_options);
			item.setIcon(CustomizationMenuItem.getDrawableIcon_Settings());
		} else
		{
			MenuItem item = menu.add(1, 1, 0, R.string.menu_delete_all);
			item.setIcon(CustomizationMenuItem.getDrawableIcon_Delete());
		}
		return true;
	}

	public int getChangeLayoutStringRes()
	{
		return change_layout_string;
	}

	public void setSelection(int pos)
	{
		// The position is clamped to the item range, e.g. with 10 items 15 becomes 9 and -3
		// becomes 0; with no items, 0 becomes -1.
		if(pos < 0)
			pos = 0;
		else
		if(pos >= getCount())
			pos = getCount() - 1;
		super.setSelection(pos);
		// When a scroll listener has been set, it gets a null view and
		// state 0 after each jump.
		if(listener != null)
			listener.onScrollStateChanged(null, 0);
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if(mHtcFastScroller != null)
			mHtcFastScroller.onSizeChanged(w, h, oldw, oldh);
	}

	public boolean onTouchEvent(MotionEvent ev)
	{
		if(mHtcFastScroller != null)
		{
			// When the fast scroller consumes the event, the grid never sees it.
			boolean intercepted = mHtcFastScroller.onTouchEvent(ev);
			if(intercepted)
				return true;
		}
		return super.onTouchEvent(ev);
	}

	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// A GONE grid rejects every touch before any child or the scroller sees it.
		if(getVisibility() == View.GONE)
			return false;
		else
			return super.dispatchTouchEvent(ev);
	}

	public void draw(Canvas canvas)
	{
		super.draw(canvas);
		if(mHtcFastScroller != null)
		{
			// The scroller is drawn after the grid's own content, so it appears on top.
			mHtcFastScroller.draw(canvas);
		}
	}

	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if(mHtcFastScroller != null)
		{
			boolean intercepted = mHtcFastScroller.onInterceptTouchEvent(ev);
			if(intercepted)
				return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	public boolean isFlinging()
	{
		// Always reports no fling, whatever the grid is doing.
		return false;
	}

	public HtcFastScroller getFastScroller()
	{
		return mHtcFastScroller;
	}

	public int getCenterChildPosition()
	{
		return super.getSelectedItemPosition();
	}

	public void setAdapter(BaseAdapter adapter)
	{
		super.setAdapter(adapter);
	}

	public void setOnScrollListener(AlbumAbsListView.OnScrollListener listener)
	{
		// Kept so setSelection can signal the listener after programmatic jumps.
		this.listener = listener;
		super.setOnScrollListener(listener);
	}

	public void setOnCreateContextMenuListener(android.view.View.OnCreateContextMenuListener l)
	{
		super.setOnCreateContextMenuListener(l);
	}

}
