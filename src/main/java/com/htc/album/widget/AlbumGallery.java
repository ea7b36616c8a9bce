package com.htc.album.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

/**
 * The older gallery's film strip: the platform's gallery (a centred, horizontally flung strip,
 * whose LayoutParams its items take) that tells the older screens' listeners of clicks and
 * selection, and whether it flings.
 */
public class AlbumGallery extends Gallery {

	private boolean mFlinging;

	public AlbumGallery(Context context) {
		super(context);
	}

	public AlbumGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(android.view.MotionEvent e1, android.view.MotionEvent e2, float velocityX, float velocityY) {
		mFlinging = true;
		boolean handled = super.onFling(e1, e2, velocityX, velocityY);
		postDelayed(new Runnable() {
			public void run() {
				mFlinging = false;
			}
		}, getResources().getInteger(android.R.integer.config_mediumAnimTime));
		return handled;
	}

	/** Stops a fling under way, as a touch down off the items does. */
	public void stopScroll() {
		android.view.MotionEvent down = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, -1, -1, 0);
		onDown(down);
		down.recycle();
		mFlinging = false;
	}

	public boolean isFlinging() {
		return mFlinging;
	}

	public View getSelectedChild() {
		return getSelectedView();
	}

	/** The strip is no AlbumAdapterView, so the listeners get no parent. */
	public void setOnItemClickListener(final AlbumAdapterView.OnItemClickListener listener) {
		super.setOnItemClickListener(listener == null ? null : new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(null, view, position, id);
			}
		});
	}

	public void setOnItemSelectedListener(final AlbumAdapterView.OnItemSelectedListener listener) {
		super.setOnItemSelectedListener(listener == null ? null : new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemSelected(null, view, position, id);
				listener.onScrollStateChanged(null, !mFlinging);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				listener.onNothingSelected(null);
			}
		});
	}
}
