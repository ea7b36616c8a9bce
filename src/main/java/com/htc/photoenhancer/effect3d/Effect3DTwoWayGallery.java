/*
 * Lays out adapter items in one row, or in one column when horizontal is false, and moves them by
 * touch drags, flings, arrow keys and programmatic distances. onTouchEvent feeds a GestureDetector
 * whose onScroll and onFling callbacks end in trackMotionScroll, either directly or frame by frame
 * through FlingRunnable; trackMotionScroll clamps the delta at the list ends, shifts the children
 * and refills empty space through the fillToGallery methods. layout rebuilds every child from the
 * recycler or the adapter through makeAndAddView and setUpChild, and setChildLayoutParams gives
 * the reduced, shrinked and expanded positions their own sizes. WaveRunnable animates the expanded
 * and reduced sizes, and onAnimationEnd finishes a pending rearrange or remove by sending a
 * message to the Handler from setHandler. mFirstPosition, the adapter position of child index 0,
 * is shared by all of these paths and must be kept in step with every child that is added or
 * detached.
 */
package com.htc.photoenhancer.effect3d;

import com.htc.photoenhancer.R;
import com.htc.photoenhancer.widget.EnhancerAbsSpinner;
import com.htc.photoenhancer.widget.EnhancerAdapterView;
import com.htc.photoenhancer.widget.TwoWayGallery;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.FocusFinder;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;


/**
 * Acts as its own gesture listener and, once onFinishInflate has run, as its own item long-click
 * listener, so long presses reach onItemLongClick unless another listener replaces it.
 */
public class Effect3DTwoWayGallery extends EnhancerAbsSpinner implements GestureDetector.OnGestureListener, EnhancerAdapterView.OnItemLongClickListener
{
    /**
     * Pixel gap between neighbouring children; the fill methods add it after each child and
     * toLastItemX counts it between items when it sums item widths.
     */
    private int mSpacing;
    /**
     * Duration in milliseconds for startUsingDistance scrolls and the delay before arrowScroll
     * retries its focus search; init sets 400 and a positive style value overrides it.
     */
    int mAnimationDuration;
    boolean DEBUG;

    /**
     * While true, selectionChanged skips the base callback;
     * mDisableSuppressSelectionChangedRunnable or onFinishedMovement clears it and then delivers
     * that one held-back callback.
     */
    boolean mSuppressSelectionChanged;

    /**
     * Whether selection callbacks are made while the list is flinging
     */
    private boolean mShouldCallbackDuringFling;

    private FlingRunnable mFlingRunnable;

    /**
     * Posted by onScroll with a 250 ms delay and removed by onFling, so the held-back selection
     * callback only fires once scrolling has been quiet for that long.
     */
    private Runnable mDisableSuppressSelectionChangedRunnable;

    /**
     * Taken from the style attribute in the constructor, with 0.5 as the fallback.
     */
    private float mUnselectedAlpha;

    private boolean mShouldCallbackOnUnselectedItemClick;

    private boolean mIsDividerEnabled;

    private View mSelectedChild;
    /**
     * Adapter position under the last ACTION_DOWN, negative when the touch hit no item;
     * FlingRunnable.run overwrites it on each frame with the first or last visible position.
     */
    int mDownTouchPosition;
    private View mDownTouchView;
    /**
     * Running total of children that detachOffScreenChildren took from the leading side; endFling
     * subtracts it from mFirstPosition when mNeedModify is set.
     */
    int mDetachCounter;
    boolean mNeedModify;
    /**
     * Extreme edges seen while reusing recycled views in makeAndAddView; layout resets them to 0
     * before it rebuilds.
     */
    private int mRightMost;
    private int mTopMost;
    private int mBottomMost;
    private boolean mIsDrag = false;
    private boolean mIsItemClick = false;

    final int SCROLL_REGION = 60;
    final double LEFT_SCROLL_SPEED = 0.5;
    final double RIGHT_SCROLL_SPEED = 0.5;
    final double TOP_SCROLL_SPEED = 0.5;
    final double BOTTOM_SCROLL_SPEED = 0.5;

