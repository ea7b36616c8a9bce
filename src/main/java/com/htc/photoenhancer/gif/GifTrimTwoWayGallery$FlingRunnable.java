/*
 * Drives gallery scrolling one step at a time on the view's message queue, using one of two
 * Scrollers: mScroller for velocity or distance flings, and a linear mPartialScroller when the
 * partial flag is set. Each run advances the active scroller, turns the change since the previous
 * step into a delta, and hands it to trackMotionScroll. It then reposts itself until the scroller
 * finishes or the gallery's mShouldStopFling becomes true. endFling finishes the active scroller,
 * and after a partial fling it calls onAnimationEnd and applies any pending first-position
 * adjustment. stop additionally halts the host's drop animation.
 */
package com.htc.photoenhancer.gif;

import android.util.Log;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

class GifTrimTwoWayGallery$FlingRunnable
  implements Runnable
{
  /**
   * Start bound passed, with mTo, to the four-argument trackMotionScroll on every partial-fling
   * step.
   */
  private int mFrom;
  /**
   * Fill flag forwarded on partial steps; endFling resets it to false on every path.
   */
  boolean mIsRequiredFill;
  /**
   * Chooses mPartialScroller over mScroller in run and endFling; while true, both start methods
   * return without starting anything.
   */
  private boolean mIsPartialFling;
  /**
   * Scroller X at the previous step; each delta is this minus the new X, so last 0 and current 30
   * give a delta of -30.
   */
  private int mLastFlingX;
  private int mLastFlingY;
  /**
   * True from startCommon until endFling.
   */
  private boolean mOnFling;
  private Scroller mPartialScroller;
  Scroller mScroller;
  private int mTo;
  final GifTrimTwoWayGallery this$0;

  public GifTrimTwoWayGallery$FlingRunnable(GifTrimTwoWayGallery gallery)
  {
    this.this$0 = gallery;
    this.mOnFling = false;
    this.mIsPartialFling = false;
    this.mScroller = new Scroller(gallery.getContext());
    LinearInterpolator interpolator = new LinearInterpolator();
    // The linear interpolator gives partial flings a constant speed, unlike mScroller's default
    // interpolator.
    this.mPartialScroller = new Scroller(gallery.getContext(), interpolator);
  }

  private void startCommon()
  {
    // Drops any pending post of this runnable so a restarted fling never runs two step chains at
    // once.
    this.this$0.removeCallbacks(this);
    this.mOnFling = true;
    Log.i("TwoWayGallery", "Fling ");
  }

  public boolean isPartialFling()
  {
    return this.mIsPartialFling;
  }

  final void endFling(boolean scrollIntoSlots)
  {
    if (this.mIsPartialFling)
    {
      if (this.this$0.mIsForceStop)
      {
        // Move straight to the end of the partial scroll, covering the remaining distance
        if (this.this$0.horizontal)
        {
          int distance = 2 * this.mPartialScroller.getFinalX() - this.mPartialScroller.getStartX() - this.mPartialScroller.getCurrX();
          this.this$0.trackMotionScroll(this.mFrom, this.mTo, distance, this.mIsRequiredFill);
        }
        else
        {
          int distance = 2 * this.mPartialScroller.getFinalY() - this.mPartialScroller.getStartY() - this.mPartialScroller.getCurrY();
          this.this$0.trackMotionScroll(this.mFrom, this.mTo, distance, this.mIsRequiredFill);
        }
      }
      // Once finished, the scroller's computeScrollOffset returns false, so a stray step ends
      // rather than moving further.
      this.mPartialScroller.forceFinished(true);
    }
    else
    {
      this.mScroller.forceFinished(true);
    }
    if (true == this.this$0.DEBUG)
      Log.d("TwoWayGallery", "stop: scrollIntoSlots=" + scrollIntoSlots);
    if (this.mIsPartialFling)
    {
      this.mIsPartialFling = false;
      this.this$0.onAnimationEnd();
      // When mNeedModify is set, mDetachCounter is subtracted from mFirstPosition once the partial
      // fling ends, and clearing the flag keeps that adjustment from being applied twice.
      if (this.this$0.mNeedModify)
      {
        this.this$0.mFirstPosition -= this.this$0.mDetachCounter;
        this.this$0.mNeedModify = false;
      }
    }
    this.mIsRequiredFill = false;
    this.mOnFling = false;
    Log.i("TwoWayGallery", "Fling end");
  }

  @Override
  public void run()
  {
    // With no items there is nothing to scroll, so the fling ends without taking a step.
    if (this.this$0.mItemCount == 0)
    {
      endFling(true);
      return;
    }
    // Cleared before each step; if it becomes true during this step's scroll, the fling ends
    // instead of reposting.
    this.this$0.mShouldStopFling = false;
    Scroller scroller;
    if (this.mIsPartialFling)
      scroller = this.mPartialScroller;
    else
      scroller = this.mScroller;
    // Advances the scroller to the current time and returns false once it has finished, which
    // decides below whether to repost.
    boolean more = scroller.computeScrollOffset();
    if (this.this$0.horizontal)
    {
      int x = scroller.getCurrX();
      int delta = this.mLastFlingX - x;
      if (true == this.this$0.DEBUG)
        Log.d("TwoWayGallery", "x=" + x + " ,mLastFlingX=" + this.mLastFlingX + " ,delta=" + delta);
      // A regular fling moves at most one view width per step
      if (delta <= 0)
      {
        this.this$0.mDownTouchPosition = this.this$0.getChildCount() - 1 + this.this$0.mFirstPosition;
        if (!this.mIsPartialFling)
          delta = Math.max(-(this.this$0.getWidth() - this.this$0.getPaddingRight() - this.this$0.getPaddingLeft() - 1), delta);
      }
      else
      {
        this.this$0.mDownTouchPosition = this.this$0.mFirstPosition;
        if (!this.mIsPartialFling)
          delta = Math.min(this.this$0.getWidth() - this.this$0.getPaddingLeft() - this.this$0.getPaddingRight() - 1, delta);
      }
      if (!this.mIsPartialFling)
        this.this$0.trackMotionScroll(delta);
      else
        this.this$0.trackMotionScroll(this.mFrom, this.mTo, delta, this.mIsRequiredFill);
      // The position is saved only when continuing, so the next delta is measured from this step.
      if (more && !this.this$0.mShouldStopFling)
      {
        this.mLastFlingX = x;
        this.this$0.post(this);
      }
      else
      {
        endFling(true);
      }
    }
    else
    {
      int y = scroller.getCurrY();
      int delta = this.mLastFlingY - y;
      // A regular fling moves at most one view height per step
      if (delta > 0)
      {
        this.this$0.mDownTouchPosition = this.this$0.mFirstPosition;
        if (!this.mIsPartialFling)
          delta = Math.min(this.this$0.getHeight() - this.this$0.getPaddingTop() - this.this$0.getPaddingBottom() - 1, delta);
      }
      else
      {
        this.this$0.mDownTouchPosition = this.this$0.getChildCount() - 1 + this.this$0.mFirstPosition;
        // Same clamp as the horizontal case, using the height minus the top and bottom padding,
        // minus one.
        if (!this.mIsPartialFling)
          delta = Math.max(-(this.this$0.getHeight() - this.this$0.getPaddingBottom() - this.this$0.getPaddingTop() - 1), delta);
      }
      if (!this.mIsPartialFling)
        this.this$0.trackMotionScroll(delta);
      else
        this.this$0.trackMotionScroll(this.mFrom, this.mTo, delta, this.mIsRequiredFill);
      if (more && !this.this$0.mShouldStopFling)
      {
        this.mLastFlingY = y;
        this.this$0.post(this);
      }
      else
      {
        endFling(true);
      }
    }
  }

  /**
   * Scrolls by distance over mAnimationDuration. The scroller runs from 0 to -distance, so each
   * delta (last minus current) has the sign of distance and all deltas sum to it. A zero distance
   * starts nothing.
   */
  public void startUsingDistance(int distance)
  {
    if ((this.mIsPartialFling) || (distance == 0))
      return;
    if (true == this.this$0.DEBUG)
      Log.d("TwoWayGallery", "startUsingDistance: distance=" + distance);
    startCommon();
    if (this.this$0.horizontal)
    {
      this.mLastFlingX = 0;
      this.mScroller.startScroll(0, 0, -distance, 0, this.this$0.mAnimationDuration);
    }
    else
    {
      this.mLastFlingY = 0;
      this.mScroller.startScroll(0, 0, 0, -distance, this.this$0.mAnimationDuration);
    }
    this.this$0.post(this);
  }

  /**
   * For a negative velocity the scroller starts at Integer.MAX_VALUE, and for a positive one at 0.
   * Either way the 0 to MAX_VALUE bounds leave the fling room to run, and each step's delta is the
   * last position minus the current one.
   */
  public void startUsingVelocity(int initialVelocity)
  {
    if ((this.mIsPartialFling) || (initialVelocity == 0))
      return;
    if (true == this.this$0.DEBUG)
      Log.d("TwoWayGallery", "startUsingVelocity: initialVelocity=" + initialVelocity);
    startCommon();
    if (this.this$0.horizontal)
    {
      int initialX = initialVelocity < 0 ? 2147483647 : 0;
      this.mLastFlingX = initialX;
      this.mScroller.fling(initialX, 0, initialVelocity, 0, 0, 2147483647, 0, 2147483647);
    }
    else
    {
      int initialY = initialVelocity < 0 ? 2147483647 : 0;
      this.mLastFlingY = initialY;
      this.mScroller.fling(0, initialY, 0, initialVelocity, 0, 2147483647, 0, 2147483647);
    }
    this.this$0.post(this);
  }

  public void stop(boolean scrollIntoSlots)
  {
    // Removing the pending post first ensures no further step runs after the fling has ended.
    this.this$0.removeCallbacks(this);
    endFling(scrollIntoSlots);
    // When a dragger is attached, it is cast to GifTrimHost and its drop animation is stopped with
    // the same flag.
    if (this.this$0.mDragger != null)
    {
      GifTrimHost$DropAnimationRunnable dropAnimationRunnable = ((GifTrimHost)this.this$0.mDragger).getDropAnimationRunnable();
      if (dropAnimationRunnable != null)
        dropAnimationRunnable.stop(scrollIntoSlots);
    }
  }
}
