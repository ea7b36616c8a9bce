/*
 * Lays out and scrolls a grid from two values: the first shown position, kept at a row start, and
 * mFirstTop, the first row's offset from the top padding. layoutChildren rebuilds every child from
 * those two values on each layout or scroll step, asking the adapter for a new view each time.
 * Touch moves and fling frames call trackMotionScroll, which shifts mFirstTop, steps whole rows on
 * and off the top, and clamps at the first and last row. The data-set observer and the setters
 * keep the position and the selection in range. Subclasses override the package-private hooks to
 * change borders, boundaries and fling behaviour.
 */
package com.htc.album.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

import com.htc.widget.EaseOutCubic;
import com.htc.widget.HtcScroller;

/**
 * The older gallery's grid: lays an adapter's views out in rows of columns from the first
 * visible position, scrolls them by touch and fling, and tells its listeners of clicks,
 * selection and scrolling. Subclasses shape the scrolling through the hooks (boundaries,
 * onUp, onFling, the fling runnable).
 */
public abstract class AlbumGridView extends AlbumAbsListView {

	/** Touch modes: at rest, finger down, dragging, flinging. */
	static final int TOUCH_MODE_REST = -1;
	/**
	 * The finger is down but has not passed the touch slop; a finger lifted in this mode counts as
	 * a tap.
	 */
	static final int TOUCH_MODE_DOWN = 0;
	static final int TOUCH_MODE_SCROLL = 3;
	static final int TOUCH_MODE_FLING = 4;

	final Rect mListPadding = new Rect();
	/**
	 * Kept a multiple of mNumColumns: it is the index of the leftmost item in the first laid-out
	 * row.
	 */
	int mFirstPosition;
	/**
	 * Cached adapter count, refreshed only by setAdapter and the data-set observer.
	 */
	int mItemCount;
	FlingRunnable mFlingRunnable;
	int mTouchMode = TOUCH_MODE_REST;
	/**
	 * Before each scroll step these record the first position and the first child's top;
	 * trackMotionScroll then derives the new top from the step.
	 */
	int mMotionPosition;
	int mMotionViewOriginalTop;
	int mMotionViewNewTop;