    /**
     * Gives the default state; the constructor calls it before it reads style attributes, so any
     * style values that are present replace these defaults.
     */
    private void init()
    {
        mSpacing = 0;
        mAnimationDuration = 400;
        DEBUG = Effect3DConstant.DEBUG;
        horizontal = true;
        this.bounceable = true;

        // The runnable keeps this gallery and reads horizontal, DEBUG and mAnimationDuration from
        // it on each start, so later changes to those fields still apply.
        this.mFlingRunnable = new FlingRunnable(this);
        this.mDisableSuppressSelectionChangedRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                mSuppressSelectionChanged = false;
                selectionChanged();
            }
        };
        // Selection callbacks are on during flings by default; only setCallbackDuringFling(false)
        // turns on the suppression in onScroll and onFling.
        this.mShouldCallbackDuringFling = true;
        mShouldCallbackOnUnselectedItemClick = true;
        mIsDividerEnabled = false;
    }

    /**
     * When false, onSingleTapUp neither clicks nor selects an item that differs from the current
     * selection.
     */
    public void setCallbackOnUnselectedItemClick(boolean shouldCallback)
    {
        this.mShouldCallbackOnUnselectedItemClick = shouldCallback;
    }

    /**
     * When false, onScroll and onFling set mSuppressSelectionChanged so that selection callbacks
     * wait until the movement settles.
     */
    public void setCallbackDuringFling(boolean shouldCallback)
    {
        this.mShouldCallbackDuringFling = shouldCallback;
    }

    /**
     * The new gap takes effect at the next fill or layout; no relayout is requested here.
     */
    public void setSpacing(int spacing)
    {
        this.mSpacing = spacing;
    }

    public void setAnimationDuration(int animationDurationMillis)
    {
        this.mAnimationDuration = animationDurationMillis;
    }

    public void setUnselectedAlpha(float unselectedAlpha)
    {
        this.mUnselectedAlpha = unselectedAlpha;
    }

    /**
     * Scroll bar values are in item units: extent 1, offset the selected position, range the item
     * count, so with 10 items and position 3 selected the thumb covers a tenth of the track,
     * starting 3/10 along it.
     */
    @Override
    protected int computeHorizontalScrollExtent()
    {
        // Only 1 item is considered to be selected
        return 1;
    }

    @Override
    protected int computeHorizontalScrollOffset()
    {
        // Current scroll position is the same as the selected position
        return mSelectedPosition;
    }

    @Override
    protected int computeHorizontalScrollRange()
    {
        // Scroll range is the same as the item count
        return mItemCount;
    }

    /**
     * Only TwoWayGallery.LayoutParams are accepted; other parameters pass through
     * generateLayoutParams(ViewGroup.LayoutParams) to be converted.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams lp)
    {
        return lp instanceof TwoWayGallery.LayoutParams;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new TwoWayGallery.LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp)
    {
        return new TwoWayGallery.LayoutParams(lp);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        // The main axis gets the item dimension resource and the cross axis wraps content;
        // setUpChild falls back on this when a child has no parameters.
        return horizontal ? new TwoWayGallery.LayoutParams(this.getLayoutParamsWidth(), ViewGroup.LayoutParams.WRAP_CONTENT) : new TwoWayGallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getLayoutParamsHeight());
    }

    /**
     * The main-axis size comes from mReducedWidth or mReducedHeight, which WaveRunnable shrinks as
     * it grows the expanded size.
     */
    protected ViewGroup.LayoutParams generateReducedLayoutParams()
    {
        return horizontal ? new TwoWayGallery.LayoutParams(getReducedWidth(), ViewGroup.LayoutParams.WRAP_CONTENT) : new TwoWayGallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getReducedHeight());
    }

    /**
     * The shrinked size defaults to 1 pixel on the main axis, so the child at the shrinked
     * position takes up almost no room.
     */
    protected ViewGroup.LayoutParams generateShrinkedLayoutParams()
    {
        return horizontal ? new TwoWayGallery.LayoutParams(getShrinkedWidth(), ViewGroup.LayoutParams.WRAP_CONTENT) : new TwoWayGallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getShrinkedHeight());
    }

    /**
     * The expanded size starts at twice the item size minus one, for example 399 for a 200-pixel
     * item.
     */
    protected ViewGroup.LayoutParams generateExpandedLayoutParams()
    {
        return horizontal ? new TwoWayGallery.LayoutParams(getExpandedWidth(), ViewGroup.LayoutParams.WRAP_CONTENT) : new TwoWayGallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getExpandedHeight());
    }

    /**
     * The base layout runs first; this class then rebuilds all children itself, with mInLayout
     * raised only for the length of that rebuild.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        mInLayout = true;
        // The non-animated path keeps the first child's leading edge, which layout reads from the
        // current children before it detaches them.
        layout(0, false);
        mInLayout = false;
    }

    /**
     * Tracks a motion scroll. In reality, this is used to do just about any
     * movement to items (touch scroll, arrow-key scroll, set an item as
     * selected).
     * 
     * @param deltaX Change in X from the previous event.
     */
    void trackMotionScroll(int deltaX)
    {
        // With no children there is neither anything to move nor a reference child for the fill
        // methods to extend from.
        if (getChildCount() == 0)
        {
            return;
        }

        // A negative delta moves content toward the leading edge (left or up), so the gap opens on
        // the trailing side.
        boolean toLeft = deltaX < 0;
        // The delta is capped so that the first or last item cannot pass the gallery edge; a
        // partial fling skips the cap.
        int limitedDeltaX = getLimitedMotionScrollAmount(toLeft, deltaX);
        if (horizontal)
        {
            // This variant moves every child and only fills; it detaches no off-screen children,
            // unlike the four-argument overload.
            offsetChildrenLeftAndRight(limitedDeltaX);
            if (toLeft)
            {
                // If moved left, there will be empty space on the right
                fillToGalleryRight();
            }
            else
            {
                // Similarly, empty space on the left
                fillToGalleryLeft();
            }
        }
        else
        {
            // horizontal == false, scroll gallery vertically
            offsetChildrenTopAndBottom2(limitedDeltaX);
            // In vertical mode, toLeft means content moves up, so the gap to fill opens at the
            // bottom.
            if (toLeft)
            {
                fillToGalleryBottom();
            }
            else
            {
                fillToGalleryTop();
            }
        }

        // Clear unused views
        mRecycler.clear();

        // Children were moved with offset calls, which change positions without a layout pass, so
        // a redraw is requested.
        invalidate();
    }

    /**
     * Moves only the children for adapter positions fromPos up to but not including toPos, which
     * FlingRunnable uses during a partial fling; it also detaches children that leave the view and
     * refills only when requestFill is set.
     */
    void trackMotionScroll(int fromPos, int toPos, int deltaX, boolean requestFill)
    {
        if (getChildCount() == 0)
        {
            return;
        }

        boolean toLeft = deltaX < 0;
        int limitedDeltaX = getLimitedMotionScrollAmount(toLeft, deltaX);
        // A capped delta means an end of the list was reached, so any running fling is ended and a
        // held-back selection callback is delivered now.
        if (limitedDeltaX != deltaX)
        {
            // The above call returned a limited amount, so stop any scrolls/flings
            mFlingRunnable.endFling(false);
            onFinishedMovement();
        }

        if (horizontal)
        {
            offsetChildrenLeftAndRight(fromPos, toPos, limitedDeltaX);
        }
        else
        {
            offsetChildrenTopAndBottom(fromPos, toPos, limitedDeltaX);
        }

        // Off-screen children go to the recycler before the fill, so the fill can reuse them by
        // adapter position.
        detachOffScreenChildren(toLeft);

        // When requestFill is false the gap left by the moved children stays empty.
        if (requestFill)
        {
            if (toLeft)
            {
                // If moved left, there will be empty space on the right
                if (horizontal)
                {
                    fillToGalleryRight();
                }
                else
                {
                    fillToGalleryBottom();
                }
            }
            else
            {
                // Similarly, empty space on the left
                if (horizontal)
                {
                    fillToGalleryLeft();
                }
                else
                {
                    fillToGalleryTop();
                }
            }
        }

        // Clear unused views
        mRecycler.clear();

        invalidate();
    }

    /**
     * Turns adapter positions into child indexes through mFirstPosition, with toPos exclusive; for
     * example, mFirstPosition 5, fromPos 6 and toPos 9 shift child indexes 1 to 3.
     */
    private void offsetChildrenLeftAndRight(int fromPos, int toPos, int offset)
    {
        int startIdx = fromPos - this.mFirstPosition;
        int endIdx = toPos - this.mFirstPosition - 1;
        View item = null;
        for (int i = endIdx; i >= startIdx; i--)
        {
            item = getChildAt(i);
            // getChildAt returns null for an index outside the children, so positions that are not
            // attached are skipped.
            if (item != null)
            {
                item.offsetLeftAndRight(offset);
            }
        }
    }

    /**
     * Vertical counterpart of offsetChildrenLeftAndRight(int, int, int), with the same exclusive
     * toPos and the same skipping of positions that are not attached.
     */
    private void offsetChildrenTopAndBottom(int fromPos, int toPos, int offset)
    {
        int startIdx = fromPos - this.mFirstPosition;
        int endIdx = toPos - this.mFirstPosition - 1;
        View item = null;
        for (int i = endIdx; i >= startIdx; i--)
        {
            item = getChildAt(i);
            if (item != null)
            {
                item.offsetTopAndBottom(offset);
            }
        }
    }

    /**
     * Offset the vertical location of all children of this view by the specified
     * number of pixels.
     * 
     * @param offset the number of pixels to offset
     */
    private void offsetChildrenTopAndBottom2(int offset)
    {
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            getChildAt(i).offsetTopAndBottom(offset);
        }
    }

    /**
     * Returns deltaX or a smaller amount that stops the extreme item at the gallery edge, and
     * returns 0 once that edge is reached; moving left checks the last item, moving right checks
     * the first.
     */
    private int getLimitedMotionScrollAmount(boolean motionToLeft, int deltaX)
    {
        int extremeItemPosition = motionToLeft ? mItemCount - 1 : 0;

        // Partial flings move a chosen range of children and are never capped.
        if (mFlingRunnable.isPartialFling())
        {
            return deltaX;
        }
        // Child index of the extreme item; it is null when that item is scrolled out and not
        // attached.
        View extremeChild = getChildAt(extremeItemPosition - this.mFirstPosition);
        if (extremeChild == null)
        {
            if (DEBUG)
            {
                Log.d("EffectTwoWayGallery", "getLimitedMotionScrollAmount: No_bounce- No extremeChild limited deltaX= " + deltaX);
            }
            // The extreme item is not attached, so limit by the number of items still to come
            int itemSize = horizontal? getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_width): getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_height);
            // Caps by the size of the items still to come, for example item width 100, 20 items,
            // mFirstPosition 5 and 6 children leave 19 - 10 = 9 items, so the cap is -900.
            if (motionToLeft)
            {
                return Math.max(-(extremeItemPosition - (this.mFirstPosition + getChildCount() - 1)) * itemSize, deltaX);
            }
            else
            {
                // Moving right, the items before mFirstPosition limit the move, for example
                // mFirstPosition 5 with item width 100 caps the delta at 500.
                return Math.min(this.mFirstPosition * (itemSize), deltaX);
            }
        }
        else
        {
            // Despite their names, these hold edges. Moving left, the last item's trailing edge is
            // compared with getWidth(). Moving right, the first item's leading edge is compared
            // with 0. The vertical case uses 0 and the height. The child edges are first
            // shifted by the padding.
            int extremeChildCenter = 0;
            int galleryCenter = 0;
            if (horizontal)
            {
                if (motionToLeft)
                {
                    // Adding the child width gives the trailing edge, which must not move in past
                    // the right side.
                    extremeChildCenter = extremeChild.getLeft() - getPaddingLeft() + extremeChild.getWidth();
                    galleryCenter = getWidth();
                }
                else
                {
                    extremeChildCenter = extremeChild.getLeft() - getPaddingLeft();
                    galleryCenter = 0;
                }

            }
            else
            {
                if (motionToLeft)
                {
                    extremeChildCenter = extremeChild.getTop() - getPaddingTop() + extremeChild.getHeight();
                    galleryCenter = getHeight();
                }
                else
                {
                    extremeChildCenter = extremeChild.getTop() - getPaddingTop();
                    galleryCenter = 0;
                }
            }

            int galleryWidth = galleryCenter;
            if (motionToLeft)
            {
                Log.d("EffectTwoWayGallery", "motionToLeftTop = true");
                // The trailing edge of the last item is already at or inside the gallery edge, so
                // no movement is allowed.
                if (extremeChildCenter <= galleryWidth)
                {
                    return 0;
                }
            }
            else
            {
                Log.d("EffectTwoWayGallery", "motionToLeftTop = false");
                if (extremeChildCenter >= galleryWidth)
                {
                    return 0;
                }
            }
            // Otherwise motion is capped to the remaining gap. Example moving left: edge at 1100,
            // getWidth() 1000, deltaX -300. The gap is -100, so max(-100, -300) = -100.
            int centerDifference = galleryCenter - extremeChildCenter;
            return motionToLeft ? Math.max(centerDifference, deltaX) : Math.min(centerDifference, deltaX);
        }
    }

    /**
     * Offset the horizontal location of all children of this view by the
     * specified number of pixels.
     * 
     * @param offset the number of pixels to offset
     */
    private void offsetChildrenLeftAndRight(int offset)
    {
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            getChildAt(i).offsetLeftAndRight(offset);
        }
    }

    /**
     * Gates the base selection callback; while a fling suppresses it, the call is simply dropped.
     */
    protected void selectionChanged()
    {
        if (!mSuppressSelectionChanged)
        {
            super.selectionChanged();
        }
    }

    /**
     * Called when a scroll is capped at the list end; it delivers the one held-back selection
     * callback and redraws.
     */
    private void onFinishedMovement()
    {
        if (mSuppressSelectionChanged)
        {
            mSuppressSelectionChanged = false;

            // We haven't been callbacking during the fling, so do it now
            super.selectionChanged();
        }
        invalidate();
    }

    private void scrollIntoSlots()
    {
        if (getChildCount() == 0 || mSelectedChild == null)
        {
            return;
        }
    }

    /**
     * Detaches children that are off the screen (i.e.: Gallery bounds).
     * 
     * @param toLeft Whether to detach children to the left of the Gallery, or
     *            to the right.
     */
    private void detachOffScreenChildren(boolean toLeft)
    {
        // Walks inward from the side the content left and stops at the first child that is still
        // partly visible; each child passed over goes to the recycler under its adapter position.
        int numChildren = getChildCount();
        int firstPosition = this.mFirstPosition;
        int start = 0;
        int count = 0;
        int leftLimit;
        if (horizontal)
        {
            // Moving left, a child is fully off screen once its right edge is at or before the
            // left padding.
            if (toLeft)
            {
                leftLimit = getPaddingLeft();

                for (int i = 0; i < numChildren; i++)
                {
                    View child = getChildAt(i);

                    if (child.getRight() > leftLimit)
                    {
                        break;
                    }

                    count++;
                    mRecycler.put(firstPosition + i, child);
                }
            }
            else
            {
                // Moving right, a child is off screen once its left edge is at or past the width
                // minus the right padding.
                leftLimit = getWidth() - getPaddingRight();

                for (int i = numChildren - 1; i >= 0; i--)
                {
                    View child = getChildAt(i);

                    if (child.getLeft() < leftLimit)
                    {
                        break;
                    }

                    // The walk runs backwards, so start ends as the lowest trailing index to
                    // detach, and start plus count reaches the last child.
                    start = i;
                    count++;
                    mRecycler.put(firstPosition + i, child);
                }
            }
        }
        else
        {
            if (toLeft)
            {
                leftLimit = getPaddingTop();

                for (int i = 0; i < numChildren; i++)
                {
                    View child = getChildAt(i);

                    if (child.getBottom() > leftLimit)
                    {
                        break;
                    }

                    count++;
                    mRecycler.put(firstPosition + i, child);
                }
            }
            else
            {
                leftLimit = getHeight() - getPaddingBottom();

                for (int i = numChildren - 1; i >= 0; i--)
                {
                    View child = getChildAt(i);

                    if (child.getTop() < leftLimit)
                    {
                        break;
                    }

                    start = i;
                    count++;
                    mRecycler.put(firstPosition + i, child);
                }
            }
        }

        // When count is 0, nothing is detached and the children stay as they are.
        detachViewsFromParent(start, count);

        // Only removing leading children changes which adapter position is at index 0; for
        // example, detaching 2 with mFirstPosition 5 makes it 7.
        if (toLeft)
        {
            mDetachCounter += count;
            this.mFirstPosition += count;
        }

    }

    /**
     * Measured sizes are used because layout places children before their final bounds are set.
     */
    @Override
    protected int getChildHeight(View child)
    {
        return child.getMeasuredHeight();
    }

    @Override
    protected int getChildWidth(View child)
    {
        return child.getMeasuredWidth();
    }

    public void setDividerEnabled(boolean mIsDividerEnabled)
    {
        this.mIsDividerEnabled = mIsDividerEnabled;
    }

    /**
     * Dividers are drawn after super.draw, so they appear on top of the children.
     */
    @Override
    public void draw(Canvas canvas)
    {
        super.draw(canvas);
        if (mIsDividerEnabled)
        {
            drawDivider(canvas);
        }
    }

    /**
     * Counts how many whole items fit along the main axis, for example width 1080 with item width
     * 200 gives 5; a zero item size gives 0 instead of dividing by zero.
     */
    private int getMaxAverageCount()
    {
        int result=0;
        if (horizontal)
        {
            int itemSize = getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_width);
            if (itemSize != 0)
            {
                result = getWidth() / itemSize;
            }
            
        }
        else
        {
            int itemSize = getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_height);
            if (itemSize != 0)
            {
                result = getHeight() / itemSize;
            }
        }
        return result;
    }

    private void drawDivider(Canvas canvas)
    {
        if (horizontal)
        {
            drawDividerH(canvas);
        }
        else
        {
            drawDividerV(canvas);
        }
    }

    /**
     * Draws dividers at item boundaries across the width; when more items exist than fit, the
     * boundaries follow a visible child so they scroll with it, otherwise they step from the
     * leading edge.
     */
    private void drawDividerH(Canvas canvas)
    {
        if (getWidth() <= 0)
        {
            return;
        }
        View ivTempView = null;
        int tempCount = getChildCount();
        int reducedPos = getReducedPosition();
        int shrinkedPos = getShrinkedPosition();
        int expandedPos = getExpandedPosition();
        int left = -1;
        // The adapter count is used when an adapter exists, because getChildCount only counts
        // attached children.
        if (getAdapter() != null)
        {
            tempCount = getAdapter().getCount();
        }

        // The items overflow the view, so the divider grid is anchored to a child that has the
        // default size.
        if (tempCount > getMaxAverageCount())
        {
            int mFirstItemId = getFirstVisiblePosition();
            int mLastItemId = getLastVisiblePosition();

            // Children at the reduced, shrinked and expanded positions have other sizes, so they
            // cannot mark the regular grid.
            for (int i = mFirstItemId; i <= mLastItemId; i++)
            {
                if (i != shrinkedPos && i != expandedPos && i != reducedPos)
                {
                    ivTempView = getChildAt(i - mFirstItemId);
                    if (ivTempView != null)
                    {
                        break;
                    }
                }
            }
            if (ivTempView != null)
            {
                left = ivTempView.getLeft();
                // Steps back by whole item widths until the grid start is negative; for example, a
                // left edge of 130 with width 200 starts the grid at -70.
                while (left >= 0)
                {
                    left -= getLayoutParamsWidth();
                }
                while (left < getWidth())
                {
                    // No divider is drawn at exactly 0 or the full width, or when no divider
                    // drawable is set.
                    if (left == 0 || left == getWidth() || mDivider == null)
                    {
                        // do nothing
                    }
                    else
                    {
                        // Translates to the divider spot, draws, then translates back, so the
                        // canvas origin is restored for the next step.
                        canvas.translate(left, mDividerOffset);
                        mDivider.draw(canvas);
                        canvas.translate(-left, -mDividerOffset);
                    }
                    // isDrawRect also moves mRectLeft, so the order of grid positions passed to it
                    // affects the result.
                    if (isDrawRect(left))
                    {
                        drawRect(canvas, left);
                    }
                    left += getLayoutParamsWidth();
                }
            }
        }
        else
        {
            // Items fit, so the loop runs count + 1 times from -1; for example, width 1000, item
            // width 200 and 4 items give the positions -1, 199, 399, 599 and 799, and dividers are
            // drawn at the last four.
            for (int i = 0; i <= tempCount; i++)
            {
                // The first step, at -1, is skipped, and so is any step that lies within 6 pixels
                // of the right edge.
                if (left != -1 && getWidth() - left > 6 && mDivider != null)
                { // skip first and last
                    canvas.translate(left, mDividerOffset);
                    mDivider.draw(canvas);
                    canvas.translate(-left, -mDividerOffset);
                }
                if (isDrawRect(left))
                {
                    drawRect(canvas, left);
                }
                left += getLayoutParamsWidth();
            }
        }

    }

    /**
     * Vertical counterpart of drawDividerH; it uses tops and heights and the same two modes of
     * grid placement.
     */
    private void drawDividerV(Canvas canvas)
    {
        if (getHeight() <= 0)
        {
            return;
        }
        View ivTempView = null;
        int tempCount = getChildCount();
        int reducedPos = getReducedPosition();
        int shrinkedPos = getShrinkedPosition();
        int expandedPos = getExpandedPosition();
        int top = -1;
        if (getAdapter() != null)
        {
            tempCount = getAdapter().getCount();
        }

        if (tempCount > getMaxAverageCount())
        {
            int mFirstItemId = getFirstVisiblePosition();
            int mLastItemId = getLastVisiblePosition();

            for (int i = mFirstItemId; i <= mLastItemId; i++)
            {
                if (i != shrinkedPos && i != expandedPos && i != reducedPos)
                {
                    ivTempView = getChildAt(i - mFirstItemId);
                    if (ivTempView != null)
                    {
                        break;
                    }
                }

            }
            if (ivTempView != null)
            {
                top = ivTempView.getTop();
                while (top >= 0)
                {
                    top -= getLayoutParamsHeight();
                }
                while (top < getHeight())
                {
                    if (top == 0 || top == getHeight() || mDivider == null)
                    {
                        // do nothing
                    }
                    else
                    {
                        canvas.translate(mDividerOffset, top);
                        mDivider.draw(canvas);
                        canvas.translate(-mDividerOffset, -top);
                    }
                    if (isDrawRect(top))
                    {
                        drawRect(canvas, top);
                    }
                    top += getLayoutParamsHeight();
                }
            }

        }
        else
        {
            for (int i = 0; i <= tempCount; i++)
            {
                if (top != -1 && getHeight() - top > 6 && mDivider != null)
                { // skip first and last
                    canvas.translate(mDividerOffset, top);
                    mDivider.draw(canvas);
                    canvas.translate(-mDividerOffset, -top);
                }
                if (isDrawRect(top))
                {
                    drawRect(canvas, top);
                }
                top += getLayoutParamsHeight();
            }
        }

    }

    private int mRectLeft;
    private int mRectTop;

    /**
     * Reports whether a grid position lies within half an item of the indicator; a position just
     * before it pulls the indicator back to that position; for example, with mRectLeft 200 and
     * item width 200, 250 gives true, 150 gives true and moves it to 150, and 400 gives false.
     */
    private boolean isDrawRect(int pos)
    {
        boolean result = true;
        if (horizontal)
        {
            if (pos >= mRectLeft && (pos - mRectLeft) < getLayoutParamsWidth() / 2)
            {

            }
            else if (pos < mRectLeft && (mRectLeft - pos) < getLayoutParamsWidth() / 2)
            {
                mRectLeft = pos;
            }
            else
            {
                result = false;
            }

        }
        else
        {
            if (pos >= mRectTop && (pos - mRectTop) < getLayoutParamsHeight() / 2)
            {

            }
            else if (pos < mRectTop && (mRectTop - pos) < getLayoutParamsHeight() / 2)
            {
                mRectTop = pos;
            }
            else
            {
                result = false;
            }

        }

        return result;
    }

    /**
     * Does nothing unless mShowIndicator is set; it then sets focusRect to one item span starting
     * at pos, allocating the Rect once and reusing it, and requests a redraw.
     */
    private void drawRect(Canvas canvas, int pos)
    {
        if (mShowIndicator)
        {
            if (focusRect == null)
            {
                focusRect = new Rect();
            }

            if (horizontal)
            {
                focusRect.left = pos;
                focusRect.top = mDividerOffset;
                focusRect.right = pos + getLayoutParamsWidth();
                focusRect.bottom = getHeight();
            }
            else
            {
                focusRect.left = mDividerOffset;
                focusRect.top = pos;
                focusRect.right = getWidth();
                focusRect.bottom = pos + getLayoutParamsHeight();
            }

            invalidate();
        }
    }

    private Rect focusRect = null;
    private int onScrollStartPos = -1;
    private boolean mIsItemFocusable = true;
    private boolean mIsInit = false;

    /**
     * Rebuilds every child: it records where the first child started, moves all children into the
     * recycler, then adds the first child (or, when animate is true, the selected one) and fills
     * in both directions from it.
     */
    protected void layout(int delta, boolean animate)
    {
        int childrenLeft = mSpinnerPadding.left;
        int childrenTop = mSpinnerPadding.top;
        int w = 0, h = 0;
        if (horizontal)
        {
            // The first child's leading edge is read before the children are detached, so a
            // non-animated rebuild keeps the current scroll position.
            View v = getChildAt(0);
            mFirstItemX = childrenLeft;

            if (v != null)
            {
                Effect3DViewHolder holder = (Effect3DViewHolder) v.getTag();
                mFirstItemX = v.getLeft();
                w = v.getWidth();
                // An invisible first child is treated as if the list started one width further
                // along.
                if (v.getVisibility() != View.VISIBLE)
                    mFirstItemX += w;
            }
            // A leading edge inside the padding is stepped back one width; for example, left 40
            // with width 200 and padding 0 becomes -160.
            if (mFirstItemX > childrenLeft)
            {
                mFirstItemX -= w;
            }
        }
        else
        {
            View v = getChildAt(0);
            mFirstItemY = childrenTop;

            if (v != null)
            {
                Effect3DViewHolder holder = (Effect3DViewHolder) v.getTag();
                mFirstItemY = v.getTop();
                h = v.getHeight();
                if (v.getVisibility() != View.VISIBLE)
                    mFirstItemY += h;
            }
            if (mFirstItemY > childrenTop)
            {
                mFirstItemY -= h;
            }
        }
        if (mDataChanged)
        {
            handleDataChanged();
        }

        // Handle an empty gallery by removing all views.
        if (mItemCount == 0)
        {
            // An empty adapter leaves no children and skips the rest of the rebuild.
            resetList();
            return;
        }
        // Update to the new selected position.
        if (mNextSelectedPosition >= 0)
        {
            // A pending selection is applied before any views are made, so setUpChild marks the
            // right child as selected.
            setSelectedPositionInt(mNextSelectedPosition);
        }

        // All views go in recycler while we are in layout
        recycleAllViews();

        // Clear out old views
        detachAllViewsFromParent();

        // The edge trackers only gather recycled views from this rebuild.
        if (horizontal)
        {
            mRightMost = 0;
            mLeftMost = 0;

            // The animate path builds the selected item first through toLastItemX.
            if (animate)
            {
                toLastItemX();
            }
            else
            {
                // A negative first position is clamped so that the adapter is never asked for a
                // position below 0.
                if (mFirstPosition < 0)
                {
                    mFirstPosition = 0;
                }
                // The offset argument is 0 only when the first position is the selected one, which
                // is what sets the selected flag in setUpChild.
                View sel = makeAndAddView(mFirstPosition, mFirstPosition - mSelectedPosition, 0, true);

                sel.offsetLeftAndRight(mFirstItemX);
            }

            // Filling to the right appends after the first view; filling to the left then prepends
            // and lowers mFirstPosition, so the right fill must run first while index 0 still
            // matches mFirstPosition.
            fillToGalleryRight();
            fillToGalleryLeft();

        }
        else
        {
            mBottomMost = 0;
            mTopMost = 0;

            if (animate)
            {
                toLastItemY();
            }
            else
            {
                if (mFirstPosition < 0)
                {
                    mFirstPosition = 0;
                }
                View sel = makeAndAddView(mFirstPosition, mFirstPosition - mSelectedPosition, 0, true);

                sel.offsetTopAndBottom(mFirstItemY);
            }

            fillToGalleryBottom();
            fillToGalleryTop();
        }

        // Flush any cached views that did not get reused above
        mRecycler.clear();

        // Selection callbacks run only after all children are placed, so listeners see the final
        // layout.
        invalidate();
        checkSelectionChanged();

        // Clearing these flags marks the adapter data as consumed; the next selected position is
        // pinned to the current one.
        mDataChanged = false;
        mNeedSync = false;
        setNextSelectedPositionInt(mSelectedPosition);

        updateSelectedItemMetadata();

        Log.d("EffectTwoWayGallery", "mIsDrop = " + mIsDrop + ", mIsRemove = " + mIsRemove);
        // reset mIsDrop
        if(mIsDrop&&!mIsRemove){
            // A completed drop is acknowledged once, by one layout that runs after the drag ends.
            mIsDrop = false;
            mIsRemove = true;
        }

    }

    public void setItemClickFlag(boolean itemClick)
    {
        this.mIsItemClick = itemClick;
    }

    /**
     * Used by animated layouts: the selected item becomes the first child and is placed from the
     * old selected child's bounds or, when there is none, from the item count and size.
     */
    private void toLastItemX()
    {

        int offset = 0;
        // Inner width between the spinner paddings, which the item totals below are compared with.
        int childrenWidth = getRight() - getLeft() - mSpinnerPadding.left - mSpinnerPadding.right;

        // Building starts from the selected item, so fillToGalleryLeft then adds everything before
        // it.
        mFirstPosition = mSelectedPosition;
        // finding offset by mSelectedChild.
        if (mSelectedChild != null)
        {
            if (DEBUG)
            {
                Log.d("EffectTwoWayGallery", "layout: selected t=" + mSelectedChild.getTop() + ", l=" + mSelectedChild.getLeft());
            }

            // The old selected child ran past the right side, so the new one is placed flush
            // against the right paddings.
            if (mSelectedChild.getRight() > getRight())
            {
                offset = getRight() - mSpinnerPadding.right - getPaddingRight() - mSelectedChild.getWidth();
                if (DEBUG)
                {
                    Log.d("EffectTwoWayGallery", "layout: offset in mRight=" + offset);
                }

            }
            else if (mSelectedChild.getLeft() < getLeft())
            {
                // The old selected child started before the left side, so the new one starts at
                // the left paddings.
                offset = getLeft() + mSpinnerPadding.left + getPaddingLeft();
                if (DEBUG)
                {
                    Log.d("EffectTwoWayGallery", "layout: offset in mLeft=" + offset);
                }
            }
            else
            {
                // Otherwise the new child reuses the old selected child's left edge.
                offset = mSelectedChild.getLeft();
                if (DEBUG)
                {
                    Log.d("EffectTwoWayGallery", "layout: offset by left");
                }
            }
        }

        View sel = makeAndAddView(this.mFirstPosition, 0, offset, true);

        // With no previous selected child, the position is derived from the item count; the first
        // item keeps x 0.
        if (mSelectedChild == null)
        {
            if (this.mFirstPosition != 0) // not first item
            {
                int itemWidth = sel.getWidth();
                // Total length of all items with gaps, for example 10 items of 200 with spacing 0
                // give 2000.
                int itemsWidth = mItemCount * itemWidth + mSpacing * (mItemCount - 1);

                if (DEBUG)
                {
                    Log.d("EffectTwoWayGallery", "layout: itemsWidth=" + itemsWidth + ", childrenWidth=" + childrenWidth);
                }

                if (itemsWidth > childrenWidth)
                {

                    // Width of the items up to and including the selected one; for position 3 with
                    // width 200 that is 800.
                    int leftViewItemsWidth = (this.mFirstPosition + 1) * itemWidth + this.mFirstPosition * mSpacing;

                    if (DEBUG)
                    {
                        Log.d("EffectTwoWayGallery", "layout: leftViewItemsWidth=" + leftViewItemsWidth + ", childrenWidth=" + childrenWidth);
                    }

                    if (leftViewItemsWidth < childrenWidth)
                    {
                        // Everything before the selection fits, so the selection is pushed right
                        // by the items before it; position 3 with width 200 moves it by 600 plus
                        // the padding.
                        int leftOffset = this.mFirstPosition * (mSpacing + itemWidth) + mSpinnerPadding.left;
                        if (DEBUG)
                        {
                            Log.d("EffectTwoWayGallery", "layout: left offset=" + leftOffset);
                        }
                        sel.offsetLeftAndRight(leftOffset);
                    }

                    // Items after the selection, for example 6 of 10 when position 3 is selected.
                    int rightViewCounts = mItemCount - (this.mFirstPosition + 1);

                    int rightViewItemsWidth = (rightViewCounts + 1) * itemWidth + rightViewCounts * mSpacing;

                    if (DEBUG)
                    {
                        Log.d("EffectTwoWayGallery", "layout: rightViewItemsWidth=" + rightViewItemsWidth + ", childrenWidth=" + childrenWidth);
                    }

                    if (rightViewItemsWidth < childrenWidth)
                    {
                        // The selection plus everything after it fits, so the group is aligned to
                        // the right side.
                        int rightOffset = getRight() - rightViewItemsWidth - mSpinnerPadding.right;
                        if (DEBUG)
                        {
                            Log.d("EffectTwoWayGallery", "layout: right offset=" + rightOffset);
                        }
                        sel.offsetLeftAndRight(rightOffset);
                    }
                }
                else
                {
                    int newItemsLeftEdge = mSpinnerPadding.left;

                    if (DEBUG)
                    {
                        Log.d("EffectTwoWayGallery", "layout: smaller newItemsLeftEdge=" + newItemsLeftEdge);
                    }

                    // All items fit, so the selection sits where it would in a list that starts at
                    // the padding; position 3 with width 200 and spacing 10 gives 630 plus the
                    // padding.
                    int smallerOffset = (itemWidth + mSpacing) * this.mFirstPosition + newItemsLeftEdge;
                    if (DEBUG)
                    {
                        Log.d("EffectTwoWayGallery", "layout: smaller offset=" + smallerOffset);
                    }

                    sel.offsetLeftAndRight(smallerOffset);
                }
            }
        }

    }

    /**
     * Vertical counterpart of toLastItemX, using tops, bottoms, heights and the top and bottom
     * paddings.
     */
    private void toLastItemY()
    {

        int offset = 0;
        int childrenHeight = getBottom() - getTop() - mSpinnerPadding.top - mSpinnerPadding.bottom;

        // As in toLastItemX, the selected item becomes the first child before the fill upward adds
        // the items before it.
        mFirstPosition = mSelectedPosition;
        // finding offset by mSelectedChild.
        if (mSelectedChild != null)
        {
            if (DEBUG)
            {
                Log.d("EffectTwoWayGallery", "layout: selected t=" + mSelectedChild.getTop() + ", l=" + mSelectedChild.getLeft());
            }

            // The old selected child ran past the bottom, so the new one is placed flush against
            // the bottom paddings.
            if (mSelectedChild.getBottom() > getBottom())
            {
                offset = getBottom() - mSpinnerPadding.bottom - getPaddingBottom() - mSelectedChild.getHeight();
                if (DEBUG)
                {
                    Log.d("EffectTwoWayGallery", "layout: offset in mBottom=" + offset);
                }
            }
            else if (mSelectedChild.getTop() < getTop())
            {
                offset = getTop() + mSpinnerPadding.top + getPaddingTop();
                if (DEBUG)
                {
                    Log.d("EffectTwoWayGallery", "layout: offset in mTop=" + offset);
                }
            }
            else
            {
                offset = mSelectedChild.getTop();
                if (DEBUG)
                {
                    Log.d("EffectTwoWayGallery", "layout: offset by top");
                }
            }
        }

        View sel = makeAndAddView(this.mFirstPosition, 0, offset, true);

        // With no previous selected child, the offset is derived from the item count and item
        // height.
        if (mSelectedChild == null)
        {
            if (this.mFirstPosition != 0) // not first item
            {
                int itemHeight = sel.getHeight();
                int itemsHeight = mItemCount * itemHeight + mSpacing * (mItemCount - 1);

                if (DEBUG)
                {
                    Log.d("EffectTwoWayGallery", "layout: itemsHeight=" + itemsHeight + ", childrenHeighth=" + childrenHeight);
                }

                if (itemsHeight > childrenHeight)
                {

                    int topViewItemsHeight = (this.mFirstPosition + 1) * itemHeight + this.mFirstPosition * mSpacing;

                    if (DEBUG)
                    {
                        Log.d("EffectTwoWayGallery", "layout: topViewItemsHeight=" + topViewItemsHeight + ", childrenHeight=" + childrenHeight);
                    }

                    if (topViewItemsHeight < childrenHeight)
                    {
                        // All items up to the selection fit, so the selection moves down by the
                        // items before it plus the top padding.
                        int topOffset = this.mFirstPosition * (mSpacing + itemHeight) + mSpinnerPadding.top;
                        if (DEBUG)
                        {
                            Log.d("EffectTwoWayGallery", "layout: top offset=" + topOffset);
                        }
                        sel.offsetTopAndBottom(topOffset);
                    }

                    int bottomViewCounts = mItemCount - (this.mFirstPosition + 1);

                    int bottomViewItemsHeight = (bottomViewCounts + 1) * itemHeight + bottomViewCounts * mSpacing;

                    if (DEBUG)
                    {
                        Log.d("EffectTwoWayGallery", "layout: bottomViewItemsHeight=" + bottomViewItemsHeight + ", childrenHeight=" + childrenHeight);
                    }

                    if (bottomViewItemsHeight < childrenHeight)
                    {
                        // The selection and the items after it fit, so the group is aligned to the
                        // bottom.
                        int bottomOffset = getBottom() - bottomViewItemsHeight - mSpinnerPadding.bottom;
                        if (DEBUG)
                        {
                            Log.d("EffectTwoWayGallery", "layout: bottom offset=" + bottomOffset);
                        }
                        sel.offsetTopAndBottom(bottomOffset);
                    }
                }
                else
                {
                    int newItemsTopEdge = mSpinnerPadding.top;

                    if (DEBUG)
                    {
                        Log.d("EffectTwoWayGallery", "layout: smaller newItemsTopEdge=" + newItemsTopEdge);
                    }

                    // All items fit, so the selection is placed where it would be in a list that
                    // starts at the top padding.
                    int smallerOffset = (itemHeight + mSpacing) * this.mFirstPosition + newItemsTopEdge;
                    if (DEBUG)
                    {
                        Log.d("EffectTwoWayGallery", "layout: smaller offset=" + smallerOffset);
                    }

                    sel.offsetTopAndBottom(smallerOffset);
                }
            }
        }
    }

    /**
     * Fills the Gallery from the first child upwards to the top edge.
     */
    private void fillToGalleryTop()
    {
        
        // The first child is the reference from which items before mFirstPosition are stacked
        // upward.
        View prevIterationView = getChildAt(0);
        int curTop;
        int curPosition;
        int topSelectionPixel = getPaddingTop();
        int itemSpacing = mSpacing;
        // Set state for initial iteration
        if (prevIterationView == null)
        {
            // With no children this top is minus the height minus the padding, so for a view of
            // nonnegative size the loop body does not run and only the fling stop flag is set.
            curTop = getTop() - getBottom() - getPaddingTop();
            mShouldStopFling = true;
            curPosition = 0;
        }
        else
        {
            // The next view ends one gap above the current first child and holds the position
            // before it.
            curTop = prevIterationView.getTop() - itemSpacing;
            curPosition = this.mFirstPosition - 1;
        }

        // Stops once the space up to the top padding is covered or position 0 has been added.
        while (curTop > topSelectionPixel && curPosition >= 0)
        {
            // fromLeft false makes curTop the bottom edge of the new view and inserts it at child
            // index 0.
            prevIterationView = makeAndAddView(curPosition, curPosition - mSelectedPosition, curTop, false);

            // Remember some state
            this.mFirstPosition = curPosition;
            // Set state for next iteration
            curTop = prevIterationView.getTop() - itemSpacing;
            curPosition--;
        }
    }

    /**
     * Fills the Gallery from the last child downwards to the bottom edge.
     */
    private void fillToGalleryBottom()
    {

        // Limit in local coordinates: the height minus the bottom padding.
        int bottomSelectionPixel = getBottom() - getTop() - getPaddingBottom();
        int itemCount = mItemCount;
        int childCount = getChildCount();
        int curBottom;
        int curPosition;
        View prevIterationView = getChildAt(childCount - 1);
        int itemSpacing = mSpacing;

        // With no children, only the last item is placed, at the top padding, and it becomes
        // mFirstPosition; fling frames stop.
        if (prevIterationView == null)
        {
            curPosition = mItemCount - 1;
            mFirstPosition = curPosition;

            curBottom = getPaddingTop();
            mShouldStopFling = true;
        }
        else
        {
            // The adapter position right after the last child, for example 4 children from
            // position 10 give 14.
            curPosition = childCount + this.mFirstPosition;
            curBottom = prevIterationView.getBottom() + itemSpacing;
        }

        // Appends items until the bottom limit is reached or the adapter runs out.
        while (curBottom < bottomSelectionPixel && curPosition < itemCount)
        {
            prevIterationView = makeAndAddView(curPosition, curPosition - mSelectedPosition, curBottom, true);
            curBottom = prevIterationView.getBottom() + itemSpacing;
            curPosition++;
        }
    }

    /**
     * Fills the Gallery from the last child to the right edge.
     */
    private void fillToGalleryRight()
    {
        View prevIterationView;
        // Limit in local coordinates: the width minus the right padding.
        int rightSelectionPixel = getRight() - getLeft() - getPaddingRight();
        int itemCount = mItemCount;
        int childCount = getChildCount();

        int curRight;
        int curPosition;
        prevIterationView = getChildAt(childCount - 1);
        int itemSpacing = mSpacing;

        // With no children, only the last item is added, at the left padding, and it becomes
        // mFirstPosition; fling frames stop.
        if (prevIterationView == null)
        {
            curPosition = mItemCount - 1;
            mFirstPosition = curPosition;

            curRight = getPaddingLeft();
            mShouldStopFling = true;
        }
        else
        {
            // Continues at the position after the last child; for example, 4 children from
            // position 10 continue at 14.
            curPosition = childCount + this.mFirstPosition;
            curRight = prevIterationView.getRight() + itemSpacing;
        }

        // Appends items until the right limit is reached or the adapter runs out.
        while (curRight < rightSelectionPixel && curPosition < itemCount)
        {
            // fromLeft true makes curRight the left edge of the new view and appends it at the end
            // of the children.
            prevIterationView = makeAndAddView(curPosition, curPosition - mSelectedPosition, curRight, true);
            curRight = prevIterationView.getRight() + itemSpacing;
            curPosition++;
        }
    }

    /**
     * Fills the Gallery from the first child to the left edge.
     */
    private void fillToGalleryLeft()
    {
        
        // Prepends items before the first child until the left padding is reached.
        int itemSpacing = mSpacing;
        int leftSelectionPixel = getPaddingLeft();
        View prevIterationView = getChildAt(0);

        int curRight;
        int curPosition;

        // Set state for initial iteration
        if (prevIterationView == null)
        {
            // With no children, item 0 is placed ending at the right edge, and the loop stops
            // after it because position -1 is reached.
            curRight = getRight() - getLeft() - getPaddingRight();
            mShouldStopFling = true;
            curPosition = 0;
        }
        else
        {
            // The new view ends one gap before the current first child's left edge.
            curPosition = this.mFirstPosition - 1;
            curRight = prevIterationView.getLeft() - itemSpacing;
        }

        // Stops once the left padding is reached or position 0 has been added.
        while (curRight > leftSelectionPixel && curPosition >= 0)
        {
            // fromLeft false makes curRight the right edge of the new view and inserts it at index
            // 0; mFirstPosition is updated right after, so index 0 and mFirstPosition stay in
            // step.
            prevIterationView = makeAndAddView(curPosition, curPosition - mSelectedPosition, curRight, false);

            // Remember some state
            this.mFirstPosition = curPosition;

            // Set state for next iteration
            curRight = prevIterationView.getLeft() - itemSpacing;
            curPosition--;
        }
    }

    /**
     * Returns a positioned child for an adapter position: a view from the recycler when the data
     * is unchanged, otherwise a new one from the adapter; both paths reapply the size rules of
     * setChildLayoutParams.
     */
    private View makeAndAddView(int position, int offset, int x, boolean fromLeft)
    {

        View child;

        // After a data change, recycled views may show stale items, so only the adapter is used.
        if (!mDataChanged)
        {
            child = mRecycler.get(position);
            if (this.horizontal)
            {
                if (child != null)
                {
                    // Reused views get fresh layout parameters, because the reduced, shrinked and
                    // expanded positions may have moved since the view was made; the edge trackers
                    // read the old position before setUpChild moves it.
                    setChildLayoutParams(position, child);
                    // Position the view
                    int childLeft = child.getLeft();

                    // Remember left and right edges of where views have been placed
                    mRightMost = Math.max(mRightMost, childLeft + child.getMeasuredWidth());
                    mLeftMost = Math.min(mLeftMost, childLeft);

                    setUpChild(child, offset, x, fromLeft);

                    return child;
                }
            }
            else
            {
                if (child != null)
                {
                    setChildLayoutParams(position, child);
                    // Position the view
                    int childTop = child.getTop();

                    // Remember top and bottom edges of where views have been placed
                    mBottomMost = Math.max(mBottomMost, childTop + child.getMeasuredHeight());
                    mTopMost = Math.min(mTopMost, childTop);

                    setUpChild(child, offset, x, fromLeft);

                    return child;

                }

            }

        }

        // Nothing found in the recycler -- ask the adapter for a view
        child = mAdapter.getView(position, null, this);
        // The adapter gets no convertView, so each miss creates a view.
        setChildLayoutParams(position, child);
        // If a dragged item's view is being replaced, the new view with the same holder id takes
        // its place and stays invisible during the drag; both tags must be Effect3DViewHolder.
        if(mDragItemView!=null&&((Effect3DViewHolder)mDragItemView.getTag()).id == ((Effect3DViewHolder)child.getTag()).id)
        {
            mDragItemView = child;
            mDragItemView.setVisibility(View.INVISIBLE);
        }

        // Position the view
        setUpChild(child, offset, x, fromLeft);
        return child;
    }

    /**
     * Helper for makeAndAddView to add, measure and lay out a view in the gallery.
     * 
     * @param child The view to add.
     * @param offset The position of this child, relative to the 'selected' item.
     * @param x The left (or top, when vertical) location.
     * @param fromLeft Whether x is the leading edge of the view and the view is appended after the others.
     */
    private void setUpChild(View child, int offset, int x, boolean fromLeft)
    {
        // Respect layout params that are already in the view. Otherwise
        // make some up...
        TwoWayGallery.LayoutParams lp = (TwoWayGallery.LayoutParams) child.getLayoutParams();
        // The fallback gives default sizes when a view has no layout parameters yet.
        if (lp == null)
        {
            lp = (TwoWayGallery.LayoutParams) generateDefaultLayoutParams();
        }

        // Index -1 appends and 0 prepends, which keeps child order the same as adapter order.
        addViewInLayout(child, fromLeft ? -1 : 0, lp);

        // Set selected for the selected child
        child.setSelected(offset == 0);

        // Get measure specs
        int childHeightSpec = ViewGroup.getChildMeasureSpec(mHeightMeasureSpec, mSpinnerPadding.top + mSpinnerPadding.bottom, lp.height);
        // The stored parent measure specs minus the spinner padding are the limits used to measure
        // the child.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(mWidthMeasureSpec, mSpinnerPadding.left + mSpinnerPadding.right, lp.width);

        // Measure child
        child.measure(childWidthSpec, childHeightSpec);

        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();
        int childLeft = 0;
        int childTop = 0;

        if (this.horizontal)
        {
            childTop = calculateTop(child, true);
            // Horizontal x is the left edge when appending and the right edge when prepending; for
            // example, x 500 and width 200 prepend at left 300.
            childLeft = fromLeft ? x : x - w;
        }
        else
        {
            // Vertical x is likewise the top edge when appending and the bottom edge when
            // prepending.
            childTop = fromLeft ? x : x - h;
            childLeft = calculateLeft(child, true);
        }

        // Sets the final bounds directly, with no further layout pass.
        child.layout(childLeft, childTop, childLeft + w, childTop + h);

    }
    
    
    /**
     * Gives a child its main-axis size by position while a shrinked position is set: the reduced,
     * shrinked and expanded positions get their sizes, and every other child gets the default size
     * with zero leading padding.
     */
    private void setChildLayoutParams(int position, View child)
    {
        if(child!=null)
        {
            // The reduced position is checked first, so it wins if it matches the same position as
            // the others.
            int reducedPos = getReducedPosition();
            int shrinkedPos = getShrinkedPosition();
            int expandedPos = getExpandedPosition();
            int defultPaddingLeft = child.getPaddingLeft();
            int defultPaddingTop = child.getPaddingTop();
            int defultPaddingRight = child.getPaddingRight();
            int defultPaddingBottom = child.getPaddingBottom();
            // A shrinked position of -1 means no drag is in progress, so every child gets the
            // default size.
            if(shrinkedPos!= -1)
            {
                if(position==reducedPos)
                {          
                    // The reduced child keeps content at its trailing end by a leading padding
                    // equal to the extra size; for example, reduced 300 and item 200 give padding
                    // 100.
                    child.setLayoutParams(generateReducedLayoutParams());
                    if(horizontal)
                        defultPaddingLeft = getReducedWidth() - getLayoutParamsWidth();
                    else 
                        defultPaddingTop = getReducedHeight() - getLayoutParamsHeight();
                    child.setPadding(defultPaddingLeft, defultPaddingTop, defultPaddingRight, defultPaddingBottom);
                   
                }
                else if(position==shrinkedPos)
                {
                    // The shrinked child is 1 pixel on the main axis, with zero leading padding.
                    child.setLayoutParams(generateShrinkedLayoutParams());
                    child.setPadding(horizontal ? 0 : defultPaddingLeft, !horizontal ? 0 : defultPaddingTop, defultPaddingRight, defultPaddingBottom);
                   
                }
                else if(position==expandedPos)
                {
                    // The expanded child grows by its extra size as leading padding; for example,
                    // 399 minus 200 gives 199.
                    child.setLayoutParams(generateExpandedLayoutParams());
                    if(horizontal)
                        defultPaddingLeft = getExpandedWidth() - getLayoutParamsWidth();
                    else 
                        defultPaddingTop = getExpandedHeight() - getLayoutParamsHeight();
                    child.setPadding(defultPaddingLeft, defultPaddingTop, defultPaddingRight, defultPaddingBottom);
                   
                }
                else
                {
                    // Resetting the leading padding to 0 clears padding left on a recycled view
                    // from an earlier reduced or expanded role.
                    child.setLayoutParams(generateDefaultLayoutParams());
                    child.setPadding(horizontal ? 0 : defultPaddingLeft, !horizontal ? 0 : defultPaddingTop, defultPaddingRight, defultPaddingBottom);
                }
            }
            else
            {
                child.setLayoutParams(generateDefaultLayoutParams());
                child.setPadding(horizontal ? 0 : defultPaddingLeft, !horizontal ? 0 : defultPaddingTop, defultPaddingRight, defultPaddingBottom);
            }
        }
    }

    /**
     * Cross-axis top from gravity, using measured sizes during layout; any value other than exact
     * TOP, CENTER_VERTICAL or BOTTOM leaves 0.
     */
    private int calculateTop(View child, boolean duringLayout)
    {
        int myHeight = duringLayout ? getMeasuredHeight() : getHeight();
        int childHeight = duringLayout ? child.getMeasuredHeight() : child.getHeight();

        int childTop = 0;

        switch (mGravity)
        {
            case Gravity.TOP:
                childTop = mSpinnerPadding.top;
                break;
            // Centers in the height between the paddings; for example, height 300, paddings 10 and
            // 10, and child 100 give top 10 + 90 = 100.
            case Gravity.CENTER_VERTICAL:
                int availableSpace = myHeight - mSpinnerPadding.bottom - mSpinnerPadding.top - childHeight;

                childTop = mSpinnerPadding.top + (availableSpace / 2);
                break;
            case Gravity.BOTTOM:
                childTop = myHeight - mSpinnerPadding.bottom - childHeight;
                break;
        }
        return childTop;
    }

    /**
     * Cross-axis left from gravity; any value other than exact LEFT or RIGHT centers the child
     * between the paddings.
     */
    private int calculateLeft(View child, boolean duringLayout)
    {
        int myWidth = duringLayout ? getMeasuredWidth() : getWidth();
        int childWidth = duringLayout ? child.getMeasuredWidth() : child.getWidth();

        int childLeft = 0;

        switch (mGravity)
        {
            case Gravity.LEFT:
                childLeft = mSpinnerPadding.left;
                break;
            case Gravity.RIGHT:
                childLeft = myWidth - mSpinnerPadding.right - childWidth;
                break;
            default:
                int availableSpace = myWidth - mSpinnerPadding.right - mSpinnerPadding.left - childWidth;
                childLeft = mSpinnerPadding.left + (availableSpace / 2);
                break;
        }
        return childLeft;
    }

    boolean mIsForceStop = false;

    /**
     * Every event goes to the gesture detector first; UP and CANCEL also run onUp, and the
     * detector's result is returned.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean retValue = mGestureDetector.onTouchEvent(event);
        int action = event.getAction();

        if (MotionEvent.ACTION_DOWN == action)
            Log.i("EffectTwoWayGallery", "Touch Down");
        else if (MotionEvent.ACTION_UP == action)
            Log.i("EffectTwoWayGallery", "Touch Up");

        if (MotionEvent.ACTION_UP == action)
        {
            onUp();
        }
        else if (MotionEvent.ACTION_CANCEL == action)
        {
            onCancel();
        }
        return retValue;

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // Stops the parent from taking over the gesture once the gallery itself scrolls.
        getParent().requestDisallowInterceptTouchEvent(true);
        // Suppression starts only on the first scroll of a gesture and posts the delayed clear;
        // when callbacks during flings are allowed, any leftover suppression is dropped.
        if (!mShouldCallbackDuringFling)
        {
            if (mIsFirstScroll)
            {
                if (!mSuppressSelectionChanged)
                {
                    mSuppressSelectionChanged = true;
                }

                // Fling is still the last user interaction, so reset the alarm and
                // don't callback yet
                postDelayed(mDisableSuppressSelectionChangedRunnable, 250L);
            }
        }
        else
        {
            if (mSuppressSelectionChanged)
            {
                mSuppressSelectionChanged = false;
            }
        }

        // Detector distances are the previous point minus the current one, so they are negated; a
        // drag left of 12 pixels gives distanceX 12 and moves content by -12.
        if (this.horizontal)
        {
            trackMotionScroll(-1 * (int) distanceX);
        }
        else
        {
            trackMotionScroll(-1 * (int) distanceY);
        }
        mIsFirstScroll = false;
        return true;
    }

    /**
     * Starts a fling from the release velocity; the negation makes the fling carry on in the
     * direction of the finger.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // A fling is the last interaction, so the pending delayed clear is removed and suppression
        // holds until the fling finishes.
        if (!mShouldCallbackDuringFling)
        {
            // We want to suppress selection changes

            // Remove unused callbacks if necessary, we'll start new ones
            removeCallbacks(mDisableSuppressSelectionChangedRunnable);
            if (!mSuppressSelectionChanged)
                mSuppressSelectionChanged = true;
        }

        if (this.horizontal)
        {
            mFlingRunnable.startUsingVelocity((int) -velocityX);
        }
        else
        {
            mFlingRunnable.startUsingVelocity((int) -velocityY);
        }
        return true;
    }

    /**
     * Returns true for a tap on an item; when the tap hits an item other than the selected one and
     * mShouldCallbackOnUnselectedItemClick allows it, that item is clicked and selected.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        boolean scrollIntoSlots = false;

        if (mDownTouchPosition >= 0)
        {
            scrollIntoSlots = true;

            // Also pass the click so the client knows, if it wants to.
            if (mSelectedPosition != mDownTouchPosition)
            {
                // Points mSelectedChild at the child of the current selection before the selection
                // changes.
                mSelectedChild = getChildAt(mSelectedPosition - this.mFirstPosition);

                // The second test can only match when the tapped item is already selected, which
                // the enclosing check rules out, so only the setting decides here.
                if (mShouldCallbackOnUnselectedItemClick || mDownTouchPosition == mSelectedPosition)
                {
                    mSelectedPosition = mDownTouchPosition;
                    performItemClick(mDownTouchView, mDownTouchPosition, mAdapter.getItemId(mDownTouchPosition));
                    // select item
                    setSelectedPositionInt(mSelectedPosition);
                    setNextSelectedPositionInt(mSelectedPosition);
                    checkSelectionChanged();
                    // set selected flag for each child
                    invalidate();
                }
            }
        }
        return scrollIntoSlots;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {

        // A touch stops any fling at once without moving into slots.
        mFlingRunnable.stop(false);

        // pointToPosition gives a negative value when no item is under the point.
        mDownTouchPosition = pointToPosition((int) e.getX(), (int) e.getY());

        // The pressed state shows on the touched item until dispatchUnpress clears it.
        if (mDownTouchPosition >= 0)
        {
            mDownTouchView = getChildAt(mDownTouchPosition - this.mFirstPosition);
            mDownTouchView.setPressed(true);
        }

        // Reset the multiple-scroll tracking state
        mIsFirstScroll = true;

        // Must return true to get matching events for this down event.
        return true;
    }

    /**
     * Ends a gesture: resets the scroll start, calls scrollIntoSlots only when no fling is
     * running, and clears the pressed state of all children.
     */
    void onUp()
    {
        onScrollStartPos = -1;
        if (mFlingRunnable.mScroller.isFinished())
        {
            scrollIntoSlots();
        }

        dispatchUnpress();
    }

    void onCancel()
    {
        onUp();
    }

    /**
     * Long presses act only after setAcceptLongClick(true) and only when the down touch hit an
     * item.
     */
    @Override
    public void onLongPress(MotionEvent e)
    {
        if (mIsAccepLongClick && mDownTouchPosition >= 0)
        {
            // The user has pressed on an item for a long time
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // Gets the item id for the down position to pass to the long-press dispatch.
            long longPressPosition = getItemIdAtPosition(mDownTouchPosition);
            dispatchLongPress(mDownTouchView, mDownTouchPosition, longPressPosition);
        }
    }

    @Override
    public boolean showContextMenuForChild(View originalView)
    {

        // Maps the child view back to its adapter position; a negative result means the view is
        // not an item.
        final int longPressPosition = getPositionForView(originalView);
        if (longPressPosition < 0)
        {
            return false;
        }

        final long longPressId = mAdapter.getItemId(longPressPosition);
        return dispatchLongPress(originalView, longPressPosition, longPressId);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo()
    {
        return mContextMenuInfo;
    }

    /**
     * The item long-click listener gets the first chance and receives the last down view and
     * position with the given id; when it does not handle the press, a context menu is shown for
     * this view, with menu info built from the arguments.
     */
    private boolean dispatchLongPress(View view, int position, long id)
    {
        boolean handled = false;

        if (mOnItemLongClickListener != null)
        {
            handled = mOnItemLongClickListener.onItemLongClick(this, mDownTouchView, mDownTouchPosition, id);
        }

        // The menu info is stored so that getContextMenuInfo can return it while the menu is
        // built.
        if (!handled)
        {
            mContextMenuInfo = new EnhancerAdapterView.AdapterContextMenuInfo(view, position, id);
            handled = super.showContextMenuForChild(this);
        }

        // Haptic feedback is given only when the press was handled.
        if (handled)
        {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }

        return handled;
    }

    /**
     * Opens the context menu only while the gallery is pressed and has a selection, using the
     * selected child and row id.
     */
    @Override
    public boolean showContextMenu()
    {
        if (isPressed() && mSelectedPosition >= 0)
        {
            int index = mSelectedPosition - this.mFirstPosition;
            View v = getChildAt(index);
            return dispatchLongPress(v, mSelectedPosition, mSelectedRowId);
        }
        return false;
    }

    /**
     * Set by the fill methods when they find no children; FlingRunnable.run clears it before each
     * frame and ends the fling if it is set after the move.
     */
    boolean mShouldStopFling;

    /**
     * Responsible for fling behavior. Use {@link #startUsingVelocity(int)} to initiate a fling. Each frame of the fling is handled in {@link #run()}. A FlingRunnable will keep re-posting itself until the fling is done.
     */
    static class FlingRunnable implements Runnable
    {
        /**
         * Tracks the decay of a fling scroll
         */
        Scroller mScroller;
        /**
         * Uses a linear interpolator, so partial flings move at an even speed; normal flings and
         * distance scrolls use mScroller.
         */
        private Scroller mPartialScroller;

        /**
         * X value reported by mScroller on the previous fling
         */
        private int mLastFlingX;
        /**
         * Vertical counterpart of mLastFlingX; each frame moves content by the difference between
         * it and the scroller's current value.
         */
        private int mLastFlingY;
        /**
         * mFrom and mTo give the adapter range that a partial fling moves, with mTo exclusive, as
         * the four-argument trackMotionScroll expects.
         */
        private int mTo;
        private int mFrom;
        final Effect3DTwoWayGallery gallery;

        /**
         * True from startCommon until endFling.
         */
        private boolean mOnFling;
        /**
         * Passed to the four-argument trackMotionScroll during partial flings; endFling resets it.
         */
        boolean mIsRequiredFill;
        /**
         * Chooses the scroller in run and stops new velocity or distance scrolls from starting
         * while set.
         */
        private boolean mIsPartialFling;

        public FlingRunnable(Effect3DTwoWayGallery gallery)
        {
            this.gallery = gallery;
            mOnFling = false;
            mIsPartialFling = false;
            mScroller = new Scroller(gallery.getContext());

            LinearInterpolator partialScrollInterpolator = new LinearInterpolator();
            mPartialScroller = new Scroller(gallery.getContext(), partialScrollInterpolator);

        }

        /**
         * Removes any posted frame first, so only one chain of frames runs at a time.
         */
        private void startCommon()
        {
            // Remove any pending flings
            gallery.removeCallbacks(this);
            mOnFling = true;
            Log.i("EffectTwoWayGallery", "Fling ");
        }

        /**
         * Ignored for a zero velocity or during a partial fling; otherwise flings mScroller along
         * the main axis and posts the first frame.
         */
        public void startUsingVelocity(int initialVelocity)
        {

            if (mIsPartialFling || initialVelocity == 0)
                return;

            if (gallery.DEBUG)
                Log.d("EffectTwoWayGallery", "startUsingVelocity: initialVelocity=" + initialVelocity);

            startCommon();
            if (gallery.horizontal)
            {
                // A negative velocity starts at Integer.MAX_VALUE and a positive one at 0, so the
                // scroller has room to move within its 0 to MAX_VALUE bounds; mLastFlingX starts
                // equal, so the first delta is only real movement.
                int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
                mLastFlingX = initialX;
                mScroller.fling(initialX, 0, initialVelocity, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
            }
            else
            {

                int initialY = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
                mLastFlingY = initialY;
                mScroller.fling(0, initialY, 0, initialVelocity, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
            }

            // Posting, not running at once, lets the scroller's clock advance before the first
            // frame.
            gallery.post(this);
        }

        /**
         * Scrolls content by a set distance over mAnimationDuration; scrolling from 0 to -distance
         * makes the frame deltas add up to +distance, so a positive distance moves content right
         * or down.
         */
        public void startUsingDistance(int distance)
        {
            if (mIsPartialFling || distance == 0)
                return;

            if (gallery.DEBUG)
                Log.d("EffectTwoWayGallery", "startUsingDistance: distance=" + distance);

            startCommon();

            if (gallery.horizontal)
            {
                mLastFlingX = 0;
                mScroller.startScroll(0, 0, -distance, 0, gallery.mAnimationDuration);
            }
            else
            { // horizontal==false
                mLastFlingY = 0;
                mScroller.startScroll(0, 0, 0, -distance, gallery.mAnimationDuration);
            }

            gallery.post(this);
        }

        public boolean isPartialFling()
        {
            return mIsPartialFling;
        }

        /**
         * Removes the posted frame before ending, so no frame runs after the stop.
         */
        public void stop(boolean scrollIntoSlots)
        {
            gallery.removeCallbacks(this);
            endFling(scrollIntoSlots);
        }

        /**
         * Ends the current scroll; a partial fling also applies its drag result through
         * gallery.onAnimationEnd and may restore mFirstPosition; all fling flags are reset.
         */
        final void endFling(boolean scrollIntoSlots)
        {
            if (mIsPartialFling)
            {
                if (gallery.mIsForceStop)
                {
                    if (gallery.horizontal)
                    {
                        // On a forced stop, the moved range is shifted by (final - start) + (final
                        // - current); for example, start 0, final 100 and current 40 give 160.
                        int mPartialAmountX = (mPartialScroller.getFinalX() - mPartialScroller.getStartX()) + (mPartialScroller.getFinalX() - mPartialScroller.getCurrX());
                        gallery.trackMotionScroll(mFrom, mTo, mPartialAmountX, mIsRequiredFill);
                    }
                    else
                    {
                        int mPartialAmountY = (mPartialScroller.getFinalY() - mPartialScroller.getStartY()) + (mPartialScroller.getFinalY() - mPartialScroller.getCurrY());
                        gallery.trackMotionScroll(mFrom, mTo, mPartialAmountY, mIsRequiredFill);
                    }
                }
                // Marks the partial scroller as done, so it reports no further movement.
                mPartialScroller.forceFinished(true);
            }
            else
            {
                mScroller.forceFinished(true);
            }

            if (gallery.DEBUG)
                Log.d("EffectTwoWayGallery", "stop: scrollIntoSlots=" + scrollIntoSlots);

            // The drag action runs only after the partial fling's last move has been applied.
            if (mIsPartialFling)
            {
                mIsPartialFling = false;
                gallery.onAnimationEnd();
                if (gallery.mNeedModify)
                {
                    // Undoes the leading detaches counted during the partial fling, so
                    // mFirstPosition again matches where it stood before them.
                    gallery.mFirstPosition -= gallery.mDetachCounter;
                    gallery.mNeedModify = false;
                }
            }
            mIsRequiredFill = false;
            mOnFling = false;
            Log.i("EffectTwoWayGallery", "Fling end");

        }

        /**
         * One fling frame: reads the scroller, moves content by the change since the last frame,
         * then posts itself again or ends.
         */
        @Override
        public void run()
        {
            // An empty adapter has nothing to move, so the fling ends at once.
            if (gallery.mItemCount == 0)
            {
                endFling(true);
                return;
            }

            // Cleared before the move, so only a fill during this frame can stop the fling.
            gallery.mShouldStopFling = false;

            final Scroller scroller;
            if (mIsPartialFling)
            {
                scroller = mPartialScroller;
            }
            else
            { // mIsPartialFling==false
                scroller = mScroller;
            }

            // Must be called before the current values are read; it returns false once the scroll
            // is complete.
            boolean more = scroller.computeScrollOffset();

            if (gallery.horizontal)
            {
                final int x = scroller.getCurrX();

                // Flip sign to convert finger direction to list items direction
                // (e.g. finger moving down means list is moving towards the top)
                int delta = mLastFlingX - x;

                if (gallery.DEBUG)
                {
                    Log.d("EffectTwoWayGallery", "x=" + x + " ,mLastFlingX=" + mLastFlingX + " ,delta=" + delta);
                }

                // Pretend that each frame of a fling scroll is a touch scroll
                if (delta > 0)
                {
                    // Content moving right brings the leading items into view, so the first
                    // visible position is recorded.
                    gallery.mDownTouchPosition = gallery.mFirstPosition;
                    // Don't fling more than 1 screen
                    if (!mIsPartialFling)
                        delta = Math.min(gallery.getWidth() - gallery.getPaddingLeft() - gallery.getPaddingRight() - 1, delta);
                }
                else
                {
                    // Content moving left brings trailing items into view, so the last visible
                    // position is recorded.
                    int offsetToLast = gallery.getChildCount() - 1;
                    gallery.mDownTouchPosition = gallery.mFirstPosition + offsetToLast;

                    // Don't fling more than 1 screen
                    if (!mIsPartialFling)
                        delta = Math.max(-(gallery.getWidth() - gallery.getPaddingRight() - gallery.getPaddingLeft() - 1), delta);
                }

                // A normal fling moves all children; a partial fling moves only the mFrom to mTo
                // range.
                if (!mIsPartialFling)
                {
                    gallery.trackMotionScroll(delta);
                }
                else
                {
                    gallery.trackMotionScroll(mFrom, mTo, delta, mIsRequiredFill);
                }

                // The frame chain goes on while the scroller has more and no fill ran out of
                // reference children.
                if (more && !gallery.mShouldStopFling)
                {
                    mLastFlingX = x;
                    gallery.post(this);
                }
                else
                {
                    // Passes true for slot snapping when the fling ends.
                    endFling(true);
                }
            }
            else
            {
                // Vertical frame, the same as the horizontal one but with Y values and heights;
                // each non-partial step is capped at the height between the paddings minus one.
                final int y = scroller.getCurrY();

                // Flip sign to convert finger direction to list items direction
                // (e.g. finger moving down means list is moving towards the top)
                int delta = mLastFlingY - y;

                // Pretend that each frame of a fling scroll is a touch scroll
                if (delta > 0)
                {
                    // Content moving down brings the leading items into view, so the first visible
                    // position is recorded.
                    gallery.mDownTouchPosition = gallery.mFirstPosition;

                    // Don't fling more than 1 screen
                    if (!mIsPartialFling)
                        delta = Math.min(gallery.getHeight() - gallery.getPaddingTop() - gallery.getPaddingBottom() - 1, delta);
                }
                else
                {
                    // Content moving up brings trailing items into view, so the last visible
                    // position is recorded.
                    int offsetToLast = gallery.getChildCount() - 1;
                    gallery.mDownTouchPosition = gallery.mFirstPosition + offsetToLast;

                    // Don't fling more than 1 screen
                    if (!mIsPartialFling)
                        delta = Math.max(-(gallery.getHeight() - gallery.getPaddingBottom() - gallery.getPaddingTop() - 1), delta);
                }

                if (!mIsPartialFling)
                {
                    gallery.trackMotionScroll(delta);
                }
                else
                {
                    gallery.trackMotionScroll(mFrom, mTo, delta, mIsRequiredFill);
                }

                // The frame chain goes on while the scroller has more and no fill ran out of
                // reference children.
                if (more && !gallery.mShouldStopFling)
                {
                    mLastFlingY = y;
                    gallery.post(this);
                }
                else
                {
                    endFling(true);
                }
            }

        }

    }

    /**
     * Marks a child and the gallery as pressed; a null child marks only the gallery.
     */
    private void dispatchPress(View child)
    {
        if (child != null)
        {
            child.setPressed(true);
        }

        setPressed(true);
    }

    /**
     * Clears the pressed state on every child and on the gallery itself.
     */
    final void dispatchUnpress()
    {
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            getChildAt(i).setPressed(false);
        }
        setPressed(false);
    }

    /**
     * The empty body keeps the parent's selected state from overwriting the per-item selected
     * flags that setUpChild and updateSelectedItemMetadata set.
     */
    @Override
    public void dispatchSetSelected(boolean selected)
    {
        /**
         * We don't want to pass the selected state given from its parent to its children since this widget itself has a selected state to give to its children.
         */
    }

    /**
     * Pressing the gallery shows as pressed only on the selected child, not on all children.
     */
    @Override
    protected void dispatchSetPressed(boolean pressed)
    {
        // Show the pressed state on the selected child
        if (mSelectedChild != null)
        {
            mSelectedChild.setPressed(pressed);
        }
    }

    @Override
    public void onShowPress(MotionEvent e)
    {

    }

    /**
     * Main-axis flag read by almost every method; setHorizontal changes it but asks for no
     * relayout.
     */
    boolean horizontal;
    private boolean bounceable;

    /**
     * Sets mSelectedPositionInt to the given value
     * 
     * @param position The value to set.
     */
    protected void setSelectedPositionInt(int position)
    {
        // When items are not focusable, -1 is stored in place of any position, so no item is
        // selected.
        position = this.mIsItemFocusable ? position : -1;
        super.setSelectedPositionInt(position);
        updateSelectedItemMetadata();
    }

    /**
     * Relayouts only when the value changes, since calculateTop and calculateLeft read it during
     * layout.
     */
    public void setGravity(int gravity)
    {
        if (mGravity != gravity)
        {
            mGravity = gravity;
            requestLayout();
        }
    }

    /**
     * Syncs mSelectedChild with the child at the selected position and moves the selected flag,
     * and focus if the gallery has it, to that child.
     */
    private void updateSelectedItemMetadata()
    {

        View oldSelectedChild = mSelectedChild;

        // mSelectedChild is updated even when the result is null, for example when the selected
        // item is scrolled out.
        View child = mSelectedChild = getChildAt(mSelectedPosition - this.mFirstPosition);
        // Returns early when no child is attached at that position or the selected child is
        // unchanged, so the flags stay as they are.
        if (child == null || child == oldSelectedChild)
        {
            return;
        }

        child.setSelected(true);
        child.setFocusable(true);

        // Focus follows the selection only while focus is inside the gallery.
        if (hasFocus() && !child.isFocused())
        {
            child.requestFocus();
        }

        if (oldSelectedChild != null)
        {
            oldSelectedChild.setSelected(false);
        }
    }

    

    /**
     * Passes focus gained by the gallery on to the selected child.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus && mSelectedChild != null)
        {
            mSelectedChild.requestFocus(direction);
        }
    }

    /**
     * Completes a pending drag operation: mode 1 rearranges, mode 2 removes.
     */
    @Override
    protected void onAnimationEnd()
    {
        // Mode 1 rearranges and marks a drop for the next layout to acknowledge; mode 2 removes;
        // afterwards the mode returns to -1, so each drag is finished once.
        if (mDragMode == 1)
        {
            doRearrange();
            mIsDrop = true;
        }
        else if (mDragMode == 2)
        {
            doRemove();
        }
        mDragMode = -1;
    }

    private EnhancerAdapterView.AdapterContextMenuInfo mContextMenuInfo = null;

    /**
     * Also recomputes the divider offset to center the divider across the gallery; for example,
     * size 120 and divider length 80 give 20.
     */
    public void setHorizontal(boolean horizontal)
    {
        this.horizontal = horizontal;
        int height = getResources().getDimensionPixelSize(R.dimen.enhancer_divider_length);
        mDividerOffset = (getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_width_height) - height) / 2;
    }

    public void setBounceable(boolean bounceable)
    {
        this.bounceable = bounceable;
    }

    public Effect3DTwoWayGallery(Context context)
    {
        this(context, null);
    }

    /**
     * Looks up the platform gallery style attribute by name; getIdentifier gives 0 when it finds
     * none.
     */
    public Effect3DTwoWayGallery(Context context, AttributeSet attrs)
    {
        this(context, attrs, context.getResources().getIdentifier("com.android.internal.R.attr.galleryStyle", "attr", "android"));
    }

    private int mFirstItemX;
    private int mFirstItemY;
    private int mGravity;

    private int mLeftMost;
    private int mColor;

    /**
     * Set by setAcceptLongClick; onLongPress checks it before dispatching.
     */
    private boolean mIsAccepLongClick;

    public void setAcceptLongClick(boolean acceptLongClick)
    {
        mIsAccepLongClick = acceptLongClick;
    }

    /**
     * init runs first, so attribute values read later replace its defaults.
     */
    public Effect3DTwoWayGallery(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        init();

        // Same starting expanded size that WaveRunnable.end restores, twice the item size minus
        // one.
        mExpandedWidth = getLayoutParamsWidth() * 2 - 1;
        mExpandedHeight = getLayoutParamsHeight() * 2 - 1;

        // Long presses are turned on, so the detector calls onLongPress.
        mGestureDetector = new GestureDetector(context, this);
        mGestureDetector.setIsLongpressEnabled(true);

        // A single-element array is reused for each identifier looked up by name below.
        int[] ids = { 0 };

        ids[0] = context.getResources().getIdentifier("com.android.internal.R.styleable.Gallery", "styleable", "android");

        TypedArray a = context.obtainStyledAttributes(attrs, ids, defStyle, 0);

        ids[0] = context.getResources().getIdentifier("com.android.internal.R.styleable.Gallery_gravity", "styleable", "android");
        // Gravity is applied only when the attribute gives a nonnegative value.
        int index = a.getInt(ids[0], -1);
        if (index >= 0)
        {
            setGravity(index);
        }
        ids[0] = context.getResources().getIdentifier("com.android.internal.R.styleable.Gallery_animationDuration", "styleable", "android");
        // Duration is applied only when positive, otherwise the 400 ms from init stays.
        int animationDuration = a.getInt(ids[0], -1);
        if (animationDuration > 0)
        {
            setAnimationDuration(animationDuration);
        }

        ids[0] = context.getResources().getIdentifier("com.android.internal.R.styleable.Gallery_spacing", "styleable", "android");
        // Spacing falls back to 0 pixels.
        int spacing = a.getDimensionPixelOffset(ids[0], 0);
        setSpacing(spacing);

        ids[0] = context.getResources().getIdentifier("com.android.internal.R.styleable.Gallery_unselectedAlpha", "styleable", "android");

        float unselectedAlpha = a.getFloat(ids[0], 0.5f);
        setUnselectedAlpha(unselectedAlpha);

        // The TypedArray must be recycled once all values are read.
        a.recycle();

        // Lets the base class apply static transformations to the children when it draws them.
        setStaticTransformationsEnabled(true);

        mColor = context.getResources().getColor(R.color.enhancer_app_selection_highlight);
        // Long clicks are off until setAcceptLongClick(true).
        mIsAccepLongClick = false;
        
        
    }

    @Override
    protected void onFinishInflate()
    {
        // Registers this gallery as its own long-click listener; this happens only when the view
        // is inflated from XML.
        setOnItemLongClickListener(this);
    }

    private GestureDetector mGestureDetector;

    /**
     * Records a center or enter key down while the gallery has focus, so that only a matching key
     * up clicks.
     */
    private boolean mReceivedInvokeKeyDown;

    /**
     * True from onDown until the first onScroll, so suppression starts only once per gesture.
     */
    private boolean mIsFirstScroll;
    /**
     * Receives the rearrange and remove messages and must be set before a drag finishes, since
     * doRemove and doRearrange use it without a null check.
     */
    private Handler mHandler;

    /**
     * 1 means rearrange, 2 means remove, -1 means no pending action.
     */
    private int mDragMode;
    /**
     * Set when a rearrange finishes and cleared by the next layout while mIsRemove is false, which
     * also sets mIsRemove.
     */
    private boolean mIsDrop;
    private boolean mIsRemove;
    private int mRemoveId;
    private View mDragItemView;

    /**
     * Drag source and target positions, which posToId turns into the indexes sent with the
     * rearrange message.
     */
    private int mDragItemPos = -1;
    int mToPos;
    int mExpandedWidth;
    int mExpandedHeight;
    private int mShrinkedWidth = 1;
    private int mShrinkedHeight = 1;
    /**
     * -1 means no drag sizing, which makes setChildLayoutParams give every child the default size.
     */
    int mShrinkedPos = -1;
    int mReducedPos = -1;
    private int mIndicatorIndex = -1;
    private int mLastIndicatorIndex = -1;
    /**
     * Marks a size wave in progress; WaveRunnable.end clears it.
     */
    boolean mWaveRunnableRunning = false;
    int mReducedWidth;
    int mReducedHeight;
    /**
     * When set, the end of a wave clears the shrinked position and finishes the drag instead of
     * only relaying out.
     */
    boolean mLateShrinkedFlag = false;
    private WaveRunnable mWaveRunnable = new WaveRunnable(this);

    public void setHandler(Handler handler)
    {
        mHandler = handler;
    }
    
    
    /**
     * Negative values are ignored, so the offset stays unchanged.
     */
    public void setItemStartOffset(int itemStartOffset)
    {
        if (itemStartOffset >= 0)
        {
            mItemStartOffset = itemStartOffset;
        }
    }
    
    private int mItemStartOffset = -1;
    
    /**
     * Logs the holder id of the pressed item; its view tag must be an Effect3DViewHolder.
     */
    @Override
    public boolean onItemLongClick(EnhancerAdapterView<?> parent, View view, int position, long id) {
        Effect3DViewHolder holder=(Effect3DViewHolder)view.getTag();
        Log.d("EffectTwoWayGallery","id "+holder.id+" is clicked");
        // Returning true marks the press handled, so dispatchLongPress shows no context menu while
        // this is the listener.
        return true;
    }

    /**
     * Moves the pending selection to allow for the removed item, then asks the handler to remove
     * it with the removed position in arg1.
     */
    public void doRemove()
    {
        // When the selected item is removed, the next item slides into its index; only removing
        // the last item moves the selection back one.
        if (mRemoveId == mNextSelectedPosition)
        {
            if (mRemoveId != getAdapter().getCount() - 1)
            {
                setNextSelectedPositionInt(mNextSelectedPosition);
            }
            else
            {
                setNextSelectedPositionInt(mNextSelectedPosition - 1);
            }
        }
        else if (mRemoveId < mNextSelectedPosition)
        {
            // Removing an item before the selection shifts it back; for example, selection 5 and
            // removal of 2 give 4.
            setNextSelectedPositionInt(mNextSelectedPosition - 1);
        }
        // Message code 104 carries the removed position in arg1.
        Message msg = mHandler.obtainMessage(104);
        msg.arg1 = mRemoveId;
        mHandler.sendMessage(msg);
    }

    /**
     * Converts both drag positions with posToId, moves the pending selection to match the reorder,
     * and sends message code 103 with from and to.
     */
    private void doRearrange()
    {
        int from = posToId(mDragItemPos);
        int to = posToId(mToPos);
        // The moved item carries the selection with it.
        if (from == mNextSelectedPosition)
        {
            setNextSelectedPositionInt(to);
        }
        else if (from < mNextSelectedPosition && mNextSelectedPosition <= to)
        {
            // Moving an item forward past the selection shifts it back; for example, from 2 to 5
            // with selection 4 gives 3.
            setNextSelectedPositionInt(mNextSelectedPosition - 1);
        }
        else if (to <= mNextSelectedPosition && mNextSelectedPosition < from)
        {
            // Moving an item backward past the selection shifts it forward; for example, from 5 to
            // 2 with selection 3 gives 4.
            setNextSelectedPositionInt(mNextSelectedPosition + 1);
        }
        Message msg = mHandler.obtainMessage(103);
        msg.arg1 = from;
        msg.arg2 = to;
        mHandler.sendMessage(msg);
    }

    /**
     * Subtracts one, so position 1 becomes index 0.
     */
    private int posToId(int pos)
    {
        return pos - 1;
    }

    /**
     * Starts an animated scroll of the content; zero is ignored, a positive distance moves content
     * right or down and a negative one moves it left or up.
     */
    public void scrollBy(int distance)
    {
        if (distance != 0)
        {
            mFlingRunnable.startUsingDistance(distance);
        }
    }

    /**
     * Animates the expanded and reduced sizes in opposite directions on each posted frame; when it
     * finishes, it restores the default sizes.
     */
    static class WaveRunnable implements Runnable
    {
        final Effect3DTwoWayGallery gallery;
        /**
         * Mode 0 means no wave, and run ends at once.
         */
        private int mMode;
        private int mDistance;
        private int mMovedDistance;
        /**
         * Time base for getTargetDistance, taken when the runnable is constructed.
         */
        private long mStartTime;

        WaveRunnable(Effect3DTwoWayGallery gallery)
        {
            this.gallery = gallery;
            mMode = 0;
            mDistance = 0;
            mStartTime = SystemClock.uptimeMillis();
        }

        /**
         * Each frame applies only the part of the target distance not yet moved, then posts the
         * next frame; it ends once the target equals the full distance.
         */
        @Override
        public void run()
        {
            if (mMode == 0)
            {
                end();
                return;
            }
            int targetDistance = getTargetDistance();
            if (targetDistance == mDistance)
            {
                end();
                return;
            }
            changeWidthHeight(targetDistance - mMovedDistance);
            mMovedDistance = targetDistance;
            gallery.post(this);
        }

        // The wave animation lasts 200 ms
        private int getTargetDistance()
        {
            // Linear over 200 ms; for example, a distance of 100 gives 25 after 50 ms and the full
            // 100 from 200 ms on.
            long endTime = SystemClock.uptimeMillis();
            if (endTime - mStartTime >= 200L)
            {
                return mDistance;
            }
            return (int) ((endTime - mStartTime) * mDistance / 200L);
        }

        /**
         * Adding to the expanded size and taking from the reduced size keeps their sum the same,
         * and the relayout reapplies both sizes through setChildLayoutParams.
         */
        private void changeWidthHeight(int distance)
        {
            if (gallery.horizontal)
            {
                gallery.mExpandedWidth += distance;
                gallery.mReducedWidth -= distance;
            }
            else
            {
                gallery.mExpandedHeight += distance;
                gallery.mReducedHeight -= distance;
            }
            gallery.requestLayout();
        }

        /**
         * Removes any pending frame, restores the default expanded and reduced sizes, marks the
         * wave stopped, and then either finishes a late shrink or relayouts.
         */
        private void end()
        {
            // Remove any pending wave steps
            gallery.removeCallbacks(this);
            if (gallery.horizontal)
            {
                gallery.mExpandedWidth = gallery.getLayoutParamsWidth() * 2 - 1;
                gallery.mReducedWidth = gallery.getLayoutParamsWidth();
            }
            else
            {
                gallery.mExpandedHeight = gallery.getLayoutParamsHeight() * 2 - 1;
                gallery.mReducedHeight = gallery.getLayoutParamsHeight();
            }
            mMode = 0;
            gallery.mWaveRunnableRunning = false;
            // A late shrink clears the shrinked position, which also resets the reduced one, and
            // completes the pending drag action.
            if (gallery.mLateShrinkedFlag)
            {
                gallery.mLateShrinkedFlag = false;
                gallery.setShrinkedPosition(-1);
                gallery.onAnimationEnd();
            }
            else
            {
                gallery.requestLayout();
            }
        }
    }

    int mExpandedPos = -1;

    /**
     * Setting a real position also moves both indicator indexes to one past it; for example,
     * shrinked 3 gives indicator 4; the reduced position is always reset.
     */
    void setShrinkedPosition(int shrinkedPos)
    {
        mShrinkedPos = shrinkedPos;
        if (mShrinkedPos != -1)
        {
            setIndicatorIndex(mShrinkedPos + 1);
            setLastIndicatorIndex(mShrinkedPos + 1);
        }
        mReducedPos = -1;
    }

    int getShrinkedPosition()
    {
        return mShrinkedPos;
    }

    int getExpandedPosition()
    {
        return mExpandedPos;
    }

    int getReducedPosition()
    {
        return mReducedPos;
    }

    void setIndicatorIndex(int indicatorIndex)
    {
        mIndicatorIndex = indicatorIndex;
    }

    int getIndicatorIndex()
    {
        return mIndicatorIndex;
    }

    /**
     * @param mLastIndicatorIndex the mLastIndicatorIndex to set
     */
    void setLastIndicatorIndex(int mLastIndicatorIndex)
    {
        this.mLastIndicatorIndex = mLastIndicatorIndex;
    }

    int getExpandedWidth()
    {
        return mExpandedWidth;
    }

    int getReducedWidth()
    {
        return mReducedWidth;
    }

    int getExpandedHeight()
    {
        return mExpandedHeight;
    }

    int getReducedHeight()
    {
        return mReducedHeight;
    }

    int getShrinkedWidth()
    {
        return mShrinkedWidth;
    }

    int getShrinkedHeight()
    {
        return mShrinkedHeight;
    }

    /**
     * Reads the item width resource on each call, so every layout helper gets the current value.
     */
    int getLayoutParamsWidth()
    {
        return getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_width);
    }

    int getLayoutParamsHeight()
    {
        return getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_height);
    }

    /**
     * After focus moves to a descendant, the gallery scrolls so the focused view lies inside its
     * width.
     */
    @Override
    public void requestChildFocus(View child, View focused)
    {
        super.requestChildFocus(child, focused);
        View focusedView = findFocus();
        if (focusedView != null)
        {
            // Keep the focused view inside the visible area
            if (focusedView.getRight() > getWidth())
            {
                // A view running past the right edge needs a negative scroll; for example, right
                // 1100 with width 1000 gives -100, which moves content left.
                scrollBy(getWidth() - focusedView.getRight());
            }
            else if (focusedView.getLeft() < 0)
            {
                scrollBy(0 - focusedView.getLeft());
            }
        }
    }

    public void setItemFocusable(boolean focusable)
    {
        this.mIsItemFocusable = focusable;
    }

    /**
     * Divider drawable used by drawDividerH and drawDividerV; when it is null, those methods skip
     * the divider and only run the indicator check.
     */
    private Drawable mDivider;
    /**
     * Cross-axis offset at which dividers and the indicator rect start, set by setHorizontal.
     */
    private int mDividerOffset;

    /**
     * Only when this is set does drawRect build the indicator rect.
     */
    private boolean mShowIndicator;

    /**
     * Moves focus to the next child in a direction and scrolls it into view; at the last attached
     * child, it scrolls one item width and searches for focus again after mAnimationDuration.
     */
    public boolean arrowScroll(final int direction)
    {
        boolean handled = false;

        // Without a focused view, nothing is handled and no sound plays.
        final View focused = findFocus();

        if (focused != null)
        {

            final View nextChild = FocusFinder.getInstance().findNextFocus(this, focused, direction);
            
            if (nextChild != null)
            {
                nextChild.requestFocus();
                // A next child outside the visible width is scrolled in by the amount it
                // overhangs.
                if(nextChild.getRight() > getWidth())
                {
                    mFlingRunnable.startUsingDistance(getWidth() - nextChild.getRight());
                    handled = true;
                }
                else if(nextChild.getLeft() < 0)
                {
                    mFlingRunnable.startUsingDistance(0 - nextChild.getLeft());
                    handled = true;
                }
                else
                {
                    handled = true;
                }
            }
            else
            {
                // No focusable neighbour is attached, so the adapter position tells whether more
                // items lie in that direction.
                int selectPos = getPositionForView(focused);

                // Scrolling is allowed only if an item exists beyond the focused one in the
                // pressed direction.
                if ((direction == FOCUS_LEFT && selectPos > 0) || (direction == FOCUS_RIGHT && (selectPos < getAdapter().getCount() - 1)))
                {
                    if (direction == FOCUS_LEFT)
                    {
                        mFlingRunnable.startUsingDistance(focused.getWidth());
                    }
                    else
                    {
                        mFlingRunnable.startUsingDistance(0 - focused.getWidth());
                    }

                    // The retry waits for the scroll to finish so that the new neighbour is
                    // attached before the search.
                    postDelayed(new Runnable() {

                        @Override
                        public void run()
                        {
                            View v = FocusFinder.getInstance().findNextFocus(Effect3DTwoWayGallery.this, getFocusedChild(), direction);

                            if (v != null)
                            {
                                v.requestFocus();
                            }
                        }
                    }, mAnimationDuration);

                    handled = true;
                }
                
            }

            if (handled)
            {
                // Plays the navigation sound only when the key moved focus or started a scroll.
                playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
            }
        }
        return handled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // The gallery's own key handling runs first; keys it does not handle go to the normal
        // dispatch.
        if (executeKeyEvent(event))
        {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Handles DPAD left and right through arrowScroll, and clicks the focused item when a center
     * or enter key is released after a matching key down.
     */
    public boolean executeKeyEvent(KeyEvent event)
    {
        boolean handled = false;
        // Center and enter downs are only recorded here; the click happens on the up.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {

            switch (event.getKeyCode())
            {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    handled = arrowScroll(FOCUS_RIGHT);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    handled = arrowScroll(FOCUS_LEFT);
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // The down counts only while focus is inside the gallery.
                    if (hasFocus())
                    {
                        mReceivedInvokeKeyDown = true;
                    }
                    break;
            }
        }
        else if (event.getAction() == KeyEvent.ACTION_UP)
        {
            switch (event.getKeyCode())
            {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    // A key up without a recorded down does not click.
                    if (mReceivedInvokeKeyDown)
                    {
                        if (mItemCount > 0)
                        {
                            // The focused child becomes the selected child and the item that is
                            // clicked.
                            mSelectedChild = getFocusedChild();

                            dispatchPress(mSelectedChild);

                            // The pressed state clears after the platform pressed-state duration.
                            postDelayed(new Runnable() {
                                @Override
                                public void run()
                                {
                                    dispatchUnpress();
                                }
                            }, ViewConfiguration.getPressedStateDuration());

                            // Position of the focused child, passed to the click and made the
                            // current and next selection.
                            mSelectedPosition = getPositionForView(mSelectedChild);
                            performItemClick(mSelectedChild, mSelectedPosition, mAdapter.getItemId(mSelectedPosition));
                            // select item
                            setSelectedPositionInt(mSelectedPosition);
                            setNextSelectedPositionInt(mSelectedPosition);
                        }

                    }
      
                    // The flag is reset and the up is reported as handled, even when no click took
                    // place.
                    mReceivedInvokeKeyDown = false;
                    handled = true;

                    break;
            }
        }
        return handled;
    }

}
