/*
 * Animates a 200 ms size exchange between gallery children: the expanded extent grows while the
 * reduced extent shrinks by the same step, with a relayout after each change. start takes the
 * layout-param size and finds a visible child larger than 1.5 times that size to shrink. It then
 * sets the distance to size minus one and posts itself. Each run applies the part of the linear
 * target not yet applied. end snaps both sizes to their final values, clears the running state,
 * and then either completes a deferred shrink or requests layout.
 */
package com.htc.photoenhancer.gif;

import android.os.SystemClock;
import android.view.View;

class GifTrimTwoWayGallery$WaveRunnable
  implements Runnable
{
  /**
   * Total pixels to move (layout-param size minus one); mMovedDistance holds how much has already
   * been applied.
   */
  private int mDistance;
  /**
   * 1 while animating and 0 when idle; a run in mode 0 only calls end.
   */
  private int mMode;
  private int mMovedDistance;
  private long mStartTime;
  final GifTrimTwoWayGallery this$0;

  GifTrimTwoWayGallery$WaveRunnable(GifTrimTwoWayGallery gallery)
  {
    this.this$0 = gallery;
    this.mMode = 0;
    this.mDistance = 0;
    this.mStartTime = SystemClock.uptimeMillis();
  }

  /**
   * Moves step pixels from the reduced size to the expanded size, so their sum stays constant.
   */
  private void changeWidthHeight(int step)
  {
    if (this.this$0.horizontal)
    {
      this.this$0.mExpandedWidth += step;
      this.this$0.mReducedWidth -= step;
    }
    else
    {
      this.this$0.mExpandedHeight += step;
      this.this$0.mReducedHeight -= step;
    }
    this.this$0.requestLayout();
  }

  /**
   * Sets the final sizes regardless of progress; for example, size 100 gives expanded 199 and
   * reduced 100.
   */
  private void end()
  {
    this.this$0.removeCallbacks(this);
    if (this.this$0.horizontal)
    {
      this.this$0.mExpandedWidth = 2 * this.this$0.getLayoutParamsWidth() - 1;
      this.this$0.mReducedWidth = this.this$0.getLayoutParamsWidth();
    }
    else
    {
      this.this$0.mExpandedHeight = 2 * this.this$0.getLayoutParamsHeight() - 1;
      this.this$0.mReducedHeight = this.this$0.getLayoutParamsHeight();
    }
    this.mMode = 0;
    this.this$0.mWaveRunnableRunning = false;
    // A shrink deferred until the wave finished is completed here by resetting the shrinked
    // position and firing the animation-end callback, in place of a plain relayout.
    if (this.this$0.mLateShrinkedFlag)
    {
      this.this$0.mLateShrinkedFlag = false;
      this.this$0.setShrinkedPosition(-1);
      this.this$0.onAnimationEnd();
    }
    else
    {
      this.this$0.requestLayout();
    }
  }

  // Linear progress over 200 ms
  private int getTargetDistance()
  {
    // Computed in long; for example, distance 99 after 50 ms gives 99*50/200 = 24, and from 200 ms
    // on the full distance is returned, which run treats as done.
    long now = SystemClock.uptimeMillis();
    if (now - this.mStartTime >= 200L)
      return this.mDistance;
    long distance = this.mDistance;
    long elapsed = now - this.mStartTime;
    return (int)(distance * elapsed / 200L);
  }

  private void startCommon()
  {
    // Restarting mid-animation first snaps the running wave to its end state.
    if (this.mMode == 1)
      end();
    this.this$0.removeCallbacks(this);
  }

  @Override
  public void run()
  {
    if (this.mMode == 0)
    {
      end();
      return;
    }
    int targetDistance = getTargetDistance();
    // At the full distance, end sets the exact final sizes instead of run applying the last step
    // itself.
    if (targetDistance == this.mDistance)
    {
      end();
      return;
    }
    // Only the change since the previous frame is applied; for example, a target of 24 after 10
    // already moved adds 14.
    changeWidthHeight(targetDistance - this.mMovedDistance);
    this.mMovedDistance = targetDistance;
    this.this$0.post(this);
  }

  public void start()
  {
    startCommon();
    // -1 means no child shrinks unless the scan below finds one.
    this.this$0.mReducedPos = -1;
    if (this.this$0.horizontal)
    {
      this.this$0.mReducedWidth = this.this$0.getLayoutParamsWidth();
      this.this$0.mExpandedWidth = this.this$0.getLayoutParamsWidth();
    }
    else
    {
      this.this$0.mReducedHeight = this.this$0.getLayoutParamsHeight();
      this.this$0.mExpandedHeight = this.this$0.getLayoutParamsHeight();
    }
    int firstVisiblePosition = this.this$0.getFirstVisiblePosition();
    int count = this.this$0.getChildCount();
    if (this.this$0.getAdapter() != null)
      count = this.this$0.getAdapter().getCount();
    // Find the currently expanded child, which will shrink back
    if (this.this$0.horizontal)
    {
      for (int position = firstVisiblePosition; position <= count; position++)
      {
        View child = this.this$0.getChildAt(position - firstVisiblePosition);
        // A threshold of 1.5 times the size (150 for size 100) separates a child already expanded,
        // at 2*size-1 = 199, from normal ones, so its reduced size starts there and shrinks to
        // size.
        if ((child != null) && (child.getWidth() > 3 * this.this$0.getLayoutParamsWidth() / 2))
        {
          this.this$0.mReducedPos = position;
          this.this$0.mReducedWidth = 2 * this.this$0.getLayoutParamsWidth() - 1;
          break;
        }
      }
    }
    else
    {
      for (int position = firstVisiblePosition; position <= count; position++)
      {
        View child = this.this$0.getChildAt(position - firstVisiblePosition);
        if ((child != null) && (child.getHeight() > 3 * this.this$0.getLayoutParamsHeight() / 2))
        {
          this.this$0.mReducedPos = position;
          this.this$0.mReducedHeight = 2 * this.this$0.getLayoutParamsHeight() - 1;
          break;
        }
      }
    }
    // The clock starts after setup, so elapsed time counts only the animation.
    this.mStartTime = SystemClock.uptimeMillis();
    if (this.this$0.horizontal)
      this.mDistance = this.this$0.getLayoutParamsWidth() - 1;
    else
      this.mDistance = this.this$0.getLayoutParamsHeight() - 1;
    this.mMovedDistance = 0;
    this.mMode = 1;
    this.this$0.mWaveRunnableRunning = true;
    this.this$0.post(this);
  }
}
