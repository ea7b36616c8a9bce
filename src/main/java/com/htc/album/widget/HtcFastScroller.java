package com.htc.album.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

/**
 * The fast-scroll thumb of the older gallery's lists: a bar at the grid's right edge showing
 * where the shown rows lie; dragging it jumps the grid to the item at that height.
 */
public class HtcFastScroller {

	private final AlbumGridView mList;
	private final Paint mPaint = new Paint();
	private final int mThumbWidth;
	private int mWidth;
	private int mHeight;
	private boolean mDragging;

	public HtcFastScroller(Context context, AlbumGridView list) {
		mList = list;
		mThumbWidth = (int) (16 * context.getResources().getDisplayMetrics().density);
		mPaint.setColor(0xC0808080);
	}

	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
	}

	/** Only when there are more items than shown can the thumb be dragged. */
	private boolean isShown() {
		return mList.getCount() > mList.getChildCount() && mHeight > 0;
	}

	private boolean isOnThumb(MotionEvent ev) {
		return isShown() && ev.getX() >= mWidth - mThumbWidth;
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return ev.getActionMasked() == MotionEvent.ACTION_DOWN && isOnThumb(ev);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDragging = isOnThumb(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDragging) {
					float fraction = Math.max(0f, Math.min(1f, ev.getY() / mHeight));
					mList.setSelection((int) (fraction * (mList.getCount() - 1)));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				boolean was = mDragging;
				mDragging = false;
				return was;
			default:
				break;
		}
		return mDragging;
	}

	/** The grid scrolled: the thumb is drawn at the new place. */
	public void onScroll(AlbumAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mList.invalidate();
	}

	public void draw(Canvas canvas) {
		if (!isShown()) return;
		int count = mList.getCount();
		int top = mHeight * mList.getFirstVisiblePosition() / count;
		int bottom = Math.max(top + mThumbWidth, mHeight * (mList.getLastVisiblePosition() + 1) / count);
		canvas.drawRect(mWidth - mThumbWidth, top, mWidth, bottom, mPaint);
	}
}
