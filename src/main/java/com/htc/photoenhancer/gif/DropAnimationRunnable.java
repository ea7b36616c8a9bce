/*
 * Animates the drag indicator from one point to another by stepping a linear Scroller once per
 * frame posted on the host, and moves the indicator to each point it gives. startUsingPositions
 * sets up the scroll and makes the host swallow touches. run reposts itself until the scroll ends
 * or the host sets mShouldStopFling; endFling then notifies the host's drag source. stop cancels
 * pending frames, notifies the source and removes the indicator.
 */
package com.htc.photoenhancer.gif;

import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

class DropAnimationRunnable implements Runnable {
    final GifTrimHost owner;
    private int mAnimationDuration;
    private Scroller mScroller;
    private boolean mIsRunning;
    
	public DropAnimationRunnable(GifTrimHost gifTrimHost) {
		owner = gifTrimHost;
		
		// Upper bound in milliseconds; startUsingPositions scales it down for short moves.
		mAnimationDuration = 230;
		mIsRunning = false;
		LinearInterpolator linear = new LinearInterpolator();
		mScroller = new Scroller(owner.getContext(),linear);
	}
	
    private void startCommon() {
        // Remove any pending flings
    	owner.removeCallbacks(this);
    }
	
	public void startUsingPositions(int src_x, int src_y,int dest_x,int dest_y) {
		Log.d(GifTrimHost.TAG, "DropAnimationRunnable: startUsingPositions +");
		Log.d(GifTrimHost.TAG, "DropAnimationRunnable: startUsingPositions source_x = " + src_x + ", source_y = " + src_y +
				", dest_x = " + dest_x + ", dest_y = " + dest_y);
		
        // A zero-length move skips the animation and ends at once through stop, which also removes
        // the indicator.
        if (src_x == dest_x && src_y == dest_y) {
            stop(false);
            return;
        }

        startCommon();

        // Scale the duration by the drag distance relative to the screen size
		int duration = (int) (mAnimationDuration * (Math.max(Math.abs(dest_x - src_x), Math
				.abs(dest_y - src_y))
				/ (double)Math.max(owner.getResources().getDisplayMetrics().widthPixels,
						owner.getResources().getDisplayMetrics().heightPixels)) );
		// Duration is 230 times the longer axis distance over the longer screen side, clamped to
		// 30..230. Example: 540 px on a 1920 px screen gives 64 ms; 100 px gives 11, raised to 30.
		final int PPI_MIN = 30;
		if (duration > mAnimationDuration) {
			duration = mAnimationDuration;
		} else if (duration < PPI_MIN) {
			duration = PPI_MIN;
		}

		Log.d(GifTrimHost.TAG, "DropAnimationRunnable: duration = " + duration);

		// Post an animation request
		mScroller.startScroll(src_x, src_y, dest_x - src_x, dest_y - src_y,duration);
		// Makes the host consume every touch until removeIndicator clears the flag.
		owner.mShouldThrowEvent = true;
		owner.post(this);
		Log.d(GifTrimHost.TAG, "DropAnimationRunnable: startUsingPositions -");
	}
	
	public void stop(boolean remove) {
        owner.removeCallbacks(this);
        endFling(remove);
        owner.removeIndicator();
    }

    private void endFling(boolean remove) {
        // Stops the scroller so a later computeScrollOffset reports no more motion.
        mScroller.forceFinished(true);

        if (owner.mGifDragSource != null) {
            owner.mGifDragSource.onDropAnimationEnd((View)owner.mDropTarget);
        }
        mIsRunning = false;
    }


    @Override
    public void run() {
        owner.mShouldStopFling = false;
        mIsRunning = true;
        final Scroller scroller = mScroller;
        // Returns false once the duration has elapsed, which ends the frame loop below.
        boolean more = scroller.computeScrollOffset();

        final int x = scroller.getCurrX();
        final int y = scroller.getCurrY();
        
        owner.moveIndicator(x, y);

        if (!more || owner.mShouldStopFling) {
            // Done moving the drop image; notify the drag source.
            endFling(true);
            return;
        }
        
        owner.post(this);
		
	}
    
}
