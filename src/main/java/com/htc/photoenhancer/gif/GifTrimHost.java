/*
 * Hosts a drag-and-drop gesture whose indicator lives in a separate window added through
 * WindowManager and positioned in screen coordinates. onInterceptTouchEvent records where this
 * layout sits on screen and, while dragging, hands the gesture to onTouchEvent. On each move,
 * onTouchEvent walks the child tree with findDropTarget to send enter, over and exit callbacks. On
 * release, drop picks the final target, asks it to accept and tells the drag source the outcome;
 * doAnimationForDragIcon can then run DropAnimationRunnable to glide the indicator to a
 * destination. mShouldThrowEvent, set when that animation starts and cleared by removeIndicator,
 * makes both touch methods consume every event meanwhile.
 */
package com.htc.photoenhancer.gif;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.htc.photoenhancer.widget.DragSource;
import com.htc.photoenhancer.widget.DropObject;

/**
 * Layout that tracks a drag indicator shown in its own window through WindowManager. It reports
 * enter, over, exit and drop to the DropObject children under the finger, and swallows all
 * touches while the drop animation plays.
 */
public class GifTrimHost extends RelativeLayout implements
											ViewTreeObserver.OnTouchModeChangeListener,DragController
{

	static final String TAG = GifTrimHost.class.getName();
	
	private float mLastMotionX;
	private float mLastMotionY;
	/**
	 * Subtracted together with mTouchOffsetX from the finger x to get the indicator's left edge in
	 * local coordinates.
	 */
	private int mBitmapOffsetX;
	private int mBitmapOffsetY;
	private boolean mDragging;
	/**
	 * Raw screen position minus local position from the last intercepted event, that is this
	 * layout's screen offset; moveIndicator adds it and doAnimationForDragIcon subtracts it.
	 */
	private float mCorOffsetX;
	private float mCorOffsetY;
	/**
	 * 用户拖拽的view
	 */
	private RelativeLayout mDragView;
	private float mTouchOffsetX;
	private float mTouchOffsetY;
	private WindowManager.LayoutParams mWindowParams;
	private WindowManager mWindowManager;
	private Rect mDragRect = new Rect();
	private DropAnimationRunnable mDropAnimationRunnable;
	private boolean mShouldDrop;
	private final Rect mRect = new Rect();
	/**
	 * Shared output buffer that findDropTarget fills, reused on every move and drop.
	 */
	private final int[] mDropCoordinates = new int[2];
	private DropObject mLastDropTarget;
	/**
	 * Package-visible because DropAnimationRunnable passes it to the drag source when the
	 * animation ends.
	 */
	DropObject mDropTarget;
	private Object mDragInfo;
	/**
	 * Indicator top-left at drop time, used as the animation start point.
	 */
	private float mSourceX;
	private float mSourceY;
	/**
	 * Checked by DropAnimationRunnable after each frame to end the animation early.
	 */
	boolean mShouldStopFling;
	
	DragSource mGifDragSource;
	boolean mShouldThrowEvent = false;
	public boolean isDragging(){
		return mDragging;
	}
	
	public GifTrimHost(Context context) {
		super(context);
		mDropAnimationRunnable = new DropAnimationRunnable(this);
	}

	public GifTrimHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDropAnimationRunnable = new DropAnimationRunnable(this);
	}
	
	@Override
	public void onTouchModeChanged(boolean isInTouchMode) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Log.d(TAG, "onTouchEvent +");
		
		// While the drop animation plays, every touch is consumed and ignored.
		if (mShouldThrowEvent){
			return true;
		}
		else if (!mDragging){
			return false;
		}
		
		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();
		
		switch (action){
		case MotionEvent.ACTION_DOWN:
			Log.d(TAG, "onTouchEvent : ACTION_DOWN" );
			mLastMotionX = x;
			mLastMotionY = y;
			
			break;
		case MotionEvent.ACTION_MOVE:
			Log.d(TAG, "onTouchEvent : ACTION_MOVE" );
			final int vWidth = mDragView.getWidth();
			final int vHeight = mDragView.getHeight();
			final int offsetX = mBitmapOffsetX;
			final int offsetY = mBitmapOffsetY;
			final float touchX = mTouchOffsetX;
			final float touchY = mTouchOffsetY;
			final float lastX = mLastMotionX;
			final float lastY = mLastMotionY;

			// calculate rect to refresh
			final int oldX = (int) (lastX - touchX - offsetX);
			final int oldY = (int) (lastY - touchY - offsetY);

			final int oldLeft = oldX;
			final int oldTop = oldY;
			mRect.set(oldLeft - 1, oldTop - 1,
					oldLeft + vWidth + 1, oldTop + vHeight + 1);

			final int newY = (int) (y - touchY - offsetY);
			final int newX = (int) (x - touchX - offsetX);

			mRect.union(newX - 1, newY - 1,
					newX + vWidth + 1, newY + vHeight + 1);

			mLastMotionY = y;
			mLastMotionX = x;

			final int[] dropCoordinates = mDropCoordinates;
			DropObject dropTarget = findDropTarget(
					(int) x, (int) y, dropCoordinates);
			// With no target, only the previous one gets exit. Staying on the same target sends
			// over. Switching sends exit to the old target, then enter to the new one.
			if (dropTarget == null) {
				if (mLastDropTarget != null) {
					mLastDropTarget.onObjDragExit(mGifDragSource,
							dropCoordinates[0], dropCoordinates[1],
							(int) mTouchOffsetX, (int) mTouchOffsetY,
							mDragInfo,mDragView);
				}
			} else {
				if (mLastDropTarget == dropTarget) {
					dropTarget.onObjDragOver(mGifDragSource,
							dropCoordinates[0], dropCoordinates[1],
							(int) mTouchOffsetX, (int) mTouchOffsetY,
							mDragInfo);
				} else {
					if (mLastDropTarget != null) {
						mLastDropTarget.onObjDragExit(mGifDragSource,
								dropCoordinates[0], dropCoordinates[1],
								(int) mTouchOffsetX, (int) mTouchOffsetY,
								mDragInfo,mDragView);
					}
					dropTarget.onObjDragEnter(mGifDragSource,
							dropCoordinates[0], dropCoordinates[1],
							(int) mTouchOffsetX, (int) mTouchOffsetY,
							mDragInfo,mDragView);
				}
			}
			invalidate(mRect);
			// Remembered so the next move can tell over from enter and exit.
			mLastDropTarget = dropTarget;
			break;
		case MotionEvent.ACTION_CANCEL:
			Log.d(TAG, "onTouchEvent : ACTION_CANCEL" );
			endDrag();
			break;
		case MotionEvent.ACTION_UP:
			Log.d(TAG, "onTouchEvent : ACTION_UP" );
			// drop runs before endDrag and compares against the target recorded on the last move.
			if (mShouldDrop){
				drop(x, y);
				mShouldDrop = false;
			}
			endDrag();
			break;
		}		
		
		Log.d(TAG, "onTouchEvent -");
		return true;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		Log.d(TAG, "onInterceptTouchEvent +");
		if (mShouldThrowEvent){
			return true;
		}
		
		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();

		// Refreshed on every intercepted event so moveIndicator stays aligned if the layout moves
		// on screen.
		mCorOffsetX = ev.getRawX() - x;
		mCorOffsetY = ev.getRawY() - y;

		switch (action){
		case MotionEvent.ACTION_DOWN:
			Log.d(TAG, "onInterceptTouchEvent : ACTION_DOWN" );
			mLastMotionX = x;
			mLastMotionY = y;

			mLastDropTarget = null;
			break;
		// No break here: a cancel falls through and is handled like an up, including a drop
		// attempt.
		case MotionEvent.ACTION_CANCEL:
			Log.d(TAG, "onInterceptTouchEvent : ACTION_CANCEL" );
		case MotionEvent.ACTION_UP:
			Log.d(TAG, "onInterceptTouchEvent : ACTION_UP" );
			// mShouldDrop is cleared only when drop reports that a target was found.
			if (mShouldDrop && drop(x, y)) {
				mShouldDrop = false;
			}
			endDrag();
			break;
		case MotionEvent.ACTION_MOVE:
			Log.d(TAG, "onInterceptTouchEvent : ACTION_MOVE" );
			break;
		}
		Log.d(TAG, "onInterceptTouchEvent -");
		// Returning true while dragging takes the rest of the gesture from children, so
		// onTouchEvent receives it.
		return mDragging;
	}
	
	DropObject findDropTarget(int x, int y, int[] dropCoordinates) {
		return findDropTarget(this, x, y, dropCoordinates);
	}
	
	/**
	 * Searches children from last to first and skips any that are not VISIBLE. Coordinates are
	 * shifted by the container's scroll and, before recursing, into the child's frame; the deepest
	 * DropObject hit is returned. dropCoordinates receives the x and y in effect at that point:
	 * view-local for a group, the caller's unscrolled values otherwise.
	 */
	private DropObject findDropTarget(ViewGroup container, int x, int y,
			int[] dropCoordinates) {
		final Rect dragRect = mDragRect;

		final int count = container.getChildCount();
		int currentX;
		int currentY;
		
		currentX = x + container.getScrollX();
		currentY = y + container.getScrollY();
		Log.d(TAG, "container scrollX = " + container.getScrollX() + "; scrollY = " + container.getScrollY());

		for (int i = count - 1; i >= 0; i--) {
			final View view = container.getChildAt(i);
			if (view.getVisibility() != View.VISIBLE){
				continue;
			}

			view.getHitRect(dragRect);
			
			// A gallery's hit area is widened: top and left move out by half its height and width,
			// bottom and right by its full height and width. Example: (0,100)-(200,150) becomes
			// (-100,75)-(400,200).
			if (view instanceof GifTrimTwoWayGallery){
				//要擴張rect的範圍
				dragRect.top -= view.getHeight()/2;
				dragRect.bottom += view.getHeight();
				dragRect.left -= view.getWidth()/2;
				dragRect.right += view.getWidth();
				
				dragRect.set(dragRect.left, dragRect.top, dragRect.right, dragRect.bottom);
			}
			
			if (dragRect.contains(currentX, currentY)) {
				DropObject target = null;
				// The child with id android.R.id.tabcontent and its whole subtree are never
				// targets.
				if (view.getId() != android.R.id.tabcontent) {
					if (view instanceof ViewGroup) {
						// Reassigning x and y here also changes what a DropObject group reports in
						// dropCoordinates below.
						x = currentX - view.getLeft();
						y = currentY - view.getTop();
						target = findDropTarget((ViewGroup) view, x, y, dropCoordinates);
					}
					if (target != null) {
						return target;
					}
					
					if (view instanceof DropObject) {
						dropCoordinates[0] = x;
						dropCoordinates[1] = y;
						return (DropObject) view;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Call this method to drop the object being dragged right now.
	 *
	 * @param x The x coordinate of the drop
	 * @param y The y coordinates of the drop
	 */
	private boolean drop(float x, float y) {
		// Indicator top-left at the last move, kept as the start point for doAnimationForDragIcon.
		mSourceX = mLastMotionX - mTouchOffsetX - mBitmapOffsetX;
		mSourceY = mLastMotionY - mTouchOffsetY - mBitmapOffsetY;
		invalidate();
		
		final int[] dropCoordinates = mDropCoordinates;
		DropObject dropTarget = findDropTarget((int) x, (int) y, dropCoordinates);
		// If the release lands on a different target than the last move, the previous target still
		// gets its exit.
		if (mLastDropTarget != null) {
			if (dropTarget != null) {
				if (mLastDropTarget != dropTarget){
					mLastDropTarget.onObjDragExit(mGifDragSource, dropCoordinates[0],
							dropCoordinates[1], (int) mTouchOffsetX,
							(int) mTouchOffsetY, mDragInfo,mDragView);
				}
			}
		}
		mDropTarget = dropTarget;
		
		DragSource source = mGifDragSource;

		boolean result = false;

		if (dropTarget != null) {
			DropObject dropTargetListener = dropTarget;
			// The final target receives exit first, then acceptDrop is checked again at the
			// release point; either way, finding a target makes the result true.
			dropTargetListener.onObjDragExit(source, dropCoordinates[0], dropCoordinates[1],
					(int) mTouchOffsetX, (int) mTouchOffsetY, mDragInfo,mDragView);
			// 再校验一次是否可以接受。
			if (dropTargetListener.acceptDrop(source, dropCoordinates[0], dropCoordinates[1],
					(int) mTouchOffsetX, (int) mTouchOffsetY, mDragInfo)) {
				Log.d(TAG, "accept drop");
				dropTargetListener.onObjDrop(source, dropCoordinates[0], dropCoordinates[1],
						(int) mTouchOffsetX, (int) mTouchOffsetY, mDragInfo);
				
				source.onDropCompleted((View) dropTarget, true);
				result = true;
			} else {
				source.onDropCompleted((View) dropTarget, false);
				result = true;
			}
		} else {
			// 没有找到放置目标
			GifTrimTwoWayGallery gallery = (GifTrimTwoWayGallery)source;
			gallery.setShrinkedPosition(-1);

			source.onDropCompleted((View) dropTarget, false);
		}

		return result;
	}
	
	private void endDrag() {
		if (mDragging) {
			mDragging = false;
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		Log.d(TAG, "dispatchDraw +");
		super.dispatchDraw(canvas);
		
		if (mDragging) {
			// While dragging, each redraw repositions the indicator window at the last finger
			// point less the touch and bitmap offsets.
			moveIndicator(mLastMotionX - mTouchOffsetX
					- mBitmapOffsetX,
					mLastMotionY - mTouchOffsetY
							- mBitmapOffsetY);
		}
		Log.d(TAG, "dispatchDraw -");
	}

	final void moveIndicator(float x,float y) {
		Log.d(TAG, "moveIndicator +");
		if (mDragView != null) {
			// Window parameters are in screen space, so the local point is shifted by this
			// layout's screen offset.
			mWindowParams.x = (int) (mCorOffsetX + x);
			mWindowParams.y = (int) (mCorOffsetY + y);
			// An INVISIBLE indicator is made visible the first time it is positioned.
			if (mDragView.getVisibility() == View.INVISIBLE){
				Log.d(TAG, "mDragView change to visible" );
				mDragView.setVisibility(View.VISIBLE);
			}
			mWindowManager.updateViewLayout(mDragView, mWindowParams);
			
			Log.d(TAG, "moveIndicator -");
		}
	}

	void doAnimationForDragIcon(float x, float y) {
		Log.d(TAG, "doAnimationForDragIcon +");
		Log.d(TAG, "doAnimationForDragIcon: x = " + x + ", y = " + y);
		
		// 目标坐标换算为本视图坐标
		x = x - mCorOffsetX;
		y = y - mCorOffsetY;
		
	    mDropAnimationRunnable.startUsingPositions((int)mSourceX,(int)mSourceY,(int)x,(int)y);
	    Log.d(TAG, "doAnimationForDragIcon -");
	}
	
	void removeIndicator() {
		if (mDragView != null) {
			WindowManager windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
			Log.d(TAG, "remove indicator view");
			// Takes the indicator window off screen; the null below keeps a second call from
			// removing it again.
			windowManager.removeView(mDragView);
			mDragView = null;
		}
		
		// Clearing these lets touches through again and ends any drag state.
		mShouldThrowEvent = false;
		
		mDragging = false;
	}
	
	DropAnimationRunnable getDropAnimationRunnable(){
		return mDropAnimationRunnable;
	}
}
