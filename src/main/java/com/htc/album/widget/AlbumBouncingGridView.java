/*
 * Adds rubber-band overscroll to a grid view when bouncing is enabled. A touch down checks whether
 * the grid already sits at its top or bottom edge and opens the matching boundary limit for that
 * gesture. Drags past an edge then move at half speed. On release, or when a fling ends past an
 * edge, a BouncingFlingRunnable animates the content back to the padded edge. Flings that would
 * travel farther than the estimated distance to the end of content become a fixed-distance eased
 * scroll. Cancel, selection changes, resurrected selection and an idle fling end close the limits
 * again, and mChildrenTotalHeight, set on each down, keeps short content returning to the top.
 */
package com.htc.album.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;

import com.htc.widget.EaseOutCubic;
import com.htc.widget.HtcScroller;

/**
 * Use to support grid view bouncing mode
 *
 */
public abstract class AlbumBouncingGridView extends AlbumGridView {

    /** The Constant SCROLL_OVER_BOUNDARY_THRESHOLD. */
    private static final int SCROLL_OVER_BOUNDARY_THRESHOLD = 0;
	
	/**
	 * children total height
	 */
	private int mChildrenTotalHeight = Integer.MAX_VALUE;
	
	/*
	 * bouncing enable.
	 */
	protected boolean mBouncingEnabled = true;

	/**
	 * enable scroll to over top boundary.
	 */
	private boolean mEnableScrollOverTopBoundary = false;

	/**
	 * enable scroll to over bottom boundary.
	 */
	private boolean mEnableScrollOverBottomBoundary = false;
	
    /** Deceleration while fling. */
    private final float mDeceleration;
    
    /** Calling activity */
    private Activity mContext;

	public AlbumBouncingGridView(Context context) {
		super(context);
		// Density times 160 gives pixels per inch, so the deceleration used by getTotalDistance is
		// in pixels and is fixed once per view from the system scroll friction.
		final float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
		mDeceleration = 385.826f * ppi * ViewConfiguration.getScrollFriction();
		// The cast means the view must be created with an Activity context, or construction throws
		// ClassCastException; the activity is later checked so no frames are posted once it is
		// finishing.
		mContext = (Activity)context;
	}