	private ListAdapter mAdapter;
	/**
	 * INVALID_POSITION when nothing is selected; getSelectedView then finds no child and returns
	 * null.
	 */
	private int mSelectedPosition = INVALID_POSITION;
	private int mNumColumns = 1;
	private int mHorizontalSpacing;
	private int mVerticalSpacing;
	/** The first row's top, from the top padding (negative once scrolled into it). */
	private int mFirstTop;
	private int mDownY;
	private int mLastY;
	private VelocityTracker mVelocityTracker;
	/**
	 * How far a finger must move from its down point before the touch becomes a drag.
	 */
	private final int mTouchSlop;
	private final int mMinimumVelocity;
	private final int mMaximumVelocity;
	private OnScrollListener mOnScrollListener;
	/**
	 * The last state reported, so the listener hears only about changes.
	 */
	private int mLastScrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private AlbumAdapterView.OnItemClickListener mItemClickListener;
	private AlbumAdapterView.OnItemSelectedListener mItemSelectedListener;
	private Drawable mSelector;
	private boolean mDrawSelectorOnTop;
	private boolean mScrollingCacheEnabled;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mItemCount = mAdapter == null ? 0 : mAdapter.getCount();
			// If the first row now lies past the end, jump to the last row's start; for example,
			// 10 items in 3 columns gives 9 / 3 * 3 = 9.
			if (mFirstPosition >= mItemCount) {
				mFirstPosition = Math.max(0, (mItemCount - 1) / mNumColumns * mNumColumns);
				mFirstTop = 0;
			}
			// With an empty adapter this gives -1, which equals INVALID_POSITION.
			if (mSelectedPosition >= mItemCount) mSelectedPosition = mItemCount - 1;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			// An invalidated data set is handled like a change: the grid recounts from the
			// adapter.
			onChanged();
		}
	};

	public AlbumGridView(Context context) {
		this(context, null);
	}

	public AlbumGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AlbumGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinimumVelocity = vc.getScaledMinimumFlingVelocity();
		mMaximumVelocity = vc.getScaledMaximumFlingVelocity();
		setWillNotDraw(false);
		setClickable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Unregisters from the old adapter before switching, so its later changes no longer reach
		// this grid.
		if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		// A new adapter starts at the top with nothing selected.
		mFirstPosition = 0;
		mFirstTop = 0;
		mSelectedPosition = INVALID_POSITION;
		mItemCount = adapter == null ? 0 : adapter.getCount();
		if (adapter != null) adapter.registerDataSetObserver(mObserver);
		requestLayout();
	}

	@Override
	public int getCount() {
		return mItemCount;
	}

	@Override
	public int getFirstVisiblePosition() {
		return mFirstPosition;
	}

	@Override
	public int getLastVisiblePosition() {
		// With no children this returns mFirstPosition - 1, so every position counts as not shown.
		return mFirstPosition + getChildCount() - 1;
	}

	@Override
	public int getSelectedItemPosition() {
		return mSelectedPosition;
	}

	@Override
	public View getSelectedView() {
		// The child index is the offset from the first shown position; an out-of-range index gives
		// null.
		return getChildAt(mSelectedPosition - mFirstPosition);
	}

	/** Selects the item and scrolls its row to the top when it is not shown. */
	@Override
	public void setSelection(int position) {
		// An empty grid or a negative position clears the selection without telling the listener.
		if (mItemCount == 0 || position < 0) {
			mSelectedPosition = INVALID_POSITION;
			return;
		}
		// Positions past the end clamp to the last item.
		mSelectedPosition = Math.min(position, mItemCount - 1);
		if (mSelectedPosition < mFirstPosition || mSelectedPosition > getLastVisiblePosition()
				|| getChildCount() == 0) {
			// Rounds down to the row start; for example, position 7 in 3 columns puts row 6 at the
			// top.
			mFirstPosition = mSelectedPosition / mNumColumns * mNumColumns;
			mFirstTop = 0;
			// Lays out immediately so that getSelectedView below finds the new child instead of
			// waiting for the requested layout.
			layoutChildren();
		}
		requestLayout();
		invalidate();
		if (mItemSelectedListener != null) {
			// mAdapter cannot be null here, because mItemCount is non-zero only while an adapter
			// is set.
			mItemSelectedListener.onItemSelected(this, getSelectedView(), mSelectedPosition,
					mAdapter.getItemId(mSelectedPosition));
		}
	}

	public int getNumColumns() {
		return mNumColumns;
	}

	public void setNumColumns(int numColumns) {
		// Values below one are treated as one column.
		int columns = Math.max(1, numColumns);
		if (columns == mNumColumns) return;
		mNumColumns = columns;
		// Re-aligns the first position to a row start at the new width; for example, 7 with 4
		// columns becomes 4.
		mFirstPosition = mFirstPosition / columns * columns;
		requestLayout();
	}

	public int getVerticalSpacing() {
		return mVerticalSpacing;
	}

	public void setVerticalSpacing(int verticalSpacing) {
		mVerticalSpacing = verticalSpacing;
		requestLayout();
	}

	public void setHorizontalSpacing(int horizontalSpacing) {
		mHorizontalSpacing = horizontalSpacing;
		requestLayout();
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	public void setOnItemClickListener(AlbumAdapterView.OnItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnItemSelectedListener(AlbumAdapterView.OnItemSelectedListener listener) {
		mItemSelectedListener = listener;
	}

	public void setSelector(int resId) {
		// Setting the callback lets the selector ask this view to redraw, and verifyDrawable
		// accepts it.
		mSelector = getContext().getDrawable(resId);
		if (mSelector != null) mSelector.setCallback(this);
	}

	public void setDrawSelectorOnTop(boolean onTop) {
		mDrawSelectorOnTop = onTop;
	}

	public void setScrollingCacheEnabled(boolean enabled) {
		mScrollingCacheEnabled = enabled;
	}

	public boolean isFlinging() {
		return mTouchMode == TOUCH_MODE_FLING;
	}

	/** Extra room above the first row and below the last one (none in this grid). */
	int getTopBorderHeight() {
		return 0;
	}

	int getBottomBorderHeight() {
		return 0;
	}

	/** How far the first row may be dragged below the top padding. */
	int getTopBoundary() {
		return 0;
	}

	/** How far the last row may be dragged above the bottom padding. */
	int getBottomBoundary() {
		return 0;
	}

	/** A touch down stops a running fling. */
	boolean enableStopScrollNow() {
		return mTouchMode == TOUCH_MODE_FLING;
	}

	/** Told when a scroll met the first or last row (a fling then ends in its runnable). */
	void onScrollToBoundary() {
	}

	/** Puts the selection back on a shown item; true when it moved. */
	boolean resurrectSelection() {
		if (getChildCount() == 0) return false;
		if (mSelectedPosition >= mFirstPosition && mSelectedPosition <= getLastVisiblePosition()) return false;
		mSelectedPosition = mFirstPosition;
		invalidate();
		return true;
	}

	FlingRunnable getDefaultFlingRunnable() {
		return new FlingRunnable();
	}

	/** The finger left the screen without a fling. */
	void onUp() {
		mTouchMode = TOUCH_MODE_REST;
		reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The finger left the screen at velocityY (positive: downwards). */
	void onFling(int velocityY) {
		// The runnable is created once, on first use, through the overridable hook.
		if (mFlingRunnable == null) mFlingRunnable = getDefaultFlingRunnable();
		reportScrollStateChange(OnScrollListener.SCROLL_STATE_FLING);
		// Negated so that a downward finger fling (positive) gives a negative scroller distance;
		// run turns that into positive deltas, which move the rows down.
		mFlingRunnable.start(-velocityY);
	}

	void reportScrollStateChange(int newState) {
		if (newState == mLastScrollState) return;
		mLastScrollState = newState;
		if (mOnScrollListener != null) mOnScrollListener.onScrollStateChanged(this, newState);
	}

	void clearScrollingCache() {
		// Runs only when the scrolling cache is enabled.
		if (mScrollingCacheEnabled) setChildrenDrawingCacheEnabled(false);
	}

	/** A drag by y since the touch down, incrementalDeltaY since the last move, kept within the boundaries. */
	void trackMotionScrollWithConstrain(int y, int incrementalDeltaY) {
		trackMotionScroll(y, incrementalDeltaY);
	}

	/**
	 * Moves the rows by incrementalDeltaY (positive: down), keeping them within the boundaries;
	 * true when they met the first or last row.
	 */
	boolean trackMotionScroll(int deltaY, int incrementalDeltaY) {
		// Recorded even when nothing is laid out and the method returns early.
		mMotionViewNewTop = mMotionViewOriginalTop + incrementalDeltaY;
		// There is nothing to move, so this is reported as a boundary and any fling ends.
		if (mItemCount == 0 || getChildCount() == 0) return true;
		mFirstTop += incrementalDeltaY;
		// Every row step uses the first child's height plus the spacing; the guard against zero
		// keeps the loops below from running forever.
		int rowStep = getChildAt(0).getHeight() + mVerticalSpacing;
		if (rowStep <= 0) rowStep = 1;
		// Brings earlier rows in while there is room above the first row; for example, a top of 30
		// with a step of 100 moves back one row and leaves a top of -70.
		while (mFirstTop > 0 && mFirstPosition > 0) {
			mFirstPosition -= mNumColumns;
			mFirstTop -= rowStep;
		}
		int lastRowStart = (mItemCount - 1) / mNumColumns * mNumColumns;
		// Drops rows off the top once the first row is wholly above the padding, but never goes
		// past the last row's start.
		while (mFirstTop + rowStep <= 0 && mFirstPosition < lastRowStart) {
			mFirstPosition += mNumColumns;
			mFirstTop += rowStep;
		}
		boolean atBoundary = false;
		int top = getTopBoundary() + getTopBorderHeight();
		// At the first row, a top below the allowed boundary is pinned to it; with this class's
		// zero hooks, the top row cannot be pulled below the padding.
		if (mFirstPosition == 0 && mFirstTop > top) {
			mFirstTop = top;
			atBoundary = true;
		}
		layoutChildren();
		View last = getChildAt(getChildCount() - 1);
		int bottomEdge = getHeight() - mListPadding.bottom - getBottomBorderHeight() - getBottomBoundary();
		// Only on an upward move, with the last item shown and a gap below it, are the rows pushed
		// back down to close the gap.
		if (getLastVisiblePosition() == mItemCount - 1 && last.getBottom() < bottomEdge && incrementalDeltaY < 0) {
			int shift = bottomEdge - last.getBottom();
			// When the first row is also shown (for example, when every item fits), the push is
			// capped so the top never passes its boundary.
			if (mFirstPosition == 0) shift = Math.min(shift, top - mFirstTop);
			if (shift > 0) {
				mFirstTop += shift;
				layoutChildren();
			}
			atBoundary = true;
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(this, mFirstPosition, getChildCount(), mItemCount);
		}
		if (atBoundary) onScrollToBoundary();
		invalidate();
		return atBoundary;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Children are not kept between passes, so every layout rebuilds them from the first
		// position and mFirstTop.
		layoutChildren();
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(this, mFirstPosition, getChildCount(), mItemCount);
		}
	}

	/** Makes the children again for the rows from mFirstPosition down to the bottom edge. */
	void layoutChildren() {
		mListPadding.set(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		// Every pass discards all children and asks the adapter for fresh views, passing no view
		// to reuse.
		removeAllViewsInLayout();
		// A zero width means the view has not been sized yet; the grid stays empty until a later
		// layout.
		if (mAdapter == null || mItemCount == 0 || getWidth() == 0) return;
		int width = getWidth() - mListPadding.left - mListPadding.right;
		// The inner width minus the gaps is shared between the columns; for example, 320 wide with
		// 3 columns and spacing 10 gives (320 - 20) / 3 = 100.
		int columnWidth = Math.max(1, (width - (mNumColumns - 1) * mHorizontalSpacing) / mNumColumns);
		int bottom = getHeight() - mListPadding.bottom;
		// A negative mFirstTop starts the first row partly above the top padding.
		int y = mListPadding.top + mFirstTop;
		int position = mFirstPosition;
		int childIndex = 0;
		// Rows are added until the items run out or the next row would start below the bottom
		// padding.
		while (position < mItemCount && y < bottom) {
			int rowHeight = 0;
			int rowStart = childIndex;
			for (int c = 0; c < mNumColumns && position < mItemCount; c++, position++) {
				View child = mAdapter.getView(position, null, this);
				LayoutParams lp = child.getLayoutParams();
				if (lp == null) lp = generateDefaultLayoutParams();
				// A positive fixed height is used exactly; wrap or match heights are measured
				// without a limit.
				int heightSpec = lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
						: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				child.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY), heightSpec);
				addViewInLayout(child, childIndex++, lp, true);
				// The row's height is its tallest cell, so shorter cells leave a gap beneath them.
				rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
			}
			for (int i = rowStart; i < childIndex; i++) {
				View child = getChildAt(i);
				int left = mListPadding.left + (i - rowStart) * (columnWidth + mHorizontalSpacing);
				child.layout(left, y, left + columnWidth, y + child.getMeasuredHeight());
				// Children are added in position order, so i is also the offset from
				// mFirstPosition.
				child.setSelected(mFirstPosition + i == mSelectedPosition);
			}
			y += rowHeight + mVerticalSpacing;
		}
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Takes every touch away from the children, so taps are resolved by clickAt instead.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled()) return false;
		if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// A down during a fling stops it and goes straight to dragging, so the stopping
				// touch neither clicks nor has to pass the slop.
				if (enableStopScrollNow() && mFlingRunnable != null) {
					mFlingRunnable.stop();
					mFlingRunnable.mScroller.abortAnimation();
					mTouchMode = TOUCH_MODE_SCROLL;
				} else {
					mTouchMode = TOUCH_MODE_DOWN;
				}
				mDownY = mLastY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				// Passing the slop starts a drag; resetting mLastY keeps the slop distance itself
				// from jumping the rows.
				if (mTouchMode == TOUCH_MODE_DOWN && Math.abs(y - mDownY) > mTouchSlop) {
					mTouchMode = TOUCH_MODE_SCROLL;
					mLastY = y;
					reportScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				}
				if (mTouchMode == TOUCH_MODE_SCROLL && y != mLastY && getChildCount() > 0) {
					mMotionPosition = mFirstPosition;
					mMotionViewOriginalTop = getChildAt(0).getTop();
					// The first argument is the drag since the down point, the second the step
					// since the last move.
					trackMotionScrollWithConstrain(y - mDownY, y - mLastY);
					mLastY = y;
				}
				break;
			case MotionEvent.ACTION_UP:
				// A touch that never passed the slop is a tap.
				if (mTouchMode == TOUCH_MODE_DOWN) {
					mTouchMode = TOUCH_MODE_REST;
					clickAt((int) ev.getX(), y);
				} else if (mTouchMode == TOUCH_MODE_SCROLL) {
					// Velocity in pixels per second, capped at the system maximum.
					mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
					int velocity = (int) mVelocityTracker.getYVelocity();
					if (Math.abs(velocity) > mMinimumVelocity && getChildCount() > 0) {
						onFling(velocity);
					} else {
						onUp();
					}
				}
				recycleVelocityTracker();
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancel during a fling leaves the fling running.
				if (mTouchMode != TOUCH_MODE_FLING) onUp();
				recycleVelocityTracker();
				break;
			default:
				break;
		}
		return true;
	}

	private void recycleVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/** A tap on a child selects its item and tells the click listener. */
	private void clickAt(int x, int y) {
		// Only the first child whose bounds hold the point counts; a tap in the spacing between
		// cells hits nothing.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				int position = mFirstPosition + i;
				mSelectedPosition = position;
				invalidate();
				playSoundEffect(android.view.SoundEffectConstants.CLICK);
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(this, child, position, mAdapter.getItemId(position));
				}
				return;
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn before the children, so the selector shows behind them, unless it is set to draw
		// on top.
		if (!mDrawSelectorOnTop) drawSelector(canvas);
		super.dispatchDraw(canvas);
		if (mDrawSelectorOnTop) drawSelector(canvas);
	}

	private void drawSelector(Canvas canvas) {
		View selected = getSelectedView();
		if (mSelector == null || selected == null) return;
		mSelector.setBounds(selected.getLeft(), selected.getTop(), selected.getRight(), selected.getBottom());
		mSelector.setState(selected.getDrawableState());
		mSelector.draw(canvas);
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Lets the selector's invalidations redraw this view.
		return who == mSelector || super.verifyDrawable(who);
	}

	/** Scrolls the rows by a fling's velocity, frame by frame, slowing down until it stops. */
	class FlingRunnable implements Runnable {
		final HtcScroller mScroller;
		int mLastFlingY;

		FlingRunnable() {
			mScroller = new HtcScroller(getContext());
		}

		/** initialVelocity in pixels a second (negative: the rows move down). */
		void start(int initialVelocity) {
			// A constant deceleration scaled by screen density and the system scroll friction. The
			// distance is v²/(2a) and the time is |v|/a; for example, with a = 1000 px/s² and v =
			// 2000 px/s the fling covers 2000 px in 2000 ms.
			float deceleration = 9.81f * 39.37f * getResources().getDisplayMetrics().density * 160f
					* ViewConfiguration.getScrollFriction();
			// Squaring loses the sign, so it is restored from the velocity.
			int distance = (int) Math.signum(initialVelocity)
					* (int) (initialVelocity * (float) initialVelocity / (2 * deceleration));
			int duration = (int) (1000 * Math.abs(initialVelocity) / deceleration);
			mLastFlingY = 0;
			// The duration is at least 1 ms, so a very small velocity still starts a valid scroll.
			mScroller.startScroll(0, 0, 0, distance, Math.max(1, duration), new EaseOutCubic());
			mTouchMode = TOUCH_MODE_FLING;
			post(this);
		}

		void stop() {
			// Only removes the pending frame; the touch mode and the reported scroll state are
			// left to the caller.
			removeCallbacks(this);
		}

		protected void endFling() {
			mTouchMode = TOUCH_MODE_REST;
			removeCallbacks(this);
			reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
			clearScrollingCache();
		}

		public void run() {
			// A frame posted before a touch or an end changed the mode does nothing.
			if (mTouchMode != TOUCH_MODE_FLING) return;
			if (mItemCount == 0 || getChildCount() == 0) {
				endFling();
				return;
			}
			boolean more = mScroller.computeScrollOffset();
			int y = mScroller.getCurrY();
			// The scroller counts from 0 toward the distance; the negated change since the last
			// frame is the step the rows move.
			int delta = mLastFlingY - y;
			mMotionPosition = mFirstPosition;
			mMotionViewOriginalTop = getChildAt(0).getTop();
			boolean atBoundary = trackMotionScroll(delta, delta);
			// Posts another frame only while the scroller is still running, no boundary was met,
			// and nothing else has changed the mode.
			if (more && !atBoundary && mTouchMode == TOUCH_MODE_FLING) {
				mLastFlingY = y;
				post(this);
			} else if (mTouchMode == TOUCH_MODE_FLING) {
				endFling();
			}
		}
	}
}
