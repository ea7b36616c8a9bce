package com.htc.album.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

/** The older gallery's scrolling list of an adapter's views, which tells a listener how it scrolls. */
public abstract class AlbumAbsListView extends AlbumAdapterView<ListAdapter> {

	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(AlbumAbsListView view, int scrollState);

		void onScroll(AlbumAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	public AlbumAbsListView(Context context) {
		super(context);
	}

	public AlbumAbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