	public AlbumBouncingGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
		mDeceleration = 385.826f * ppi * ViewConfiguration.getScrollFriction();
		mContext = (Activity)context;
	}

	public AlbumBouncingGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final float ppi = context.getResources().getDisplayMetrics().density * 160.0f;
		mDeceleration = 385.826f * ppi * ViewConfiguration.getScrollFriction();
		mContext = (Activity)context;
	}
	
	/**
	 * Sets the bouncing enabled.
	 *
	 * @param enable the new bouncing enabled
	 */
	public void setBouncingEnabled(boolean enable) {
		mBouncingEnabled = enable;
	}
	
	@Override
	int getTopBoundary() {
		if (mBouncingEnabled && mEnableScrollOverTopBoundary) {
			// While the top limit is open for this gesture, the inner height between the list
			// paddings replaces the base limit.
			return getHeight() - mListPadding.top - mListPadding.bottom;
		}
		return super.getTopBoundary();
	}
	
	@Override
	int getBottomBoundary() {
		if (mBouncingEnabled && mEnableScrollOverBottomBoundary) {
			return getHeight() - mListPadding.top - mListPadding.bottom;
		}
		return super.getBottomBoundary();
	}
	
	@Override
	void trackMotionScrollWithConstrain(int y, int incrementalDeltaY) {
		if (mBouncingEnabled) {
			doTrackMotionScrollWithConstrain(y, incrementalDeltaY);
		} else {
			super.trackMotionScrollWithConstrain(y, incrementalDeltaY);
		}
	}
	
	/**
     * trakMotionScroll with contrain.
     * Margin over boundary is 1/2 movement distance.
     */
	private void doTrackMotionScrollWithConstrain(int y, int incrementalDeltaY) {
		// A positive y is a downward drag; halving both values past an edge gives the resistance,
		// e.g. a 40 px drag moves content 20 px, and with integer division a 1 px step moves
		// nothing.
		if (y > 0 && isOverTopBoundary()) {
			super.trackMotionScrollWithConstrain(y/2, incrementalDeltaY/2);
		} else if (y < 0 && isOverBottonBoundary()) {
			super.trackMotionScrollWithConstrain(y/2, incrementalDeltaY/2);
		} else {
			super.trackMotionScrollWithConstrain(y, incrementalDeltaY);
		}
	}
	
	/**
     * detect is reach over top boundary
     */
	private boolean isOverTopBoundary(){
		if (getChildCount() == 0) return false;
    	// Counts as over the top once adapter position 0 is attached and its top is at or below
    	// the padded top plus border, so an exact fit also returns true.
    	return (mFirstPosition == 0 && getChildAt(0).getTop() >= mListPadding.top + getTopBorderHeight() ? true : false);
    }

	/**
     * detect is reach over bottom boundary
     */
	private boolean isOverBottonBoundary() {
		if (getChildCount() == 0) return false;
        // The bottom is reached when the last adapter item is attached and its bottom is at or
        // above the padded bottom minus the border.
        return (mFirstPosition + getChildCount() == mItemCount && getChildAt(getChildCount() - 1).getBottom() <= getHeight() - mListPadding.bottom - getBottomBorderHeight() ? true : false);   	
	}
	
	@Override
	void onUp() {
		if (!mBouncingEnabled) {
			super.onUp();
		} else {
			// The casts below rely on this runnable being a BouncingFlingRunnable, which
			// getDefaultFlingRunnable returns while bouncing is enabled.
			if (mFlingRunnable == null) {
				mFlingRunnable = getDefaultFlingRunnable();
			}
			
			if (isOverTopBoundary()) {
				((BouncingFlingRunnable)mFlingRunnable).startByDistance(getChildAt(0).getTop() - mListPadding.top - getTopBorderHeight());
			}
			else if (isOverBottonBoundary()) {
				// The smaller of the gap below the content and the distance the first row sits
				// above the top edge wins. Example: view 800, no padding or borders, content 300
				// tall with first top -100 and last bottom 200. That gives 600 against 100, so the
				// content moves down 100 and rests at the top.
				int distanceToBottom = (getHeight() - mListPadding.bottom) - (getChildAt(getChildCount() - 1).getBottom()) - getBottomBorderHeight();
				int distanceToTop = mChildrenTotalHeight - getChildAt(getChildCount()-1).getBottom() + mListPadding.top + getTopBorderHeight();
				distanceToBottom = distanceToTop < distanceToBottom ? distanceToTop : distanceToBottom;
				((BouncingFlingRunnable)mFlingRunnable).startByDistance((-1)*distanceToBottom);
			} 
			else {
				// Neither edge is passed, so the limits close and the base release handling runs.
				disableScrollOverBoundary();
				super.onUp();
			}
		}
	}
	
	@Override
	void onFling(int velocityY) {
		// A fling that starts while already past an edge only bounces back.
		if (isOverTopBoundary() || isOverBottonBoundary()) {
			onUp();
		} else {
			if (mFlingRunnable == null) {
				mFlingRunnable = getDefaultFlingRunnable();
			}
			
			reportScrollStateChange(AbsListView.OnScrollListener.SCROLL_STATE_FLING);
			
			boolean enableEasingOut = false;
			if (getChildCount() > 0) {
				int totalDistance = getTotalDistance(velocityY);
				int estimateDistance = getEstimateDistance(velocityY);
				// The eased scroll is used only when the physical stopping distance
				// v²/(2·deceleration) exceeds the distance left to the end of content. For
				// example, with deceleration 2000 a velocity of 4000 gives 4000 px.
				if (totalDistance > estimateDistance) {
					enableEasingOut = true;
					if (velocityY <= 0) {
						((BouncingFlingRunnable)mFlingRunnable).startByDistanceAndVelocity(estimateDistance, (-1)*velocityY);
					} else {
						((BouncingFlingRunnable)mFlingRunnable).startByDistanceAndVelocity((-1)*estimateDistance, (-1)*velocityY);
					}
				}
			}
			
			if (!enableEasingOut) {
				mFlingRunnable.start(-velocityY);
			}
		}
	}
	
	/**
	 * Returns the full stopping distance for this velocity, truncated to int.
	 */
	private int getTotalDistance(float velocity) {
		// Standard distance formula
		return (int) (velocity * velocity / (2.0f * mDeceleration));
	}
	
	/**
	 * Estimates the distance to the first or last row by using the tallest visible child plus the
	 * vertical spacing as the row height.
	 */
	private int getEstimateDistance(float velocity) {
		int estimateDistance = 0;
		if (getChildCount() > 0) {
			int maxHeight = 0;
			int height = 0;
			for (int i = 0; i < getChildCount(); i++) {
				height = getChildAt(i).getHeight();
				if (height > maxHeight) {
					maxHeight = height;
				}
			}
			// Scroll to top
			if (velocity >= 0) {
				// margin-top distance + all rows
				int countRows = getFirstVisiblePosition()/getNumColumns();
				// Example: first visible 12 with 3 columns is 4 rows above; 200 px rows, 10 px
				// spacing, first top -50 and no padding give 210·4+50 = 890.
				int top = getChildAt(0).getTop();
				estimateDistance = (maxHeight + getVerticalSpacing())*countRows - top + getTopBorderHeight() + mListPadding.top;
			} else {
				// current to bottom margin distance + all rows
				int countRows = getLastVisiblePosition()/getNumColumns();
				// This is how far the last visible child hangs below the padded bottom. The rows
				// still to come are the last adapter row index minus the last visible row index.
				int bottom = getChildAt(getChildCount() - 1).getBottom() - getHeight() + getBottomBorderHeight() + mListPadding.bottom;
				estimateDistance = (maxHeight + getVerticalSpacing())*((getCount() - 1)/getNumColumns() - countRows) + bottom;
			}
		} else {
			// Without children the estimate is the largest int, so the eased scroll is never
			// chosen.
			estimateDistance = Integer.MAX_VALUE;
		}
		return estimateDistance;
	}

	@Override
	FlingRunnable getDefaultFlingRunnable() {
		FlingRunnable defaultFlingRunnable;
		// The kind of runnable follows the bouncing flag at the moment it is created.
		if (mBouncingEnabled) {
			defaultFlingRunnable = new BouncingFlingRunnable();
		} else {
			defaultFlingRunnable = new FlingRunnable();
		}
		return defaultFlingRunnable;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mBouncingEnabled) {
			return doTouchEvent(ev);
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

    /**
     * Dose touchevent.
     *
     * @param ev the motionevent
     * @return true, if consume the touchevent
     */
	private boolean doTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN && getChildCount() > 0) {
			int margin = 0;
			// A margin of zero or less means the first child's top is at or below the padded top;
			// likewise a relativePos of zero or less means the last child ends above the padded
			// bottom.
			margin = mListPadding.top - getChildAt(0).getTop();
			int relativePos = getChildAt(getChildCount() - 1).getBottom() - (getHeight() - mListPadding.bottom);
			
			// Clears the previous gesture's limits before the edges are re-evaluated for this one.
			disableScrollOverBoundary();
			
			if (getFirstVisiblePosition() == 0 && margin <= 0) {
				enableScrollOverTopBoundary(true);
			}
			
			if (getLastVisiblePosition() == getCount() - 1 && relativePos <= 0) {
				enableScrollOverBottomBoundary(true);
			}
			// mChildrenTotalHeight is only finite when the first item is shown and the visible
			// content is shorter than the view. onUp and endFling use it to send short content
			// back to the top.
			if (mFirstPosition != 0) {
				mChildrenTotalHeight = Integer.MAX_VALUE;
			} else {
				int childrenHeight = 0;
				if (getChildCount() > 0) {
					childrenHeight = getChildAt(getChildCount()-1).getBottom() - getChildAt(0).getTop();
				}
				if (childrenHeight < getHeight()) {
					mChildrenTotalHeight = childrenHeight;
				} else {
					mChildrenTotalHeight = Integer.MAX_VALUE;
				}
			}
		}
		if (action == MotionEvent.ACTION_CANCEL){
			// A cancelled gesture closes the limits and requests a new layout pass so the children
			// are placed again under the normal limits.
			disableScrollOverBoundary();
			requestLayout();
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	boolean enableStopScrollNow() {
	    return super.enableStopScrollNow() ;
	}
	
	@Override
	void onScrollToBoundary() {
		if (mBouncingEnabled) {
			super.onScrollToBoundary();
			// 4: fling touch mode
			if (mFlingRunnable != null && mTouchMode == 4) {
				mFlingRunnable.endFling();
			}
		} else {
			super.onScrollToBoundary();
		}
	}
	
    /**
     * Resets the over-boundary scrolling before changing the selection.
     */
    @Override
    public void setSelection(int position) {
    	disableScrollOverBoundary();
    	super.setSelection(position);
    }
    
    private void enableScrollOverTopBoundary(boolean enable) {
    	mEnableScrollOverTopBoundary = enable;
    }
    
    private void enableScrollOverBottomBoundary(boolean enable) {
    	mEnableScrollOverBottomBoundary = enable;
    }
    
    private void disableScrollOverBoundary() {
    	enableScrollOverTopBoundary(false);
    	enableScrollOverBottomBoundary(false);
    }
    
    /**
     * Fast Scroll care resurrectSelection. We need to disable Scroll Over Boundary to provide correct behavior.
     */
    @Override
    boolean resurrectSelection() {
       disableScrollOverBoundary();
       return super.resurrectSelection();
    }    
	
	/**
	 * Stop Scrolling
	 */
	public void stopScroll() {
		// The scroller is finished and then the pending frame is dropped. For the bouncing
		// runnable, stop does not call endFling, so the touch mode and scroll state are left as
		// they were.
		if(mFlingRunnable!=null&&mFlingRunnable.mScroller!=null){
			mFlingRunnable.mScroller.abortAnimation();
			mFlingRunnable.stop();
		}
	}
	
	/**
	 * Safely check if the view is in this hierarchy.
	 * @param view
	 * @return true if the view is undered in the hierarchy.
	 */
	public boolean checkViewInHirerarchy(View view){
		// Only direct children are compared, with equals; a miss is logged with the view's actual
		// parent.
		if(view!=null){
			boolean find= false;
			final int count = getChildCount();
			for (int i = 0; i < count ; i++) {
				if(view.equals(getChildAt(i))){
					find = true;
					break;
				}
			}
			if(!find){
				Log.e("AlbumBouncingGridView", "view "+view+"(id="+view.getId()+") parent is " + view.getParent() +", not the same as "+this);
			}
			return find;
		}else{
			return false;
		}
	}
	
	public View getSelectedChild() {
	   return super.getSelectedView();
	}
	
	/**
	 * The two flags decide from which edge endFling may start a bounce, so the end of a bounce
	 * does not start another one.
	 */
	private class BouncingFlingRunnable extends FlingRunnable {
		
		private boolean isNeedCheckOverTop = true;
		private boolean isNeedCheckOverBottom = true;
		
		private BouncingFlingRunnable() {
			super();
		}
		
		public void startByDistance(int distance) {
			//disable easingout for step, when fling over boundary
			if( distance >= 0 ){
				isNeedCheckOverTop = false;
				isNeedCheckOverBottom = false;
			}
			else{
				isNeedCheckOverTop = true;
				isNeedCheckOverBottom = false;
			}
			int easeoutDurationTime = 500;
			mLastFlingY = 0;
			// The scroll runs from 0 over 500 ms; resetting mLastFlingY makes the first frame's
			// delta measured from the current position.
			mScroller.startScroll(0, mLastFlingY, 0, distance, easeoutDurationTime);
			mTouchMode = 4;
			// Both limits are opened so the layout does not clamp the content during the bounce.
			enableScrollOverTopBoundary(true);
			enableScrollOverBottomBoundary(true);
			if(mContext != null && !mContext.isFinishing()){
				post(this);
			}
			
			//start easingout
			mFrameCount = 0;
			// Frames are the duration at 60 fps, e.g. 500 ms gives 30 frames, and run steps the
			// easing curve by this count.
			mTotalFrame = (mScroller.getDuration() * MAX_FPS) /1000 ;
		}
		
		public void stop() {
			removeCallbacks(this);
		}
		
		@Override
		public void start(int initialVelocity) {
			// A plain fling re-arms both edge checks and closes the limits.
			isNeedCheckOverTop = true;
			isNeedCheckOverBottom = true;
			disableScrollOverBoundary();
			super.start(initialVelocity);
			mFrameCount = 0;
			mTotalFrame = (mScroller.getDuration() * MAX_FPS) /1000 ;
			
		}
		
		public void startByDistanceAndVelocity(int distance, int velocity) {
			mLastFlingY = 0;
			// The duration is 2 ms per pixel, e.g. 890 px lasts 1780 ms, which gives 106 frames.
			int easeoutDuration = Math.abs(distance) * 2;
			mScroller.startScroll(0, mLastFlingY, 0, distance, easeoutDuration, new EaseOutCubic());
			mTouchMode = 4;
			if(mContext != null && !mContext.isFinishing()){
			    post(this);
			}
			mFrameCount = 0;
			mTotalFrame = (mScroller.getDuration() * MAX_FPS) /1000 ;
		}
		
		//easing out formula: t = current frame, b = start, c = distance, d = total frames
        private double easingOutResult(double v0, double t, double b, double c, double d) {
        	// The coefficients sum to 1, so the curve runs from b at t=0 to b+c at t=d. Halfway
        	// through the time, about 87% of the distance is covered.
        	double tpercent = t / d;
        	double tpercent2x = tpercent * tpercent;
        	double tpercent3x = tpercent2x * tpercent;
        	double tcubic =  c * ((-2.35) * tpercent3x * tpercent2x +
        			         ( 6.24) * tpercent2x * tpercent2x +  
        			         (-4.77) * tpercent3x + 
        			         (-0.84) * tpercent2x + 
        			         ( 2.72) * tpercent) + b;
        	return tcubic;
        }
        
        protected int mFrameCount;
        protected int mTotalFrame ;
        private static final int MAX_FPS = 60;
		
		/*
		 * 1. touch down
		 * 2a. up, fling/scroll home to actual boundary if necessary
		 * 2b. another down, stop any scroll/fling in progress
		 */
		@Override
		public void run() {
			// 4: fling touch mode
			if (mTouchMode != 4) {
				return;
			}

			// With no items or no attached children there is nothing to move.
			if (mItemCount == 0 || getChildCount() == 0) {
				endFling();
				return;
			}
			
			if (isNeedCheckOverTop && !isNeedCheckOverBottom && isOverTopBoundary()) {
				endFling();
				return;
			}
			
			boolean more;
			HtcScroller scroller = mScroller;
			int distance  = scroller.getFinalY() - scroller.getStartY();
			// The counter is pre-incremented, so the last frame evaluates the curve at t=d and
			// lands exactly on the distance before more turns false.
			more  = ( ( ++mFrameCount ) < ( mTotalFrame ) && Math.abs( distance )  > 0 && scroller.computeScrollOffset() );	
			
			double result = easingOutResult(0, mFrameCount, scroller.getStartY(), distance, mTotalFrame);
            // Both start methods begin at 0, so y is the eased offset from the start of the
            // animation.
            int y = new Long( Math.round( result ) ).intValue();

			// The difference from the previous frame's offset is the step fed to
			// trackMotionScroll.
			int delta = mLastFlingY - y;
			// Pretend that each frame of a fling scroll is a touch scroll
			if (delta > 0) {
				// Moving towards the top. Use first view as mMotionPosition
				mMotionPosition = mFirstPosition;
				final View firstView = getChildAt(0);
				mMotionViewOriginalTop = firstView.getTop();

				// Don't fling more than 1 screen
				delta = Math.min(getHeight() - mPaddingBottom - mPaddingTop - 1, delta);
			} else {
				// Moving towards the bottom. Use last view as mMotionPosition
				final int offsetToLast = getChildCount() - 1;
				mMotionPosition = mFirstPosition + offsetToLast;

				final View lastView = getChildAt(offsetToLast);
				mMotionViewOriginalTop = lastView.getTop();

				// Don't fling more than 1 screen
				delta = Math.max(-(getHeight() - mPaddingBottom - mPaddingTop - 1), delta);
			}

			trackMotionScroll(delta, delta);

			// Check to see if we have bumped into the scroll limit
			View motionView = getChildAt(mMotionPosition - mFirstPosition);
			if (motionView != null && motionView.getTop() != mMotionViewNewTop) {
				// motionView has been moved. Let's force the truth,
				// no delta for it!
				more = false;
			}
			
			// Check to see if we are done scrolling.  Don't stop just because the motion
            // scroll didn't eat up any of the delta, since the last move event may have
            // called scrollIfNeeded(), moving all the children to match the desired
            // position.
			if (more && mContext != null && !mContext.isFinishing()) {
				// Only when another frame is posted does the offset become the base for the next
				// delta.
				mLastFlingY = y;
				post(this);
			} else {
				endFling();
			}
		}
		
        @Override
        protected void endFling() {
        	// Frame counters are cleared first so a following start or idle state begins fresh.
        	mFrameCount = 0 ;
        	mTotalFrame = 0 ;
        	if(getChildCount()==0){
        		return;
        	}
        	
			// The fling stopped past the top with the check armed, so the bounce back to the top
			// edge starts.
			if(isNeedCheckOverTop && isOverTopBoundary() ) {
				isNeedCheckOverTop = false;
				isNeedCheckOverBottom = false;
				startByDistance( getChildAt(0).getTop() - mListPadding.top - getTopBorderHeight() );
			}
			else if(isNeedCheckOverBottom && isOverBottonBoundary() ) {
				isNeedCheckOverBottom = false;
				// This uses the same bottom-or-top choice as onUp, with the top check already
				// cleared by the earlier branch.
				int distanceToBottom = (getHeight() - mListPadding.bottom) - (getChildAt(getChildCount() - 1).getBottom()) - getBottomBorderHeight();
				int distanceToTop = mChildrenTotalHeight - getChildAt(getChildCount()-1).getBottom() + mListPadding.top + getTopBorderHeight();
				distanceToBottom = distanceToTop < distanceToBottom ? distanceToTop : distanceToBottom;
				startByDistance(-distanceToBottom);
			}
			else {
				// -1: rest touch mode
				mTouchMode = -1;
				// No bounce is needed, so the grid goes idle: the listener is told, the scrolling
				// cache is cleared and the limits are closed.
				reportScrollStateChange(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
				clearScrollingCache();
				disableScrollOverBoundary();
			}
			
        }
	}

}
