package com.htc.album.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * The older gallery's adapter view: the platform's adapter view whose listeners also hear when a
 * strip scrolls into a slot.
 */
public abstract class AlbumAdapterView<T extends Adapter> extends AdapterView<T> {

	public interface OnItemClickListener {
		void onItemClick(AlbumAdapterView<?> parent, View view, int position, long id);
	}

	public interface OnItemSelectedListener {
		void onItemSelected(AlbumAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(AlbumAdapterView<?> parent);

		/** The view started scrolling, or came to rest in a slot (scrollEnd). */
		void onScrollStateChanged(AlbumAdapterView<?> parent, boolean scrollEnd);
	}

	public AlbumAdapterView(Context context) {
		super(context);
	}

	public AlbumAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
