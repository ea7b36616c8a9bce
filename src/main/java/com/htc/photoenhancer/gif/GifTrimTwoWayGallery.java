/*
 * Shows adapter items as a strip that scrolls horizontally or vertically, chosen by the horizontal
 * flag, and lets items be reordered or removed by drag and drop. Gesture callbacks and
 * FlingRunnable both feed pixel deltas into trackMotionScroll, which offsets children, recycles
 * those that leave the strip and fills gaps from the adapter through makeAndAddView and
 * setUpChild. During a drag, findInsertedPosition maps the pointer to an insert slot,
 * moveIndicator widens a child there and WaveRunnable narrows it back in steps. A drop becomes a
 * rearrange or remove message sent to the Handler from setHandler, so that Handler and
 * setDragComponent must be set before any drop.
 */
package com.htc.photoenhancer.gif;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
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
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.htc.photoenhancer.gif.effect.PresetXML;
import com.htc.photoenhancer.widget.TwoWayGallery;
import com.htc.photoenhancer.widget.TwoWayGallery.TwoWayGalleryMode;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.widget.DragSource;
import com.htc.photoenhancer.widget.DropObject;
import com.htc.photoenhancer.widget.EnhancerAbsSpinner;
import com.htc.photoenhancer.widget.EnhancerAdapterView;

public class GifTrimTwoWayGallery extends EnhancerAbsSpinner implements GestureDetector.OnGestureListener, DragSource, DropObject{

   

    /**
     * Adapter position under the last ACTION_DOWN, or negative when the touch hit no item;
     * FlingRunnable.run also overwrites it on every frame with the first or last attached
     * position, depending on the scroll direction.
     */
    int mDownTouchPosition;

    /**
     * Child at mDownTouchPosition when the touch began; it is pressed in onDown and passed to the
     * click and long-press callbacks.
     */
    private View mDownTouchView;

    /**
     * View of the item being dragged. makeAndAddView swaps in any freshly built view whose holder
     * id matches and hides it, so the dragged item stays invisible across relayouts until the drop
     * handlers clear this field.
     */
    private View mDragItemView;

    /**
     * Set by setDragComponent; the code casts it to GifTrimHost to ask whether a drag is running,
     * to remove the indicator and to animate the drag icon, so it must be that type.
     */
    DragController mDragger;
    private FlingRunnable mFlingRunnable = new FlingRunnable();
    /**
     * Posted 250 ms after the first scroll of a gesture when callbacks during fling are off; it
     * lifts the suppression and reports the selection change that was held back.
     */
    private Runnable mDisableSuppressSelectionChangedRunnable = new Runnable() {
        public void run() {
            mSuppressSelectionChanged = false;
            selectionChanged();
        }
    };

    /**
     * Milliseconds for a fixed-distance scroll in startUsingDistance and for the delay before
     * arrowScroll asks for focus again; the style's animationDuration replaces the default of 400
     * only when it is positive.
     */
    int mAnimationDuration = 400;

    /**
     * When false, a gesture's first scroll and any fling hold back selection callbacks until the
     * movement ends.
     */
    private boolean mShouldCallbackDuringFling = true;

    /**
     * When false, taps on items other than the selected one perform no click.
     */
    private boolean mShouldCallbackOnUnselectedItemClick = true;

    /**
     * Set in onDown and cleared after the first onScroll, so the delayed unsuppress runnable is
     * posted once per gesture.
     */
    private boolean mIsFirstScroll;

    /**
     * Extents of reused children: layout resets these four to zero and makeAndAddView widens them
     * only when a recycled view is taken back.
     */
    private int mLeftMost;

    private int mRightMost;

    private int mTopMost;

    private int mBottomMost;

    private int mSpacing = 0;

    /**
     * While true, selectionChanged skips the base callback; onFinishedMovement or the delayed
     * runnable clears it and then reports once.
     */
    boolean mSuppressSelectionChanged;

    /**
     * Child at mSelectedPosition as refreshed by updateSelectedItemMetadata; null when that
     * position has no attached child.
     */
    private View mSelectedChild;

    private EnhancerAdapterView.AdapterContextMenuInfo mContextMenuInfo;

    private TwoWayGallery.TwoWayGalleryMode mode;
    private Handler mHandler;

    private float mUnselectedAlpha;

    /**
     * Makes a center or enter key-up click only when its key-down arrived while this view had
     * focus.
     */
    private boolean mReceivedInvokeKeyDown;
    boolean DEBUG = true;
    /**
     * Drop and indicator removal form two steps: layout turns a set mIsDrop into mIsRemove, and
     * the next draw asks the host to remove the indicator and clears mIsRemove.
     */
    private boolean mIsDrop;
    private boolean mIsRemove;
    /**
     * Set by the fill methods when the strip has no children; FlingRunnable.run clears it before
     * each frame and ends the fling if a fill set it again.
     */
    boolean mShouldStopFling;
    boolean mNeedModify;
    private int mMaxScrollOverhead = 80;
    /**
     * A Gravity constant: calculateTop honours TOP, CENTER_VERTICAL and BOTTOM, while
     * calculateLeft honours LEFT and RIGHT and centers for any other value.
     */
    private int mGravity;
    /**
     * Chooses the scroll axis for layout, filling, scrolling, dividers and drop slots; true means
     * items run left to right.
     */
    boolean horizontal = true;
    private boolean closeOverbound = false;
    private boolean mIsDividerEnabled = false;
    /**
     * Offset across the strip at which dividers and the slot rectangle start; setHorizontal
     * centers the divider, so a strip dimension of 100 px and a divider length of 60 px give 20
     * px.
     */
    private int mDividerOffset;
    private Drawable mDivider;
    private Paint mPaint = null;
    /**
     * Edges of the current drop slot, written by findInsertedPositionH and findInsertedPositionV;
     * isDrawRect compares divider positions with mRectLeft or mRectTop and may move them.
     */
    private int mRectLeft;
    private int mRectTop;
    private int mRectRight;
    private int mRectBottom;
    /**
     * Reused by drawRect instead of allocating a new Rect on every draw.
     */
    private Rect focusRect = null;
    /**
     * Set on drag enter by createGreenIndicator and cleared on drag exit; drawRect returns at once
     * while it is false.
     */
    private boolean mShowIndicator;
    private int onScrollStartPos = -1;
    /**
     * When false, setSelectedPositionInt passes -1, so no item becomes selected.
     */
    private boolean mIsItemFocusable = true;
    /**
     * Leading edge of the first attached child captured at the start of layout, so the rebuilt
     * children keep the current scroll offset.
     */
    private int mFirstItemX;
    private int mFirstItemY;
    /**
     * mOriginalWidth and mOriginalHeight hold the first child's size, captured once by initMember
     * on the first drag enter that finds a child; the drag auto-scroll steps are fractions of them
     * and stay zero until then.
     */
    private boolean mIsInit = false;
    private int mOriginalWidth;
    private int mOriginalHeight;
    
    /**
     * Result passed to onDropCompleted and read later by onDropAnimationEnd to decide whether the
     * hidden item must be shown again.
     */
    private boolean mIsSuccessful;
    /**
     * Set by initFlags when a drop starts and cleared by onDropAnimationEnd, so the body of that
     * callback runs once per drop.
     */
    private boolean mIsDrag = false;
    /**
     * Set through setItemClickFlag; the next layout outside a drag calls showExtremeItem, which
     * scrolls the selected child into view and clears this flag.
     */
    private boolean mIsItemClick = false;

    /**
     * Distance in pixels from the strip's ends within which a drag-over starts an automatic
     * scroll.
     */
    final int SCROLL_REGION = 60;
    /**
     * Fractions of the first item's size scrolled per drag-over event; an item 120 px wide gives
     * steps of 60 px.
     */
    final double LEFT_SCROLL_SPEED = 0.5;
    final double RIGHT_SCROLL_SPEED = 0.5;
    final double TOP_SCROLL_SPEED = 0.5;
    final double BOTTOM_SCROLL_SPEED = 0.5;

    // -1: none, 1: rearrange, 2: delete, 3: add
    private int mDragMode;

    /**
     * Drop position of the dragged item (its holder id plus one); -1 until the first drop.
     */
    private int mDragItemPos = -1;

    /**
     * Insert position computed at the last drop, compared with mDragItemPos to tell a real move
     * from a drop in place.
     */
    int mToPos;

    /**
     * Id sent with the removal message by doRemove and compared with the next selected position
     * there.
     */
    private int mRemoveId;


    private boolean bounceable = true;
    
    private PresetXML mPresetXML;
    
    /**
     * Stays -1 until setItemStartOffset receives a non-negative value; in touchup mode a value of
     * 0 changes how findInsertedPosition maps slots.
     */
    private int mItemStartOffset = -1;
    boolean mIsForceStop = false;
    
//  Size for expanded items
    int mExpandedWidth = (getLayoutParamsWidth() * 2) - 1;
    /**
     * These initializers call getResources after the superclass constructor has run; an item 100
     * px wide gives 199, just under two slots, and WaveRunnable later narrows it 2 px per step.
     */
    int mExpandedHeight = (getLayoutParamsHeight() * 2) - 1;
 // Size for shrinked items    
    private int mShrinkedWidth = 1;
    /**
     * A child at mShrinkedPos gets 1 px along the scroll axis, so it takes almost no room in the
     * strip.
     */
    private int mShrinkedHeight = 1;
 // Size for reduced items
    int mReducedWidth;
    int mReducedHeight;
    
    /**
     * mIndicatorIndex is the insert position currently shown and mLastIndicatorIndex the previous
     * one; WaveRunnable stops animating once they match.
     */
    private int mIndicatorIndex = -1;
    private int mLastIndicatorIndex = -1;

    /**
     * Positions whose children get non-default sizes, -1 meaning none; setChildLayoutParams
     * applies any special size only while mShrinkedPos is not -1.
     */
    int mShrinkedPos = -1;
    int mExpandedPos = -1;
    int mReducedPos = -1;
    boolean mLateShrinkedFlag = false;
    /**
     * True while WaveRunnable still has steps pending; during that time findInsertedPosition keeps
     * the current indicator and moveIndicator ignores new slots.
     */
    boolean mWaveRunnableRunning = false;
    
    private WaveRunnable mWaveRunnable = new WaveRunnable();
    private GestureDetector mGestureDetector;
    private int mColor;
   
    /**
     * False by default, so onLongPress returns early until setAcceptLongClick(true) is called.
     */
    private boolean mIsAccepLongClick ;
    
    /**
     * Besides choosing the axis, recomputes mDividerOffset as half of the strip dimension minus
     * the divider length, so it should be called before dividers are drawn.
     */
    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
        mDividerOffset = (getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_width_height)-
                getResources().getDimensionPixelSize(R.dimen.enhancer_divider_length))/2;
    }

    public void setBounceable(boolean bounceable) {
        this.bounceable = bounceable;
    }
    public GifTrimTwoWayGallery(Context context) {
        this(context, null);
    }

    public GifTrimTwoWayGallery(Context context, AttributeSet attrs) {
        // Looks up the platform gallery style attribute by name; getIdentifier returns 0 when no
        // such resource exists, and then no default style applies.
        this(context, attrs, context.getResources().getIdentifier("com.android.internal.R.attr.galleryStyle",
                "attr", "android"));
    }

    public GifTrimTwoWayGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(context, this);
        mGestureDetector.setIsLongpressEnabled(true);

        // Builds a one-entry attribute array from a resource id found by name; the indexes read
        // below are looked up by name as well.
        int[] styleable = { 0 };
        styleable[0] = context.getResources().getIdentifier("com.android.internal.R.styleable.Gallery",
                "styleable", "android");
        TypedArray array = context.obtainStyledAttributes(attrs, styleable,
                defStyle, 0);

        int i = array.getInt(
                context.getResources().getIdentifier("com.android.internal.R.styleable.Gallery_gravity",
                        "styleable", "android"), -1);
        // Gravity is applied only when the attribute is present, since the default of -1 fails
        // this test.
        if (i >= 0) {
            setGravity(i);
        }

        i = array.getInt(context.getResources().getIdentifier("com.android.internal.R.styleable.Gallery_animationDuration",
                "styleable", "android"), -1);
        // A non-positive duration keeps the default of 400 ms.
        if (i > 0) {
            setAnimationDuration(i);
        }

        setSpacing(array.getDimensionPixelOffset(
                context.getResources().getIdentifier("com.android.internal.R.styleable.Gallery_spacing",
                        "styleable", "android"), 0));
        setUnselectedAlpha(array.getFloat(
                context.getResources().getIdentifier("com.android.internal.R.styleable.Gallery_unselectedAlpha",
                        "styleable", "android"), 0.5f));
        // The TypedArray is recycled once every attribute has been read, as the platform requires.
        array.recycle();
        setStaticTransformationsEnabled(true);
        // Caches the highlight color resource for this view.
        mColor = context.getResources().getColor(R.color.enhancer_app_selection_highlight);
        mIsAccepLongClick = false;
    }
    
    // Enables handling of long presses on items
    public void setAcceptLongClick(boolean isAccept){
        mIsAccepLongClick = isAccept;
    }

    public void setCallbackOnUnselectedItemClick(boolean shouldCallback) {
        mShouldCallbackOnUnselectedItemClick = shouldCallback;
    }

    public void setCallbackDuringFling(boolean shouldCallback) {
        mShouldCallbackDuringFling = shouldCallback;
    }

    public void setSpacing(int spacing) {
        mSpacing = spacing;
    }

    public void setAnimationDuration(int animationDurationMillis) {
        mAnimationDuration = animationDurationMillis;
    }

    public void setUnselectedAlpha(float unselectedAlpha) {
        mUnselectedAlpha = unselectedAlpha;
    }

    /**
     * The scroll indicator works in item units: offset is the selected position, extent 1 and
     * range mItemCount, so with 10 items and position 3 selected the thumb sits at 3/10 and is a
     * tenth long.
     */
    @Override
    protected int computeHorizontalScrollOffset() {
        return mSelectedPosition;
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return 1;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only TwoWayGallery.LayoutParams pass; other params are rebuilt through
        // generateLayoutParams(ViewGroup.LayoutParams).
        return p instanceof TwoWayGallery.LayoutParams;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return mItemCount;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new TwoWayGallery.LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return new TwoWayGallery.LayoutParams(lp);
    }

    /**
     * Default params fix the item size along the scroll axis from the dimension resource and wrap
     * the content across it.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        ViewGroup.LayoutParams p = null;
        if (horizontal) {
            p = new TwoWayGallery.LayoutParams(getLayoutParamsWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            p = new TwoWayGallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getLayoutParamsHeight());
        }
        return p;
    }
    
    /**
     * Like the default params but sized by mReducedWidth or mReducedHeight along the scroll axis.
     */
    protected ViewGroup.LayoutParams generateReducedLayoutParams() {
        ViewGroup.LayoutParams p = null;
        if (horizontal) {
            p = new TwoWayGallery.LayoutParams(getReducedWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            p = new TwoWayGallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    getReducedHeight());
        }
        return p;
    }

    /**
     * Sized 1 px along the scroll axis for the child at the shrinked position.
     */
    protected ViewGroup.LayoutParams generateShrinkedLayoutParams() {
        ViewGroup.LayoutParams p = null;
        if (horizontal) {
            p = new TwoWayGallery.LayoutParams(getShrinkedWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            p = new TwoWayGallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    getShrinkedHeight());
        }
        return p;
    }
    
    /**
     * Sized by mExpandedWidth or mExpandedHeight, which WaveRunnable changes between layouts,
     * along the scroll axis.
     */
    protected ViewGroup.LayoutParams generateExpandedLayoutParams() {
        ViewGroup.LayoutParams p = null;
        if (horizontal) {
            p = new TwoWayGallery.LayoutParams(getExpandedWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            p = new TwoWayGallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    getExpandedHeight());
        }
        return p;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // mInLayout is true only while layout(0, false) rebuilds the children after the base pass.
        mInLayout = true;
        layout(0, false);
        mInLayout = false;
    }

    @Override
    protected int getChildHeight(View child) {
        return child.getMeasuredHeight();
    }

    @Override
    protected int getChildWidth(View child) {
        return child.getMeasuredWidth();
    }

    /**
     * Moves every attached child by the clamped delta and refills the side that opened. A negative
     * delta moves content left or up and reveals later items, so the fill runs at the right or
     * bottom; onScroll passes the negated finger distance, so a finger moving left by 12 px gives
     * -12. While the host reports a drag, off-screen children stay attached. Recycled views not
     * reused by the fill are then dropped.
     */
    void trackMotionScroll(int deltaX) {

        if (getChildCount() == 0) {
            return;
        }

        boolean toLeft = deltaX < 0;

        int limitedDeltaX = getLimitedMotionScrollAmount(toLeft, deltaX);
        if (horizontal) {
            offsetChildrenLeftAndRight(limitedDeltaX);

            // Keeps children attached while a drag runs, so the view positions used by the drop
            // code are not detached mid-drag.
            if (mDragger == null || !((GifTrimHost) mDragger).isDragging()) {
                detachOffScreenChildren(toLeft);
            }
            if (toLeft) {
                fillToGalleryRight();
            } else {
                fillToGalleryLeft();
            }
        } else {
            offsetChildrenTopAndBottom2(limitedDeltaX);
            if (mDragger == null || !((GifTrimHost) mDragger).isDragging()) {
                detachOffScreenChildren(toLeft);
            }
            if (toLeft) {
                fillToGalleryBottom();
            } else {
                fillToGalleryTop();
            }
        }
        // Clear unused views
        mRecycler.clear();
        invalidate();
    }

    /**
     * Moves only children whose adapter positions lie in [fromPos, toPos). When the clamp shortens
     * the delta, the fling ends at once and any held selection callback is reported; filling runs
     * only when countFlag is true.
     */
    void trackMotionScroll(int fromPos, int toPos, int deltaX, boolean countFlag) {

        if (getChildCount() == 0) {
            return;
        }

        boolean toLeft = deltaX < 0;

        int limitedDeltaX = getLimitedMotionScrollAmount(toLeft, deltaX);
        if (limitedDeltaX != deltaX) {
            mFlingRunnable.endFling(false);
            onFinishedMovement();
        }
        if (horizontal) {

            offsetChildrenLeftAndRight(fromPos, toPos,
                    limitedDeltaX);
        } else {
            offsetChildrenTopAndBottom(fromPos, toPos,
                    limitedDeltaX);

        }
        detachOffScreenChildren(toLeft);
        if (countFlag) {
            if (toLeft) {
                if (horizontal) {
                    fillToGalleryRight();
                } else {
                    fillToGalleryBottom();
                }
            } else {
                if (horizontal) {
                    fillToGalleryLeft();
                } else {
                    fillToGalleryTop();
                }
            }
        }
        // Clear unused views
        mRecycler.clear();
        invalidate();
    }

    private void offsetChildrenLeftAndRight(int fromPos, int toPos,
        int offset) {
        // Adapter positions become child indexes by subtracting mFirstPosition, and toPos is
        // exclusive: with mFirstPosition 5, positions 6 to 9 move indexes 1 to 3. getChildAt
        // returns null outside the attached range, and those entries are skipped.
        int start = fromPos - mFirstPosition;
        int end = toPos - mFirstPosition;
        for (int i = end - 1; i >= start; i--) {
            View child = getChildAt(i);
            if (child != null) {
                child.offsetLeftAndRight(offset);
            }
        }
    }

    private void offsetChildrenTopAndBottom(int fromPos, int toPos,
            int offset) {
        int start = fromPos - mFirstPosition;
        int end = toPos - mFirstPosition;
        for (int i = end - 1; i >= start; i--) {
            View child = getChildAt(i);
            if (child != null) {
                child.offsetTopAndBottom(offset);
            }
        }
    }

    /**
     * Clamps a scroll delta so the strip does not pass its ends, except during a fixed-distance
     * scroll, which returns the delta unchanged. When the last item (moving left or up) or the
     * first item (moving the other way) is not attached, the room left is estimated from the item
     * dimension: with 20 items, mFirstPosition 5 and 6 children, the last attached position is 10,
     * so moving left is held to -(19 - 10) * 100 = -900 px with 100 px items.
     */
    private int getLimitedMotionScrollAmount(boolean motionToLeftTop,
            int deltaX) {
        if (mFlingRunnable.isPartialFling()) {
            return deltaX;
        }
        int extremeItemPosition = motionToLeftTop ? mItemCount - 1 : 0;
        View extremeChild = getChildAt(extremeItemPosition - mFirstPosition);
        if (extremeChild == null) {
            if (DEBUG) {
                Log.d("TwoWayGallery", "getLimitedMotionScrollAmount: No_bounce- No extremeChild limited deltaX= "
                        + deltaX);
            }
            int childWidth = 0;
            int childHeight = 0;
            if (horizontal) {
                childWidth = getResources().getDimensionPixelSize(
                        R.dimen.enhancer_gallery_item_width);
                if (motionToLeftTop) {
                    return Math.max(-(extremeItemPosition
                            - (mFirstPosition + getChildCount() - 1))
                            * childWidth, deltaX);
                } else {
                    return Math.min(mFirstPosition * childWidth, deltaX);
                }

            } else {
                childHeight = getResources().getDimensionPixelSize(
                        R.dimen.enhancer_gallery_item_height);
                if (motionToLeftTop) {
                    return Math.max(-(extremeItemPosition
                            - (mFirstPosition + getChildCount() - 1))
                            * childHeight, deltaX);
                } else {
                    return Math.min(mFirstPosition * childHeight, deltaX);
                }
            }

        }
        // With the extreme child attached, its edge is measured against the strip: moving left
        // with a 480 px strip and the last child's right edge at 530 allows -50, so a delta of -80
        // becomes -50; a first child at left -30 allows at most +30 the other way.
        int edgePadding = 0;
        int childEdge = 0;
        int galleryEdge = 0;
        if (horizontal) {
            if (motionToLeftTop) {
                edgePadding = extremeChild.getLeft() - getPaddingLeft();
                childEdge = edgePadding + extremeChild.getWidth();
                galleryEdge = getWidth();
            } else {
                childEdge = extremeChild.getLeft() - getPaddingLeft();
                galleryEdge = 0;
            }
        } else {
            if (motionToLeftTop) {
                edgePadding = extremeChild.getTop() - getPaddingTop();
                childEdge = edgePadding + extremeChild.getHeight();
                galleryEdge = getHeight();
            } else {
                childEdge = extremeChild.getTop() - getPaddingTop();
                galleryEdge = 0;
            }
        }
        if (motionToLeftTop) {
            Log.d("TwoWayGallery", "motionToLeftTop = true");
            // Returning 0 stops all movement once the last item's trailing edge is inside the
            // strip.
            if (childEdge <= galleryEdge) {
                return 0;
            }
        } else {
            Log.d("TwoWayGallery", "motionToLeftTop = false");
            if (childEdge >= galleryEdge) {
                return 0;
            }
        }
        // The signed room left to the edge; max or min keeps whichever of it and the delta moves
        // less.
        int returnValue = galleryEdge - childEdge;
        return motionToLeftTop ? Math.max(returnValue, deltaX) : Math.min(returnValue, deltaX);
    }

    /**
     * Offsets every attached child; unlike the ranged version it does not check for null children.
     */
    private void offsetChildrenLeftAndRight(int offset) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            child.offsetLeftAndRight(offset);
        }
    }

    private void offsetChildrenTopAndBottom2(int offset) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            child.offsetTopAndBottom(offset);
        }
    }

    @Override
    protected void selectionChanged() {
        // Held-back callbacks are delivered later by onFinishedMovement or by the delayed
        // runnable.
        if (!mSuppressSelectionChanged) {
            super.selectionChanged();
        }
    }

    /**
     * Called when a scroll reaches an end or the movement stops; flushes one held selection
     * callback and redraws.
     */
    private void onFinishedMovement() {
        if (mSuppressSelectionChanged) {
            mSuppressSelectionChanged = false;
            super.selectionChanged();
        }
        invalidate();
    }

    // Items are not snapped into slots
    private void scrollIntoSlots() {

        if (getChildCount() == 0 || mSelectedChild == null) {
            return;
        }
    }

    /**
     * Moves children that are wholly outside the strip into the recycler, keyed by adapter
     * position, and detaches them. Moving left or up scans from index 0 while a child's right or
     * bottom edge is at or before the leading padding, then advances mFirstPosition by the count:
     * with two such children, indexes 0 and 1 go and mFirstPosition grows by 2. The other
     * direction scans from the end and leaves mFirstPosition unchanged.
     */
    private void detachOffScreenChildren(boolean toLeft) {
        int numChildren = getChildCount();
        int firstPosition = mFirstPosition;
        int start = 0;
        int count = 0;
        if (horizontal) {
            if (toLeft) {
                final int galleryLeft = getPaddingLeft();
                for (int i = 0; i < numChildren; i++) {
                    int n = firstPosition + i;
                    View child = getChildAt(i);
                    if (child.getRight() > galleryLeft) {
                        break;
                    } else {
                        count++;
                        mRecycler.put(n, child);
                    }
                }

            } else {
                final int galleryRight = getWidth() - getPaddingRight();
                for (int i = numChildren - 1; i >= 0; i--) {
                    View child = getChildAt(i);
                    if (child.getLeft() < galleryRight) {
                        break;
                    } else {
                        // start ends at the lowest trailing index found, so the detached range
                        // runs from it to the last child.
                        start = i;
                        count++;
                        mRecycler.put(firstPosition + i, child);
                    }
                }
            }
        } else {
            if (toLeft) {
                final int galleryLeft = getPaddingTop();
                for (int i = 0; i < numChildren; i++) {
                    int n = firstPosition + i;
                    View child = getChildAt(i);
                    if (child.getBottom() > galleryLeft) {
                        break;
                    } else {
                        count++;
                        mRecycler.put(n, child);
                    }
                }
            } else {
                final int galleryRight = getHeight() - getPaddingBottom();
                for (int i = numChildren - 1; i >= 0; i--) {
                    View child = getChildAt(i);
                    if (child.getTop() < galleryRight) {
                        break;
                    } else {
                        start = i;
                        count++;
                        mRecycler.put(firstPosition + i, child);
                    }
                }
            }
        }

        // With a count of zero this detaches nothing.
        detachViewsFromParent(start, count);
        if (toLeft) {
            mDetachCounter += count;
            mFirstPosition += count;
        }

    }

    /**
     * Running total of children detached from the leading side; it only grows.
     */
    int mDetachCounter;

    public void setDividerEnabled(boolean isEnableDivider) {
        mIsDividerEnabled = isEnableDivider;
    }

    @Override
    public void draw(Canvas canvas) {
        // After the normal draw, a removal queued by layout after a drop asks the host to remove
        // its indicator and clears the request; dividers are painted over the children when
        // enabled.
        super.draw(canvas);
        if ((!mIsDrop) && (mIsRemove == true)) {
            ((GifTrimHost) mDragger).removeIndicator();
            mIsRemove = false;
        } else {
            Log.d("TwoWayGallery", "TwoWayGallery draw() else");
        }
        if(mIsDividerEnabled){
            drawDivider(canvas);
        }
    }
    
    /**
     * Number of default-sized items that fit along the scroll axis: a 480 px strip with 100 px
     * items gives 4; a zero item dimension gives 0 instead of dividing by zero.
     */
    private int getMaxAverageCount() {
        int AverageCount = 0;
        if (horizontal) {
            int itemWidth = getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_width);
            if (itemWidth != 0) {
                AverageCount = getWidth() / itemWidth;
            }
        } else {
            
            int itemHeight = getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_height);
            if (itemHeight != 0) {
                AverageCount = getHeight() / itemHeight;
            }
        }
        return AverageCount;
    }

    private void drawDivider(Canvas canvas) {
        if (horizontal) {
            drawDividerH(canvas);
        } else {
            drawDividerV(canvas);
        }
    }
    
    /**
     * Draws a divider every item width along the strip. When the items overflow the strip, the
     * grid is anchored to the first visible child that is not at a reduced, shrinked or expanded
     * position, since those have other widths: a child at left 30 with 100 px items starts the
     * walk at -70, then draws at 30, 130, 230 and so on, skipping x 0 and the strip's width.
     */
    private void drawDividerH(Canvas canvas) {
        if (getWidth() > 0) {
            int aveChildCount = getChildCount();
            int aveStartPosition = -1;
            int reduce = getReducedPosition();
            int shrink = getShrinkedPosition();
            int expand = getExpandedPosition();
            if (getAdapter() != null) {
                aveChildCount = getAdapter().getCount();
            } 
            if (aveChildCount > getMaxAverageCount()) {
                int start = this.getFirstVisiblePosition();
                int end = this.getLastVisiblePosition();
                View aveChild = null;
                for (int i = start; i <= end; i++) {
                    if (i == shrink || i == expand || i == reduce) {
                        continue;
                    }
                    // Visible positions are turned into child indexes by subtracting the first
                    // visible position.
                    aveChild = getChildAt(i - start);
                    if (aveChild != null){
                        break;
                    }
                    
                }
                if (aveChild != null) {
                    aveStartPosition = aveChild.getLeft();
                    while (aveStartPosition >= 0) {
                        aveStartPosition -= getLayoutParamsWidth();
                    }
                    while (aveStartPosition < this.getWidth()) {
                        if (aveStartPosition != 0 && aveStartPosition != this.getWidth() && mDivider != null) {
                            canvas.translate(aveStartPosition,mDividerOffset);
                            mDivider.draw(canvas);
                            canvas.translate(-aveStartPosition, -mDividerOffset);
                        }
                        if(isDrawRect(aveStartPosition))
                            drawRect(canvas, aveStartPosition);
                        aveStartPosition += getLayoutParamsWidth();
                    }
                    
                }
                return;

            } else {
                // When all items fit, the walk starts at -1 and draws nothing on the first pass:
                // with three 100 px items, dividers land at 99, 199 and 299, each drawn only while
                // more than 6 px remain before the strip's end.
                int startPosition = -1;
                for (int i = 0; i <= aveChildCount; i++) {
                    if (startPosition != -1 && getWidth() - startPosition > 6 && mDivider != null) {
                        canvas.translate(startPosition, mDividerOffset);
                        mDivider.draw(canvas);
                        canvas.translate(-startPosition, -mDividerOffset);
                    }
                    if(isDrawRect(startPosition))
                        drawRect(canvas, startPosition);
                    startPosition += getLayoutParamsWidth();
                }
            }
        }
    }
    /**
     * Vertical counterpart of drawDividerH, walking item heights down the strip and translating by
     * mDividerOffset across it.
     */
    private void drawDividerV(Canvas canvas) {
        if (getHeight() > 0) {
            int aveChildCount = getChildCount();
            int aveStartPosition = -1;
            int reduce = getReducedPosition();
            int shrink = getShrinkedPosition();
            int expand = getExpandedPosition();
            if (getAdapter() != null) {
                aveChildCount = getAdapter().getCount();
            } 
            if (aveChildCount > getMaxAverageCount()) {
                int start = this.getFirstVisiblePosition();
                int end = this.getLastVisiblePosition();
                View aveChild = null;
                for (int i = start; i <= end; i++) {
                    if (i == shrink || i == expand || i == reduce) {
                        continue;
                    }
                    aveChild = getChildAt(i - start);
                    if (aveChild != null){
                        break;
                    }
                }
                if (aveChild != null) {
                    aveStartPosition = aveChild.getTop();
                    while (aveStartPosition >= 0) {
                        aveStartPosition -= getLayoutParamsHeight();
                    }
                    while (aveStartPosition < this.getHeight()) {
                        if (aveStartPosition != 0 && aveStartPosition != this.getHeight() && mDivider != null) {
                            canvas.translate(mDividerOffset,aveStartPosition);
                            mDivider.draw(canvas);
                            canvas.translate(-mDividerOffset, -aveStartPosition);
                        }
                        if(isDrawRect(aveStartPosition))
                            drawRect(canvas, aveStartPosition);
                        aveStartPosition += getLayoutParamsHeight();
                    }
                    
                }
                return;

            } else {
                int startPosition = -1;
                for (int i = 0; i <= aveChildCount; i++) {
                    if (startPosition != -1 && getHeight() - startPosition > 6 && mDivider != null) {
                        canvas.translate(mDividerOffset, startPosition);
                        mDivider.draw(canvas);
                        canvas.translate(-mDividerOffset, -startPosition);
                    }
                    if(isDrawRect(startPosition))
                        drawRect(canvas, startPosition);
                    startPosition += getLayoutParamsHeight();
                }
            }
        }
    }

    /**
     * Tells whether a divider coordinate lies on the current drop slot: within half an item past
     * mRectLeft (or mRectTop), or within half an item before it, in which case the slot edge snaps
     * to that coordinate. With mRectLeft 130 and 100 px items, 130 passes, 90 passes and moves the
     * edge to 90, and 30 fails.
     */
    private boolean isDrawRect(int y) {
        if (horizontal) {
            if (y >= mRectLeft && (y - mRectLeft < getLayoutParamsWidth()/2)) {
              return true;
          } else if (y < mRectLeft && (mRectLeft - y < getLayoutParamsWidth()/2)) {
              mRectLeft = y;
              return true;
          }
        }else{
            if (y >= mRectTop && (y - mRectTop < getLayoutParamsHeight()/2)) {
                return true;
            } else if (y < mRectTop && (mRectTop - y < getLayoutParamsHeight()/2)) {
                mRectTop = y;
                return true;
            }
        }
        return false;
    }

    /**
     * Fills focusRect with one item's span starting at the given coordinate, offset across the
     * strip by mDividerOffset, and schedules another draw; it does nothing while the indicator is
     * hidden.
     */
    private void drawRect(Canvas canvas,int y){
        if(mShowIndicator == false){
            return;
        }
        if (focusRect == null)
            focusRect = new Rect();
        if(horizontal){
            focusRect.left = y;
            focusRect.top = mDividerOffset;
            focusRect.right = y + getLayoutParamsWidth();
            focusRect.bottom = this.getHeight();
        }else{
            focusRect.left = mDividerOffset;
            focusRect.top = y;
            focusRect.right = this.getWidth();
            focusRect.bottom = y + getLayoutParamsHeight();
              
        }
        invalidate();
        
    }
    
    
    /**
     * Rebuilds every child from the adapter while keeping the scroll offset. The first child's
     * leading edge is captured, pushed past it when that child is hidden, then pulled back one
     * child size if it lands beyond the padding: a hidden 100 px child at -40 gives 60, then -40
     * again. Children are then recycled, detached, rebuilt from mFirstPosition placed at 0 and
     * shifted by that edge, and filled outward.
     */
    protected void layout(int rightward, boolean tolast) {
        if (horizontal) {
            int left = mSpinnerPadding.left;
            mFirstItemX = left;
            View firstChild = getChildAt(0);
            if (firstChild != null) {
                GifViewHolder holder = (GifViewHolder) firstChild.getTag();
                mFirstItemX = firstChild.getLeft();
                int width = firstChild.getWidth();
                if (firstChild.getVisibility() != View.VISIBLE) {
                    mFirstItemX += (width);
                }

            }

            if (mFirstItemX > left) {
                mFirstItemX = mFirstItemX - (firstChild != null ? firstChild.getWidth() : 0);
            }
        } else {
            int top = mSpinnerPadding.top;
            mFirstItemY = top;

            View firstChild = getChildAt(0);
            if (firstChild != null) {
                GifViewHolder holder = (GifViewHolder) firstChild.getTag();
                mFirstItemY = firstChild.getTop();
                int height = firstChild.getHeight();
                if (firstChild.getVisibility() != View.VISIBLE) {
                    mFirstItemY += (height);
                }

            }

            if (mFirstItemY > top) {
                mFirstItemY = mFirstItemY - (firstChild != null ? firstChild.getHeight() : 0);
            }
        }
        // Pending adapter changes are applied before mItemCount is read below.
        if (mDataChanged) {
            handleDataChanged();
        }
        if (mItemCount == 0) {
            resetList();
        } else {

            // Selection
            if (mNextSelectedPosition >= 0) {
                setSelectedPositionInt(mNextSelectedPosition);
            }
            // Existing children go into the recycler so makeAndAddView can reuse them by position
            // before the recycler is cleared.
            recycleAllViews();

            detachAllViewsFromParent();
            if (horizontal) {
                mRightMost = 0;
                mLeftMost = 0;
                if (tolast) {
                    toLastItemX();
                } else {
                    if (mFirstPosition < 0) {
                        mFirstPosition = 0;
                    }
                    // The first rebuilt child is placed at 0 and then shifted by the captured
                    // leading edge, so the fills that follow continue from its new place.
                    View sel = makeAndAddView(mFirstPosition, mFirstPosition
                            - mSelectedPosition, 0, true);
                    sel.offsetLeftAndRight(mFirstItemX);
                }
                // The trailing fill runs first because the leading fill starts from child 0's edge
                // and walks backwards.
                fillToGalleryRight();
                fillToGalleryLeft();
            }

            else {
                mBottomMost = 0;
                mTopMost = 0;

                if (tolast) {
                    toLastItemY();
                } else {
                    if (mFirstPosition < 0) {
                        mFirstPosition = 0;
                    }
                    View sel = makeAndAddView(mFirstPosition, mFirstPosition
                            - mSelectedPosition, 0, true);
                    sel.offsetTopAndBottom(mFirstItemY);
                }
                fillToGalleryBottom();
                fillToGalleryTop();
            }
            mRecycler.clear();
            // Realigning and scrolling the selection into view are skipped while a drag runs, so
            // slots do not move under the pointer.
            if(mDragger == null || !((GifTrimHost)mDragger).isDragging()){
                realign();
                if (mIsItemClick == true) {
                    showExtremeItem();
                }
            }

            invalidate();
            checkSelectionChanged();
            mDataChanged = false;
            mNeedSync = false;
            setNextSelectedPositionInt(mSelectedPosition);
            updateSelectedItemMetadata();
            Log.d("TwoWayGallery", "mIsDrop = " + mIsDrop + ", mIsRemove = " + mIsRemove);
            // A drop flagged before this layout becomes a pending indicator removal, handled by
            // the next draw.
            if (mIsDrop && !mIsRemove) {
                mIsDrop = false;
                mIsRemove = true;
            }
        }
    }

    /**
     * Arms the next layout to scroll the selected child into view; the parameter name does not
     * match that use.
     */
    public void setItemClickFlag(boolean isDrawRect) {
        mIsItemClick = isDrawRect;

    }

    /**
     * Scrolls the selected child fully into view with one extra pixel of margin, comparing its
     * edges with this view's own getLeft and getRight (or getTop and getBottom), then clears the
     * click flag.
     */
    private void showExtremeItem() {
        mIsItemClick = false;
        if (horizontal) {
            if (mSelectedChild != null) {
                if (mSelectedChild.getLeft() < getLeft()) {
                    int moveIn = getLeft() - mSelectedChild.getLeft();
                    scrollBy(moveIn + 1);
                } else if (mSelectedChild.getRight() > getRight()) {
                    int moveIn = getRight() - mSelectedChild.getRight();
                    scrollBy(moveIn - 1);
                }
            }
        } else {
            if (mSelectedChild != null) {
                if (mSelectedChild.getTop() < getTop()) {
                    int moveIn = getTop() - mSelectedChild.getTop();
                    scrollBy(moveIn + 1);
                } else if (mSelectedChild.getBottom() > getBottom()) {
                    int moveIn = getBottom() - mSelectedChild.getBottom();
                    scrollBy(moveIn - 1);
                }
            }

        }
    }

    /**
     * Starts the rebuild at the selected position. If a selected child exists, its edge is kept or
     * pulled inside the strip. Otherwise, for a non-zero position, the first item is placed so the
     * run ends flush: with 10 items of 100 px, no spacing, a 480 px strip and position 7, all
     * items need 1000 px and the first eight 800 px, but items 7 to 9 need 300, so with getRight
     * 480 the child moves by 180 and they fill 180 to 480.
     */
    private void toLastItemX() {
        int itemsLeftEdge = 0;
        int itemsWidth = getRight() - getLeft() - mSpinnerPadding.left
                - mSpinnerPadding.right;
        mFirstPosition = mSelectedPosition;
        View firstChild = null;
        if (mSelectedChild != null) {
            if (DEBUG) {
                Log.d("TwoWayGallery", "layout: selected t="
                        + mSelectedChild.getTop() + ", l="
                        + mSelectedChild.getLeft());
            }
            if (mSelectedChild.getRight() > getRight()) {
                itemsLeftEdge = getRight() - mSpinnerPadding.right
                        - getPaddingRight()
                        - mSelectedChild.getWidth();
                if (DEBUG) {
                    Log.d("TwoWayGallery", "layout: offset in mRight="
                            + itemsLeftEdge);
                }

            } else if (mSelectedChild.getLeft() < getLeft()) {
                itemsLeftEdge = getLeft() + mSpinnerPadding.left
                        + getPaddingLeft();
                if (DEBUG) {
                    Log.d("TwoWayGallery", "layout: offset in mLeft="
                            + itemsLeftEdge);
                }
            } else {
                itemsLeftEdge = mSelectedChild.getLeft();
                if (DEBUG) {
                    Log.d("TwoWayGallery", "layout: offset by left");
                }

            }
        }
        firstChild = makeAndAddView(mFirstPosition, 0, itemsLeftEdge, true);
        if (mSelectedChild == null && mFirstPosition != 0) {
            int itemsWidth1 = firstChild.getWidth();
            // Total width of all items plus the gaps between them.
            itemsWidth1 = itemsWidth1 * mItemCount + (mSpacing * (mItemCount - 1));
            if (DEBUG) {
                Log.d("TwoWayGallery", "layout: itemsWidth=" + itemsWidth1
                        + ", childrenWidth=" + itemsWidth);
            }
            if (itemsWidth1 > itemsWidth) {

                itemsWidth1 = firstChild.getWidth();
                // Width of the items up to and including the selected one; when it fits, the
                // selected item sits at its natural place from the left padding.
                itemsWidth1 = itemsWidth1 * (mFirstPosition + 1)
                        + (mSpacing * mFirstPosition);
                if (DEBUG) {
                    Log.d("TwoWayGallery", "layout: leftViewItemsWidth=" + itemsWidth1
                            + ", childrenWidth=" + itemsWidth);
                }
                if (itemsWidth1 < itemsWidth) {
                    itemsLeftEdge = mSpinnerPadding.left + (firstChild.getWidth() + mSpacing) * mFirstPosition;
                    if (DEBUG) {
                        Log.d("TwoWayGallery", "layout: left offset=" + itemsLeftEdge);
                    }
                    firstChild.offsetLeftAndRight(itemsLeftEdge);
                }

                itemsWidth1 = firstChild.getWidth();
                // Width of the items after the selected one plus the selected item itself; when it
                // fits, the run is shifted to end at the right padding.
                itemsWidth1 = (itemsWidth1) * (mItemCount - (mFirstPosition + 1)) + 
                        (firstChild.getWidth() + (mSpacing * (mItemCount - (mFirstPosition + 1))));
                if (DEBUG) {
                    Log.d("TwoWayGallery", "layout: rightViewItemsWidth=" + itemsWidth1
                            + ", childrenWidth=" + itemsWidth);
                }
                if (itemsWidth1 < itemsWidth) {
                    int gap = getRight() - itemsWidth1 - mSpinnerPadding.right;
                    if (DEBUG) {
                        Log.d("TwoWayGallery", "layout: right offset=" + gap);
                    }
                    firstChild.offsetLeftAndRight(gap);
                }
            } else {
                // All items fit, so the selected item goes at its natural place: left padding plus
                // (item width + spacing) times its position.
                itemsLeftEdge = mSpinnerPadding.left;
                if (DEBUG) {
                    Log.d("TwoWayGallery", "layout: smaller newItemsLeftEdge="
                            + itemsLeftEdge);
                }
                itemsLeftEdge = itemsLeftEdge + (firstChild.getWidth() + mSpacing) * mFirstPosition;
                if (DEBUG) {
                    Log.d("TwoWayGallery", "layout: smaller offset=" + itemsLeftEdge);
                }
                firstChild.offsetLeftAndRight(itemsLeftEdge);
            }
        }
    }

    /**
     * Vertical counterpart of toLastItemX, using heights, tops and bottoms; the same numbers
     * traced there apply with heights in place of widths.
     */
    private void toLastItemY() {
        int itemsTopEdge = 0;
        int itemsHeight = getBottom() - getTop() - mSpinnerPadding.top
                - mSpinnerPadding.bottom;
        mFirstPosition = mSelectedPosition;
        View firstChild = null;
        if (mSelectedChild != null) {
            if (DEBUG) {
                Log.d("TwoWayGallery",
                        "layout: selected t=" + mSelectedChild.getTop()
                                + ", l=" + mSelectedChild.getLeft());
            }
            if (mSelectedChild.getBottom() > getBottom()) {
                itemsTopEdge = getBottom() - mSpinnerPadding.bottom
                        - getPaddingBottom() - mSelectedChild.getHeight();
                if (DEBUG) {
                    Log.d("TwoWayGallery", "layout: offset in mBottom=" + itemsTopEdge);
                }
            } else if (mSelectedChild.getTop() < getTop()) {
                itemsTopEdge = getTop() + mSpinnerPadding.top
                        + getPaddingTop();
                if (DEBUG) {
                    Log.d("TwoWayGallery", "layout: offset in mTop=" + itemsTopEdge);
                }
            } else {
                itemsTopEdge = mSelectedChild.getTop();
                if (DEBUG) {
                    Log.d("TwoWayGallery", "layout: offset by top");
                }

            }
        }
        firstChild = makeAndAddView(mFirstPosition, 0, itemsTopEdge, true);
        if (mSelectedChild == null && mFirstPosition != 0) {
            int itemsHeight1 = firstChild.getHeight();
            itemsHeight1 = itemsHeight1 * mItemCount + (mSpacing * (mItemCount - 1));
            if (DEBUG) {
                Log.d("TwoWayGallery", "layout: itemsHeight=" + itemsHeight1
                        + ", childrenHeighth=" + itemsHeight);
            }
            if (itemsHeight1 > itemsHeight) {
                itemsHeight1 = firstChild.getHeight();
                itemsHeight1 = itemsHeight1 * (mFirstPosition + 1) + (mSpacing * mFirstPosition);
                if (DEBUG) {
                    Log.d("TwoWayGallery", "layout: topViewItemsHeight=" + itemsHeight1
                            + ", childrenHeight=" + itemsHeight);
                }
                if (itemsHeight1 < itemsHeight) {
                    itemsTopEdge = mSpinnerPadding.top + (firstChild.getHeight() + mSpacing) * mFirstPosition;
                    if (DEBUG) {
                        Log.d("TwoWayGallery", "layout: top offset=" + itemsTopEdge);
                    }
                    firstChild.offsetTopAndBottom(itemsTopEdge);
                }

                itemsHeight1 = firstChild.getHeight();
                itemsHeight1 = (itemsHeight1) * (mItemCount - (mFirstPosition + 1)) + 
                        (firstChild.getHeight() + (mSpacing * (mItemCount - (mFirstPosition + 1))));
                if (DEBUG) {
                    Log.d("TwoWayGallery", "layout: bottomViewItemsHeight=" + itemsHeight1
                            + ", childrenHeight=" + itemsHeight);
                }
                if (itemsHeight1 < itemsHeight) {
                    int gap = getBottom() - itemsHeight1 - mSpinnerPadding.bottom;
                    if (DEBUG) {
                        Log.d("TwoWayGallery", "layout: bottom offset=" + gap);
                    }
                    firstChild.offsetTopAndBottom(gap);
                }
            } else {
                itemsTopEdge = mSpinnerPadding.top;
                if (DEBUG) {
                    Log.d("TwoWayGallery", "layout: smaller newItemsTopEdge=" + itemsTopEdge);
                }
                itemsTopEdge = itemsTopEdge + (firstChild.getHeight() + mSpacing) * mFirstPosition;
                if (DEBUG) {
                    Log.d("TwoWayGallery", "layout: smaller offset=" + itemsTopEdge);
                }
                firstChild.offsetTopAndBottom(itemsTopEdge);
            }
        }
    }

    /**
     * Adds items before mFirstPosition above the first child until the next top edge reaches the
     * top padding or position 0 is placed, moving mFirstPosition down with each. With no children
     * the starting edge is negative, so nothing is added and only the fling stop flag is set.
     */
    private void fillToGalleryTop() {
        View bottomSelected = getChildAt(0);
        int itemTopEdge = getPaddingTop();
        int itemSpacing = mSpacing;
        int topEdge = bottomSelected == null ? getTop() - getBottom()
                - getPaddingTop() : bottomSelected.getTop() - itemSpacing;
        int curPosition = bottomSelected == null ? 0 : mFirstPosition - 1;
        if (bottomSelected == null) {
            mShouldStopFling = true;
        }

        // Fill the gallery
        while (topEdge > itemTopEdge && curPosition >= 0) {
            bottomSelected = makeAndAddView(curPosition, curPosition
                    - mSelectedPosition, topEdge, false);
            topEdge = bottomSelected.getTop() - itemSpacing;
            mFirstPosition = curPosition;
            curPosition--;
        }
    }

    /**
     * Adds items after the last attached one below it until the next top edge reaches the bottom
     * padding or the adapter runs out. With no children it places only the last item at the top
     * padding and sets mFirstPosition to it.
     */
    private void fillToGalleryBottom() {
        int bottomEdge = getBottom() - getTop() - getPaddingBottom();

        int childCount2 = mItemCount;
        int itemTotalCount = getChildCount();
        View topSelected = getChildAt(itemTotalCount - 1);
        int itemSpacing = mSpacing;
        // itemTotalCount + mFirstPosition is the adapter position just after the last attached
        // child.
        int childBottom = topSelected == null ? mItemCount - 1
                : itemTotalCount + mFirstPosition;
        int bottomEdge2 = topSelected == null ? getPaddingTop() : topSelected
                .getBottom() + itemSpacing;
        if (topSelected == null) {
            mShouldStopFling = true;
            mFirstPosition = mItemCount - 1;
        }

        // Make a set to fill the gallery 
        while (bottomEdge2 < bottomEdge && childBottom < childCount2) {
            topSelected = makeAndAddView(childBottom, childBottom
                    - mSelectedPosition, bottomEdge2, true);
            bottomEdge2 = topSelected.getBottom() + itemSpacing;
            childBottom++;
        }
    }

    /**
     * Horizontal counterpart of fillToGalleryBottom: with children it appends from the last
     * child's right edge; with none it places only the last item at the left padding and sets the
     * fling stop flag.
     */
    private void fillToGalleryRight() {

        int rightEdge = getRight() - getLeft() - getPaddingRight();
        int itemTotalCount = getChildCount();
        int childCount2 = mItemCount;
        View leftSelected = getChildAt(itemTotalCount - 1);
        int itemSpacing = mSpacing;
        int childLeft = leftSelected == null ? mItemCount - 1
                : itemTotalCount + mFirstPosition;

        int endPixel = leftSelected == null ? getPaddingLeft() : leftSelected
                .getRight() + itemSpacing;

        if (leftSelected == null) {
            mShouldStopFling = true;
            mFirstPosition = mItemCount - 1;
        }
        // Make a set to fill the gallery
        while (endPixel < rightEdge && childLeft < childCount2) {
            leftSelected = makeAndAddView(childLeft, childLeft
                    - mSelectedPosition, endPixel, true);
            endPixel = leftSelected.getRight() + itemSpacing;
            childLeft++;
        }

    }

    /**
     * Adds items before mFirstPosition to the left of the first child, each placed by its right
     * edge, until the next edge reaches the left padding or position 0 is placed. With no children
     * only position 0 is added, with its right edge at the strip's right padding.
     */
    private void fillToGalleryLeft() {

        int itemLeftEdge = getPaddingLeft();
        int itemSpacing = mSpacing;
        View leftSelected = getChildAt(0);
        int endPixel = leftSelected == null ? getRight() - getLeft()
                - getPaddingRight() : leftSelected.getLeft() - itemSpacing;
        int childLeft = leftSelected == null ? 0 : mFirstPosition - 1;

        if (leftSelected == null) {
            mShouldStopFling = true;
        }

        // Make a set to fill the gallery
        while (endPixel > itemLeftEdge && childLeft >= 0) {
            leftSelected = makeAndAddView(childLeft, childLeft
                    - mSelectedPosition, endPixel, false);
            mFirstPosition = childLeft;
            endPixel = leftSelected.getLeft() - itemSpacing;
            childLeft--;
        }
    }

    /**
     * Returns an attached, laid-out child for an adapter position. While the data is unchanged, a
     * recycled view for that position is reused and the extents updated; otherwise the adapter
     * builds a view with no view to convert. Either way the position's special size is applied
     * first.
     */
    private View makeAndAddView(int position, int offset, int x,
            boolean insertFlag) {
        View child = null;

        if (!mDataChanged) {
            child = mRecycler.get(position);
            if (horizontal) {
                if (child != null) {
                    setChildLayoutParams(position, child);
                    int childLeft = child.getLeft();
                    mRightMost = Math.max(mRightMost, childLeft
                            + child.getMeasuredWidth());
                    mLeftMost = Math.min(mLeftMost, childLeft);
                    setUpChild(child, offset, x, insertFlag);
                    return child;
                }
            } else {
                if (child != null) {
                    setChildLayoutParams(position, child);
                    int childTop = child.getTop();
                    mBottomMost = Math.max(mBottomMost, childTop
                            + child.getMeasuredHeight());
                    mTopMost = Math.min(mTopMost, childTop);
                    setUpChild(child, offset, x, insertFlag);
                    return child;
                }
            }
        }
        child = mAdapter.getView(position, null, this);
        setChildLayoutParams(position, child);
        
        // A newly built view with the dragged item's holder id replaces mDragItemView and is
        // hidden, so the dragged item stays invisible after a rebuild.
        if(mDragItemView != null){
            GifViewHolder noChangeHolder = (GifViewHolder) mDragItemView.getTag();
            GifViewHolder holder = (GifViewHolder) child.getTag();
            if(noChangeHolder.id ==holder.id){
                mDragItemView = child;
                mDragItemView.setVisibility(View.INVISIBLE);
            }
        }

        setUpChild(child, offset, x, insertFlag);
        return child;
    }

    /**
     * Attaches, measures and places a child along the scroll axis. insertFlag true appends it and
     * treats the coordinate as its leading edge; false inserts it at index 0 and treats it as its
     * trailing edge, so a 100 px child at 300 spans 200 to 300. Only the child at offset 0 from
     * the selection is marked selected.
     */
    private void setUpChild(View child, int offset, int x, boolean insertFlag) {

        TwoWayGallery.LayoutParams lp = (TwoWayGallery.LayoutParams) child.getLayoutParams();
        if (lp == null) {

            lp = (TwoWayGallery.LayoutParams) generateDefaultLayoutParams();
        }

        addViewInLayout(child, insertFlag ? -1 : 0, lp);
        child.setSelected(offset == 0);

        // Get measure specs
        int childHeightSpec = ViewGroup.getChildMeasureSpec(mHeightMeasureSpec,
                mSpinnerPadding.top + mSpinnerPadding.bottom, lp.height);
        int childWidthSpec = ViewGroup.getChildMeasureSpec(mWidthMeasureSpec,
                mSpinnerPadding.left + mSpinnerPadding.right, lp.width);

        child.measure(childWidthSpec, childHeightSpec);

        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();

        int childLeft = 0;
        int childTop = 0;
        int childRight = 0;
        int childBottom = 0;
        // In horizontal mode the locals are used crosswise: childLeft holds the top from
        // calculateTop and childTop holds the x coordinate, and the layout call below puts them
        // back in left, top, right, bottom order.
        if (horizontal) {
            childLeft = calculateTop(child, true);
            childTop = x;
            childBottom = childLeft + h;
            if (insertFlag) {
                childRight = childTop + w;
            } else {
                childRight = childTop;
                childTop = childRight - w;
            }
        } else {
            // In vertical mode childLeft carries the top coordinate and childTop the left from
            // calculateLeft, again reordered by the layout call.
            childLeft = x;
            childTop = calculateLeft(child, true);
            childRight = childTop + w;
            if (insertFlag) {
                childBottom = childLeft + h;
            } else {
                childBottom = childLeft;
                childLeft = childBottom - h;
            }
        }

        child.layout(childTop, childLeft, childRight, childBottom);

        return;
    }
    
    /**
     * Gives a child its size for its position. Special sizes apply only while a shrinked position
     * exists: reduced and expanded children get leading padding equal to the extra size, so their
     * content keeps the default size at the trailing end, for example 199 - 100 = 99 px of left
     * padding. Every other case resets that leading padding to 0 and keeps the other three.
     */
    private void setChildLayoutParams(int position, View child) {
        if (child != null) {
            int reducedPosition = getReducedPosition();
            int shrinkedPosition = getShrinkedPosition();
            int expandedPosition = getExpandedPosition();
            int paddingLeft = child.getPaddingLeft();
            int paddingTop = child.getPaddingTop();
            int paddingRight = child.getPaddingRight();
            int paddingBottom = child.getPaddingBottom();
            if (shrinkedPosition != -1) {
                if (position == reducedPosition) {
                    child.setLayoutParams(generateReducedLayoutParams());
                    if (horizontal) {
                        paddingLeft = getReducedWidth() - getLayoutParamsWidth();
                    } else {
                        paddingTop = getReducedHeight() - getLayoutParamsHeight();
                    }
                    child.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                } else if (position == shrinkedPosition) {
                    child.setLayoutParams(generateShrinkedLayoutParams());
                    paddingLeft = horizontal ? 0 : paddingLeft;
                    paddingTop = horizontal ? paddingTop : 0;
                    child.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                } else if (position == expandedPosition) {
                    child.setLayoutParams(generateExpandedLayoutParams());
                    if (horizontal) {
                        paddingLeft = getExpandedWidth() - getLayoutParamsWidth();
                    } else {
                        paddingTop = getExpandedHeight() - getLayoutParamsHeight();
                    }
                    child.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                } else {
                    child.setLayoutParams(generateDefaultLayoutParams());
                    paddingLeft = horizontal ? 0 : paddingLeft;
                    paddingTop = horizontal ? paddingTop : 0;
                    child.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                }
            } else {
                child.setLayoutParams(generateDefaultLayoutParams());
                paddingLeft = horizontal ? 0 : paddingLeft;
                paddingTop = horizontal ? paddingTop : 0;
                child.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
        }
    }
    
    /**
     * Top offset of a child across a horizontal strip by gravity; centering a 100 px child in a
     * 150 px view with 10 px padding each side gives 10 + 30 / 2 = 25, and any gravity other than
     * the three handled gives 0.
     */
    private int calculateTop(View child, boolean duringLayout) {
        int myHeight = duringLayout ? getMeasuredHeight() : getHeight();
        int childHeight = duringLayout ? child.getMeasuredHeight() : child.getHeight();

        int childTop = 0;

        switch (mGravity) {
            case Gravity.TOP:
                childTop = mSpinnerPadding.top;
                break;
            case Gravity.CENTER_VERTICAL:
                int availableSpace = myHeight - mSpinnerPadding.bottom
                        - mSpinnerPadding.top - childHeight;
                childTop = mSpinnerPadding.top + (availableSpace / 2);
                break;
            case Gravity.BOTTOM:
                childTop = myHeight - mSpinnerPadding.bottom - childHeight;
                break;
        }
        return childTop;
    }

    /**
     * Left offset of a child across a vertical strip; LEFT and RIGHT pin it to the padding, and
     * the default case centers it for every other gravity.
     */
    private int calculateLeft(View child, boolean duringLayout) {
        int myWidth = duringLayout ? getMeasuredWidth() : getWidth();
        int childWidth = duringLayout ? child.getMeasuredWidth() : child
                .getWidth();
        int childLeft = 0;
        switch (mGravity) {
        case Gravity.LEFT:
            childLeft = mSpinnerPadding.left;
            break;
        default:
            int availableSpace = myWidth - mSpinnerPadding.right
                    - mSpinnerPadding.left - childWidth;
            childLeft = mSpinnerPadding.left + (availableSpace / 2);
            break;
        case Gravity.RIGHT:
            childLeft = myWidth - mSpinnerPadding.right - childWidth;
            break;
        }
        return childLeft;
    }


    /**
     * The gesture detector sees each event first; its result is returned, while up and cancel also
     * run the release handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Give everything to the gesture detector
        boolean retValue = mGestureDetector.onTouchEvent(event);

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            Log.i("TwoWayGallery", "Touch Down");
            mIsTouchDown = true ;
        } else if(MotionEvent.ACTION_UP == action) {
            Log.i("TwoWayGallery", "Touch Up");
            mIsTouchDown = false ;
        }
        
        if (MotionEvent.ACTION_UP == action) {
            // Helper method for lifted finger
            onUp();
        } else if (MotionEvent.ACTION_CANCEL == action) {
            onCancel();
        }

        return retValue;
    }

    /**
     * Stops the parent from taking over the gesture, then moves the children against the scroll
     * distance: the detector reports old minus new position, so a finger moving left gives a
     * positive distance and a negative offset. The float is truncated before negation, so 3.7 px
     * becomes -3.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        getParent().requestDisallowInterceptTouchEvent(true);

        if (!mShouldCallbackDuringFling) {
            // We want to suppress selection changes
            if (mIsFirstScroll) {
                if (!mSuppressSelectionChanged) {
                    mSuppressSelectionChanged = true;
                }
                // The delayed runnable re-enables selection callbacks 250 ms after the first
                // scroll, even if the finger is still down.
                postDelayed(mDisableSuppressSelectionChangedRunnable, 250);
            }
        } else {
            if (mSuppressSelectionChanged) {
                mSuppressSelectionChanged = false;
            }
        }
        // Track the motion
        if (horizontal) {
            trackMotionScroll((int) distanceX * -1);
        } else {
            trackMotionScroll((int) distanceY * -1);
        }
        mIsFirstScroll = false;
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // A pending unsuppress is cancelled so a fling keeps selection callbacks held until it
        // ends.
        if (!mShouldCallbackDuringFling) {
            removeCallbacks(mDisableSuppressSelectionChangedRunnable);
            if (!mSuppressSelectionChanged) {
                mSuppressSelectionChanged = true;
            }
        }
        // Velocity is negated because FlingRunnable moves children by the old scroller coordinate
        // minus the new one; a finger moving right gives a positive offset.
        if (horizontal) {
            mFlingRunnable.startUsingVelocity((int) -velocityX);
        } else {
            mFlingRunnable.startUsingVelocity((int) -velocityY);
        }

        return true;
    }

    /**
     * Handles a tap on an item other than the selected one by clicking it and making it the
     * selection; a tap on the selected item does nothing more, and any tap on an item reports the
     * event as handled.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        boolean handled = false;

        if (mDownTouchPosition >= 0) {

            // Pass the click so the client knows, if it wants to handle it
            if (mSelectedPosition != mDownTouchPosition) {
                mSelectedChild = getChildAt(mSelectedPosition - mFirstPosition);

                if (mShouldCallbackOnUnselectedItemClick
                        || mDownTouchPosition == mSelectedPosition) {
                    mSelectedPosition = mDownTouchPosition;
                    performItemClick(mDownTouchView, mDownTouchPosition,
                            mAdapter.getItemId(mDownTouchPosition));
                    setSelectedPositionInt(mSelectedPosition);
                    setNextSelectedPositionInt(mSelectedPosition);
                    checkSelectionChanged();
                    invalidate();
                }
            }

            handled = true;
        }

        return handled;
    }

    /**
     * Stops any running fling or fixed-distance scroll without settling, records the touched
     * position and presses that child so it shows feedback.
     */
    @Override
    public boolean onDown(MotionEvent e) {

        // Kill any existing fling/scroll
        mFlingRunnable.stop(false);

        // Get the item's view that was touched
        mDownTouchPosition = pointToPosition((int) e.getX(), (int) e.getY());

        if (mDownTouchPosition >= 0) {
            mDownTouchView = getChildAt(mDownTouchPosition - mFirstPosition);
            mDownTouchView.setPressed(true);

        }

        mIsFirstScroll = true;
        return true;
    }

    /**
     * Called when a touch event's action is MotionEvent.ACTION_UP.
     */
    void onUp() {

        // Clears the scroll start marker and, when no scroller movement is running, settles the
        // strip, then releases every pressed child.
        onScrollStartPos = -1;
        if (mFlingRunnable.mScroller.isFinished()) {
            scrollIntoSlots();
        }
        
        dispatchUnpress();
    }

    /**
     * Called when a touch event's action is MotionEvent.ACTION_CANCEL.
     */
    void onCancel() {
        // A cancelled touch is treated like a lifted finger.
        onUp();
    }

    /**
     * Only the selected child mirrors the gallery's pressed state.
     */
    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // Show the pressed state on the selected child
        if (mSelectedChild != null) {
            mSelectedChild.setPressed(pressed);
        }
    }

    @Override
    public void dispatchSetSelected(boolean selected) {
        // Intentionally empty: the selected state is set on each child individually
    }

    /**
     * Clears the pressed state on every attached child and on the gallery itself.
     */
    final void dispatchUnpress() {

        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).setPressed(false);
        }

        setPressed(false);
    }
    /**
     * Presses the given child, if any, and the gallery.
     */
    private void dispatchPress(View child) {
        if (child != null) {
            child.setPressed(true);
        }
        setPressed(true);
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * Ignored until long presses are enabled or when the press did not start on an item; otherwise
     * gives haptic feedback and dispatches the long press for the touched item.
     */
    @Override
    public void onLongPress(MotionEvent e) {

        if(mIsAccepLongClick == false){
            return;
        }
        
        if (mDownTouchPosition < 0) {
            return;
        }

        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        long id = getItemIdAtPosition(mDownTouchPosition);
        dispatchLongPress(mDownTouchView, mDownTouchPosition, id);
    }

    /**
     * getPositionForView gives a negative value for views that are not items here, and then no
     * menu is shown.
     */
    @Override
    public boolean showContextMenuForChild(View originalView) {

        final int longPressPosition = getPositionForView(originalView);
        if (longPressPosition < 0) {
            return false;
        }

        final long longPressId = mAdapter.getItemId(longPressPosition);
        return dispatchLongPress(originalView, longPressPosition, longPressId);
    }

    /**
     * Returns the info stored by the last long press that no listener handled.
     */
    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return mContextMenuInfo;
    }

    /**
     * The listener receives mDownTouchView and mDownTouchPosition rather than the view and
     * position passed in. When no listener handles it, the context-menu info is stored for
     * getContextMenuInfo and the request goes up through the base class; handled presses get
     * haptic feedback.
     */
    private boolean dispatchLongPress(View view, int position, long id) {
        boolean handled = false;

        if (mOnItemLongClickListener != null) {
            handled = mOnItemLongClickListener.onItemLongClick(this, mDownTouchView,
                    mDownTouchPosition, id);
        }

        if (!handled) {
            mContextMenuInfo = new EnhancerAdapterView.AdapterContextMenuInfo(view, position,
                    id);
            handled = super.showContextMenuForChild(this);
        }

        if (handled) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }

        return handled;
    }

    @Override
    public boolean showContextMenu() {

        // A context menu is offered only while the gallery is pressed and some position is
        // selected.
        if (isPressed() && mSelectedPosition >= 0) {
            int index = mSelectedPosition - mFirstPosition;
            View v = getChildAt(index);
            return dispatchLongPress(v, mSelectedPosition, mSelectedRowId);
        }

        return false;
    }

    /**
     * Moves focus one item left or right. When FocusFinder finds an attached neighbour it is
     * focused and scrolled fully into view: a right edge at 530 in a 480 px strip scrolls by -50.
     * When none is attached but one exists in the adapter, the strip scrolls one item width and
     * focus is requested again after mAnimationDuration.
     */
    public boolean arrowScroll(final int direction) {

        boolean handled = false;

        View currentView = findFocus();
        if (currentView != null) {

            View nextView = FocusFinder.getInstance().findNextFocus(this,
                    currentView, direction);
            if (nextView != null) {
                nextView.requestFocus();
                if (nextView.getRight() > this.getWidth()) {
                    int moveIn = (this.getWidth() - nextView.getRight());
                    this.scrollBy(moveIn);
                    handled = true;
                } else if (nextView.getLeft() < 0) {
                    int moveIn = (0 - nextView.getLeft());
                    this.scrollBy(moveIn);
                    handled = true;
                } else {
                    handled = true;
                }

            } else {

                int curPosition = getPositionForView(currentView);

                if (((direction == View.FOCUS_LEFT) && (curPosition > 0)) || (
                        (direction == View.FOCUS_RIGHT) && (curPosition < 
                    getAdapter().getCount() - 1))) {

                    // Moving left scrolls by a positive distance, which shifts children right and
                    // brings the earlier item in; moving right uses the negative width.
                    int moveBy = (direction == View.FOCUS_LEFT) ? currentView.getWidth() : -currentView
                            .getWidth();
                    mFlingRunnable.startUsingDistance(moveBy);
                    postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            GifTrimTwoWayGallery.this.requestFocus(direction);

                        }
                    }, mAnimationDuration);

                    handled = true;
                }
            }
        }

        if (handled) {

            // The focus sound plays only when the key moved focus or started a scroll.
            playSoundEffect(SoundEffectConstants
                    .getContantForFocusDirection(direction));
        }

        return handled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // This view's own key handling runs first; unhandled keys go to the base class.
        return executeKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /**
     * Handles left and right arrows and center or enter. A click fires on key-up only if the
     * key-down was seen while focused: the focused child is pressed for the platform's
     * pressed-state time, clicked and made the selection. Key-up of those keys is reported as
     * handled either way.
     */
    public boolean executeKeyEvent(KeyEvent event) {

        boolean handled = false;

        switch (event.getAction()) {
        case KeyEvent.ACTION_DOWN:
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                handled = arrowScroll(View.FOCUS_LEFT);
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                handled = arrowScroll(View.FOCUS_RIGHT);
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (hasFocus()) {
                    mReceivedInvokeKeyDown = true;
                }

                break;
            }
            break;

        case KeyEvent.ACTION_UP:
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (mReceivedInvokeKeyDown) {

                    if (mItemCount > 0) {
                        mSelectedChild = getFocusedChild();
                        dispatchPress(mSelectedChild);
                        postDelayed(new Runnable() {

                            public void run() {
                                dispatchUnpress();
                            }
                        }, ViewConfiguration.getPressedStateDuration());

                        mSelectedPosition = getPositionForView(mSelectedChild);
                        performItemClick(mSelectedChild, mSelectedPosition,
                                mAdapter.getItemId(mSelectedPosition));
                        setSelectedPositionInt(mSelectedPosition);
                        setNextSelectedPositionInt(mSelectedPosition);
                    }
                }

                mReceivedInvokeKeyDown = false;
                handled = true;
                break;
            }
            break;
        }

        return handled;
    }

    public void setItemFocusable(boolean isFocusable) {
        mIsItemFocusable = isFocusable;

    }

    @Override
    protected void setSelectedPositionInt(int position) {
        // The metadata refresh follows the base update so mSelectedChild matches the new position.
        super.setSelectedPositionInt(mIsItemFocusable ? position : -1);
        updateSelectedItemMetadata();
    }

    public void setGravity(int gravity) {
        // A layout is requested only when the gravity really changes.
        if (mGravity != gravity) {
            mGravity = gravity;
            requestLayout();
        }
    }

    /**
     * Points mSelectedChild at the child for mSelectedPosition. If none is attached or it is the
     * same child, nothing else changes; otherwise the new child is selected, made focusable and
     * focused when the gallery holds focus, and the old one is unselected.
     */
    private void updateSelectedItemMetadata() {

        View oldSelectedChild = mSelectedChild;

        View child = mSelectedChild = getChildAt(mSelectedPosition
                - mFirstPosition);
        if (child == null || child == oldSelectedChild) {
            return;
        }

        child.setSelected(true);
        child.setFocusable(true);

        if (hasFocus() && !child.isFocused()) {
            child.requestFocus();
        }

        if (oldSelectedChild != null) {

            oldSelectedChild.setSelected(false);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
            Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // Focus arriving at the gallery is passed to the selected child.
        if (gainFocus && mSelectedChild != null) {

            mSelectedChild.requestFocus(direction);
        }
    }
    
    /**
     * Finishes a drop: mode 1 sends the rearrange and flags the drop so the next layout queues
     * indicator removal, mode 2 sends the removal, and the mode is reset to -1 so a second call
     * does nothing.
     */
    @Override
    protected void onAnimationEnd() {
        if (mDragMode == 1) {
            doRearrange();
            mIsDrop = true;
        } else if (mDragMode == 2) {
            doRemove();
            
        }
        mDragMode = -1;
    }

    /**
     * Closes a gap after the last item: its child index is the last adapter position minus the
     * first visible position. With a 480 px strip and the last right edge at 400 the strip scrolls
     * by +80; in remove mode, a last child ending at 550 with 100 px items scrolls by 480 - 450 =
     * 30.
     */
    private void realign() {
        if (getAdapter() != null) {
            int start = this.getFirstVisiblePosition();
            View lastChild = null;
            if(this.getAdapter().getCount()!= 0){
                lastChild = 
                    getChildAt(this.getAdapter().getCount() - 1 - start);
            }

            if (horizontal) {

                if (lastChild != null && lastChild.getRight() < getWidth()) {

                    scrollBy(getWidth() - lastChild.getRight());
                } else if(lastChild != null && lastChild.getRight() >= getWidth()
                        && mDragMode == 2){

                    scrollBy(getWidth() -  
                            (lastChild.getRight()- getLayoutParamsWidth()));

                }
            } else {
                if (lastChild != null && lastChild.getBottom() < getHeight()) {

                    scrollBy(getHeight() - lastChild.getBottom());
                } else if(lastChild != null && lastChild.getBottom() >= getHeight()
                        && mDragMode == 2){

                    scrollBy(getHeight() - (lastChild.getBottom() 
                            - getLayoutParamsHeight()));

                }
            }
        }
    }
    
    /**
     * Drives velocity flings and fixed-distance scrolls: each run reads the Scroller, turns the
     * change since the last frame into a pixel delta for trackMotionScroll and posts itself again
     * until the Scroller finishes or a fill reports no children.
     */
    class FlingRunnable implements Runnable {

        private Scroller mScroller;

        private int mLastFlingX;
        
        private int mLastFlingY;
        
        /**
         * True for fixed-distance scrolls and false for velocity flings; through isPartialFling it
         * lets deltas pass getLimitedMotionScrollAmount unclamped, and it stays true until the
         * next velocity fling.
         */
        private boolean shouldStopFling2 = false;

        public FlingRunnable() {
            mScroller = new Scroller(getContext());
        }

        private void startCommon() {
            // Dropping pending posts keeps a single chain of frames running.
            removeCallbacks(this);
        }

        /**
         * A zero velocity is ignored. A negative velocity starts at Integer.MAX_VALUE and a
         * positive one at 0, so the coordinate moves away from the start and stays inside the
         * fling bounds of 0 to Integer.MAX_VALUE.
         */
        public void startUsingVelocity(int initialVelocity) {
            if (initialVelocity == 0)
                return;

            startCommon();
            shouldStopFling2 = false;
            if (horizontal) {
                int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
                mLastFlingX = initialX;
                mScroller.fling(initialX, 0, initialVelocity, 0, 0,
                        Integer.MAX_VALUE, 0, Integer.MAX_VALUE);

                post(this);
            } else {
                int initialY = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
                mLastFlingY = initialY;
                mScroller.fling(0, initialY, 0, initialVelocity, 0,
                        Integer.MAX_VALUE, 0, Integer.MAX_VALUE);

                post(this);
            }
        }

        /**
         * Scrolls a fixed distance over mAnimationDuration: the Scroller runs from 0 to -distance
         * and each frame's delta is the old value minus the new, so a distance of 60 sums to +60
         * px and moves children right or down.
         */
        public void startUsingDistance(int distance) {
            if (distance == 0)
                return;

            startCommon();
            shouldStopFling2 = true;
            if (horizontal) {
                mLastFlingX = 0;
                mScroller.startScroll(0, 0, -distance, 0, mAnimationDuration);
            } else {
                mLastFlingY = 0;
                mScroller.startScroll(0, 0, 0, -distance, mAnimationDuration);
            }

            post(this);
        }

        /**
         * Cancels posted frames, then finishes the Scroller.
         */
        public void stop(boolean scrollIntoSlots) {
            removeCallbacks(this);
            endFling(scrollIntoSlots);
        }

        public boolean isPartialFling(){
            return shouldStopFling2;
        }
        /**
         * Stops the Scroller at once and drops recycled views; settling runs only when asked.
         */
        private void endFling(boolean scrollIntoSlots) {

            mScroller.forceFinished(true);
            mRecycler.clear();

            if (scrollIntoSlots)
                scrollIntoSlots();
            
        }

        /**
         * With no items the scroll ends at once. Otherwise the frame's delta is the last
         * coordinate minus the current one, so a move from 1000 to 970 gives +30. The stop flag is
         * cleared first so only a fill during this frame can end the scroll early.
         */
        public void run() {
            
            if (mItemCount == 0) {
                endFling(true);
                return;
            }

            mShouldStopFling = false;

            final Scroller scroller = mScroller;
            boolean more = scroller.computeScrollOffset();
            final int x = scroller.getCurrX();
            final int y = scroller.getCurrY();

            int delta;
            if (horizontal) {
                delta = mLastFlingX - x;
            } else {
                delta = mLastFlingY - y;
            }

            // Pretend that each frame of a fling scroll is a touch scroll
            if (delta > 0) {
                mDownTouchPosition = mFirstPosition;
            } else {
                mDownTouchPosition = mFirstPosition + getChildCount() - 1;
            }

            trackMotionScroll(delta);
            if (!more || mShouldStopFling) {
                endFling(true);
                return;
            }

            if (horizontal) {
                mLastFlingX = x;
            } else {
                mLastFlingY = y;
            }
            post(this);
        }
    }

    /**
     * Narrows the expanded child by 2 px every mDelay ms, requesting a layout each step, while the
     * expanded position equals the indicator index and differs from the last one. With 100 px
     * items, 199 narrows to 101 in 49 steps, then the last indicator index is updated so later
     * runs only clear the running flag.
     */
    private class WaveRunnable implements Runnable {
        private int mDelay = 8;

        @Override
        public void run() {
            mWaveRunnableRunning = true;
            
            if (getExpandedPosition() == getIndicatorIndex()
                    && mLastIndicatorIndex != getExpandedPosition()) {
                if (horizontal) {

                    if (getExpandedWidth() > getLayoutParamsWidth()) {
                        requestLayout();
                        if (getExpandedWidth() - 2 > getLayoutParamsWidth()) {
                            mExpandedWidth -= 2;
                            GifTrimTwoWayGallery.this.postDelayed(this, mDelay);
                            return;
                        }
                    }

                } else {
                    if (getExpandedHeight() > getLayoutParamsHeight()) {
                        requestLayout();
                        if (getExpandedHeight() - 2 > getLayoutParamsHeight()) {
                            mExpandedHeight -= 2;
                            GifTrimTwoWayGallery.this.postDelayed(this, mDelay);
                            return;
                        }
                    }
                }
                setLastIndicatorIndex(getIndicatorIndex());
            }
            mWaveRunnableRunning = false;
        }
        
        /**
         * A new expanded position restarts from the full expanded size, which is just under two
         * items, before the first step is posted.
         */
        public void start() {
            if (getExpandedPosition() != mLastIndicatorIndex) {
                mExpandedWidth = (getLayoutParamsWidth() * 2) - 1;
                mExpandedHeight = (getLayoutParamsHeight() * 2) - 1;
            }
            GifTrimTwoWayGallery.this.post(mWaveRunnable);
        }
    }

    /**
     * Receives the rearrange, removal and drop-notification messages, so it must be set before any
     * drop.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
        
    }

    public void setItemStartOffset(int offset) {

        // Negative offsets are ignored, keeping the previous value.
        if (offset >= 0)
            mItemStartOffset = offset;
    }
    
    /**
     * Resets the drop state at the start of every drop; mIsSuccessful starts as true until
     * onDropCompleted reports the real result.
     */
    void initFlags() {
        mIsDrop = false;
        mIsRemove = false;
        mIsSuccessful = true;
        mIsDrag = true;
        mDragMode = -1;
    }

    /**
     * Supplies the drag controller, the preset data read by acceptDrop and onObjDragOver, and the
     * mode that findInsertedPosition uses to adjust slots.
     */
    public void setDragComponent(DragController controller, PresetXML xML,
            TwoWayGallery.TwoWayGalleryMode galleryMode) {
        mDragger = controller;
        mPresetXML = xML;
        mode = galleryMode;

    }
    
    public TwoWayGallery.TwoWayGalleryMode getMode() {
        return mode;
    }

    /**
     * Adjusts the pending selection before asking for a removal: removing the selected item keeps
     * its index unless it is the last one, which moves it back one, and removing an earlier item
     * shifts it back, so with position 2 selected, removing 1 gives 1. Message 104 carries the id
     * in arg1.
     */
    public void doRemove() {

        if (mRemoveId == mNextSelectedPosition) {
            if (mRemoveId != getAdapter().getCount() - 1) {
                setNextSelectedPositionInt(mNextSelectedPosition);
            } else {
                setNextSelectedPositionInt(mNextSelectedPosition - 1);
            }
        } else if (mRemoveId < mNextSelectedPosition) {
            setNextSelectedPositionInt(mNextSelectedPosition - 1);
        }

        Message msg = mHandler.obtainMessage(104);
        msg.arg1 = mRemoveId;
        mHandler.sendMessage(msg);

    }


    /**
     * When the item moved or the mode is remove or add, the dragged view is forgotten; otherwise
     * the window location of its own slot is computed and the host animates the icon back there,
     * starting from 0, 0 when no dragged view is known. Message 1023 follows in both cases.
     */
    @Override
    public void onDropCompleted(View target, boolean success) {
        mIsSuccessful = success;
        
        if ((mIsSuccessful && mDragItemPos != mToPos) || mDragMode == 2
                || mDragMode == 3) {

            mDragItemView = null;
            Log.d("TwoWayGallery", "item count = " + getAdapter().getCount());
        } else {
            int[] pos = new int[2];
            if (mDragItemView != null) {
                int pos2 = idToPos(((GifViewHolder) mDragItemView.getTag()).id);
                getLocationFromPos(pos2, pos);
            }
            ((GifTrimHost) mDragger).doAnimationForDragIcon(pos[0], pos[1]);
        }
        mHandler.sendEmptyMessage(1023);
        Log.d("TwoWayGallery", "onDropCompleted -");
    }
    
    /**
     * Runs once per drop through mIsDrag. If the item stayed in place, its hidden view is shown
     * again and a layout requested, whose drop flag later removes the indicator; the dragged view
     * is cleared in all cases and message 102 is sent.
     */
    @Override
    public void onDropAnimationEnd(View dropView) {
        if (mIsDrag) {
            mIsDrag = false;
            if (mIsSuccessful && mDragItemPos != mToPos) {
                if (mDragItemView != null) {
                    mDragItemView = null;
                }
            } else {
                if (mDragItemView != null) {
                    mDragItemView.setVisibility(View.VISIBLE);
                    mIsDrop = true;
                    this.requestLayout();
                }
                mDragItemView = null;
            }
            mHandler.sendEmptyMessage(102);
            Log.d("TwoWayGallery", "onDropAnimationEnd -");
        }
    }
    
    private void removeIndicator() {
        mShowIndicator = false;
    }

    /**
     * Converts drop positions back to ids and keeps the pending selection on the same item: moving
     * the selected item follows it, and moving an item from before the selection to at or after it
     * shifts the selection back, so moving 1 to 4 with 3 selected gives 2. Message 103 carries
     * both ids.
     */
    private void doRearrange() {
        int fromId = posToId(mDragItemPos);
        int toId = posToId(mToPos);
       
        if (fromId == mNextSelectedPosition) {
            setNextSelectedPositionInt(toId);
        } else if (fromId < mNextSelectedPosition
                && mNextSelectedPosition <= toId) {
            setNextSelectedPositionInt(mNextSelectedPosition - 1);
        } else if (toId <= mNextSelectedPosition
                && mNextSelectedPosition < fromId) {
            setNextSelectedPositionInt(mNextSelectedPosition + 1);
        }
        Message msg = mHandler.obtainMessage(103);
        msg.arg1 = fromId;
        msg.arg2 = toId;
        mHandler.sendMessage(msg);

    }
    
    /**
     * Starts a rearrange: the dragged item's position comes from its holder id and the target from
     * the drop point. When they differ, the host animates the icon to the target slot and
     * onAnimationEnd runs at once, sending the rearrange. The adapter is cast to BaseAdapter, so
     * any other adapter type throws ClassCastException here.
     */
    @Override
    public void onObjDrop(DragSource dragTarget, 
            int x, int y, int xOffset, int yOffset,
            Object dragInfo) {
        initFlags();
        mDragItemPos = idToPos(((GifViewHolder) dragInfo).id);
        int pos = findInsertedPosition(this, x, y, xOffset, yOffset);
        Log.d("TwoWayGallery", "onDrop pos = " + pos);

        mAdapter = (BaseAdapter) getAdapter();
        int[] fromPos = new int[2];
        mToPos = pos;
        mDragMode = 1;
        if(mDragItemPos != pos){
            Log.d("TwoWayGallery", "mDragItemPos = " +
                    mDragItemPos + "; pos = " +pos);
            getLocationFromPos(pos, fromPos);
            ((GifTrimHost) mDragger).doAnimationForDragIcon(fromPos[0], fromPos[1]);
            this.onAnimationEnd();
        }
    }
    
    
    /**
     * Window location of a drop position, measured from the first attached child plus whole item
     * sizes: with that child at window x 20, first visible position 3 and 100 px items, position 6
     * gives 20 + (6 - 1 - 3) * 100 = 220. It needs at least one attached child.
     */
    private void getLocationFromPos(int newPos, int[] location) {
        View itemView = getChildAt(0);
        itemView.getLocationInWindow(location);
        if (horizontal) {
            location[0] = location[0] + (newPos - 1 - getFirstVisiblePosition())* getLayoutParamsWidth();
        } else {
            location[1] = location[1] + (newPos - 1 - getFirstVisiblePosition())* getLayoutParamsHeight();
        }
    }
    
    /** Notify target Dragtarget onObjDragExit */
    @Override
    public void onObjDragExit(DragSource dragTarget,
            int x, int y, int xOffset, int yOffset, Object dragInfo,
            ViewGroup mRemoveView) {
        // Leaving the strip only hides the slot highlight; expanded and shrinked positions stay as
        // they were.
        removeIndicator();
    }
    
    /** Notify target Dragtarget onObjDragEnter */
    @Override
    public void onObjDragEnter(DragSource dragTarget, 
            int x, int y, int xOffset, int yOffset,
            Object dragInfo,
            ViewGroup removeLayout) {
        // initMember throws when there are no children, so the item size is captured only once a
        // child exists.
        if (getChildCount() > 0) {
            initMember();
        }
        createGreenIndicator();

    }
    
    /** Notify target Dragtarget onObjDragOver */
    @Override
    public void onObjDragOver(DragSource dragTarget, 
            int x, int y, int xOffset, int yOffset,
            Object dragInfo) {
            // Moves the slot highlight to the pointer and scrolls near the ends. In effects mode a
            // no-effect item keeps its own slot and never triggers a scroll. Near the leading edge
            // the strip scrolls toward earlier items; near the trailing edge it scrolls only when
            // the last item is not attached or starts within two item sizes of the end.
            int pos = findInsertedPosition(this, x, y, xOffset, yOffset);
            if (horizontal) {
                int scrolledX = x + this.getScrollX();
                if (TwoWayGallery.TwoWayGalleryMode.EFFECTS == this.mode &&
                        mPresetXML.isNoEffectPreset(((GifViewHolder) dragInfo).id)) {
                    Log.d("TwoWayGallery", "onDragOver: isNoEffectPreset");
                    moveIndicator(scrolledX, idToPos(((GifViewHolder) dragInfo).id));
                } else {
                    moveIndicator(scrolledX, pos);
                    if (x < this.getLeft() + SCROLL_REGION && this.getAdapter() != null) {

                        scrollRight();
                    } else if (x > (this.getRight() - SCROLL_REGION) && this.getAdapter() != null) {
                        int start = this.getFirstVisiblePosition();
                        View lastChild = this.getChildAt(this.getAdapter().getCount() - 1 - start);
                        if ((lastChild == null)
                                || (lastChild.getLeft() > 
                                    (this.getWidth() - this.getLayoutParamsWidth() * 2))) {

                            scrollLeft();
                        }
                    }
                }
            } else {
                moveIndicator(y + this.getScrollY(), pos);
                if (y < this.getTop() + SCROLL_REGION && this.getAdapter() != null) {

                    scrollBottom();
                } else if (y > (this.getBottom() - SCROLL_REGION) && this.getAdapter() != null) {
                    int start = this.getFirstVisiblePosition();
                    View lastChild = this.getChildAt(this.getAdapter().getCount() - 1 - start);
                    if ((lastChild == null)
                            || (lastChild.getTop() > 
                                (this.getHeight() - this.getLayoutParamsHeight() * 2))) {

                        scrollTop();
                    }
                }
            }
    }
    
    /**
     * While WaveRunnable is still running, the current indicator index is kept, so the slot does
     * not change mid-animation.
     */
    private int findInsertedPosition(ViewGroup tab, int x, int y,
            int xOffset, int yOffset) {
        int pos = -1;
        if (isWaveRunnableRunning()) {
            return getIndicatorIndex();
        }
        if (horizontal) {
            pos = findInsertedPositionH(tab, x, y,
                    xOffset, yOffset);
        } else {
            pos = findInsertedPositionV(tab, x, y,
                    xOffset, yOffset);
        }

        // In effects and frames, position 1 is skipped.
        if ((TwoWayGalleryMode.EFFECTS == this.mode
                || TwoWayGalleryMode.FRAMES == this.mode) && 1 == pos) {
            pos += 1;
        }

        // In touchup mode without start offset, positions 1 to 3 map to 4.
        if (TwoWayGalleryMode.TOUCHUP == this.mode &&
               mItemStartOffset == 0 && pos >= 1 && pos <= 3) {
            pos = 4;
        }

        return pos;
    }
    
    /**
     * Maps a pointer x to a drop position (holder id plus one) and records the slot edges. With no
     * children it returns 1 with a slot of one item at 0. Otherwise the first visible child whose
     * right edge reaches x decides: without a shrinked position, children at 0, 100 and 200 with
     * ids 4, 5 and 6 and x at 250 give 7. Past the last child the slot runs from its right edge to
     * the view's right.
     */
    private int findInsertedPositionH(ViewGroup tab, int x, int y,
            int xOffset, int yOffset) {
        int childCount = tab.getChildCount();
        int tabOffsetX = tab.getScrollX();
        x = x + tabOffsetX;
        if (childCount <= 0) {
            mRectLeft = 0;
            mRectRight = this.getLayoutParamsWidth();
            return idToPos(0); // Hard code, since child count = 0;
        }

        View child = null;
        int midShrinkIndex = getShrinkedPosition();
        int midExpIndex = getExpandedPosition();
        int childLeft = 0;

        boolean isTrim = false;
        int mediaItemCount = 0;
        
        
        if (getAdapter() != null) {
            mediaItemCount = getAdapter().getCount();

            // A shrinked index beyond the adapter count selects the simpler mapping below, where
            // only the expanded child and those after it shift by one.
            if(midShrinkIndex > mediaItemCount)
                isTrim = true;
        }  

        if ( x < tab.getChildAt(childCount-1).getRight()) {
            int start = this.getFirstVisiblePosition();
            int end = this.getLastVisiblePosition();
            for (int i = start; i <= end; i++) {
                child = tab.getChildAt(i - start);
                mRectLeft = child.getLeft();
                mRectRight = child.getRight();
                if ( x <= child.getRight()) {
                    if (midShrinkIndex == -1)
                        return idToPos(((GifViewHolder) child.getTag()).id); // shrink not exist
                    if (isTrim) {
                        if (i == midExpIndex) {
                            childLeft = child.getLeft();
                            // On the expanded child, the left half gives that child's position and
                            // the right half the next one, and the slot edge moves forward one
                            // item to match.
                            if ( x <= childLeft + child.getWidth() / 2) {
                                return idToPos(((GifViewHolder) child.getTag()).id);
                            } else {
                                mRectLeft += this.getLayoutParamsWidth();
                                return idToPos(((GifViewHolder) child.getTag()).id) + 1;
                            }
                        }
                        else if (i > midExpIndex)
                            return idToPos(((GifViewHolder) child.getTag()).id) + 1;
                        else
                            return idToPos(((GifViewHolder) child.getTag()).id);

                    } else {
                        // Without that flag the mapping depends on where the child lies relative
                        // to the expanded and shrinked indexes; children between the two shift one
                        // slot toward the shrinked side, within the id range, and children outside
                        // both keep their own position.
                        if (i == midExpIndex && midExpIndex < 
                                midShrinkIndex) {
                            childLeft = child.getLeft();
                            if ( x <= childLeft + child.getWidth() / 2) {
                                return idToPos(((GifViewHolder) child.getTag()).id);
                            } else {
                                mRectLeft += this.getLayoutParamsWidth();
                                return idToPos(((GifViewHolder) child.getTag()).id) + 1;
                            }
                        }
                        else if (i == midExpIndex)
                            if ( x <= child.getLeft() + child.getWidth() / 2)
                                return idToPos(((GifViewHolder) child.getTag()).id) - 1;
                            else
                                return idToPos(((GifViewHolder) child.getTag()).id);
                        else if (i < midExpIndex && i > 
                                midShrinkIndex)
                            if (((GifViewHolder) child.getTag()).id> 0)
                                return idToPos(((GifViewHolder) child.getTag()).id) - 1;
                            else
                                return idToPos(((GifViewHolder) child.getTag()).id);
                        else if (i < midExpIndex && i < 
                                midShrinkIndex)
                            return idToPos(((GifViewHolder) child.getTag()).id);
                        else if (i > midExpIndex && i > 
                                midShrinkIndex)
                            return idToPos(((GifViewHolder) child.getTag()).id);
                        else if (i > midExpIndex && i < 
                                midShrinkIndex)
                            if (((GifViewHolder) child.getTag()).id< mediaItemCount)
                                return idToPos(((GifViewHolder) child.getTag()).id) + 1;
                            else
                                return idToPos(((GifViewHolder) child.getTag()).id);
                        else
                            return idToPos(((GifViewHolder) child.getTag()).id);
                    }
                }
            }
            child = tab.getChildAt(childCount - 1);
            if (isTrim) {
                return idToPos(((GifViewHolder) child.getTag()).id) + 1;
            }
            else
                return idToPos(((GifViewHolder) child.getTag()).id);
        } else {
            child = tab.getChildAt(childCount - 1);
            mRectLeft = child.getRight();
            mRectRight = this.getRight();
            if (isTrim) {
                return idToPos(((GifViewHolder) child.getTag()).id) + 1;
            }
            else
                return idToPos(((GifViewHolder) child.getTag()).id);
        }
    }
    
    
    /**
     * Vertical counterpart of findInsertedPositionH, using y, tops, bottoms and heights, with the
     * same results for the same measurements.
     */
    private int findInsertedPositionV(ViewGroup tab, int x, int y,
            int xOffset, int yOffset) {
        int childCount = tab.getChildCount();
        int midShrinkIndex = getShrinkedPosition();
        int midExpIndex = getExpandedPosition();
        int tabOffsetY = tab.getScrollY();
        y = y + tabOffsetY;
        if (childCount <= 0) {
            mRectTop = 0;
            mRectBottom = this.getLayoutParamsHeight();
            return idToPos(0); // Hard code, since child count = 0;
        }

        View child = null;
        int midTop = 0;

        boolean isTrim = false;
        int mediaItemCount = 0;
        
        
        if (getAdapter() != null) {
            mediaItemCount = getAdapter().getCount();

            if(midShrinkIndex > mediaItemCount)
                isTrim = true;
        }  
        if (y < tab.getChildAt(childCount-1).getBottom()) {
            int start = this.getFirstVisiblePosition();
            int end = this.getLastVisiblePosition();
            for (int i = start; i <= end; i++) {
                child = tab.getChildAt(i - start);
                mRectTop = child.getTop();
                mRectBottom = child.getBottom();
                if (y <= child.getBottom()) {
                    if (midShrinkIndex == -1)
                        return idToPos(((GifViewHolder) child.getTag()).id); // shrink not exist
                    if (isTrim) {
                        if (i == midExpIndex) {
                            midTop = child.getTop();
                            if (y <= midTop + child.getHeight() / 2) {
                                return idToPos(((GifViewHolder) child.getTag()).id);
                            } else {
                                mRectTop += this.getLayoutParamsHeight();
                                return idToPos(((GifViewHolder) child.getTag()).id) + 1;
                            }
                        }
                        else if (i > midExpIndex)
                            return idToPos(((GifViewHolder) child.getTag()).id) + 1;
                        else
                            return idToPos(((GifViewHolder) child.getTag()).id);

                    } else {
                        if (i == midExpIndex && midExpIndex < midShrinkIndex) {
                            midTop = child.getTop();
                            if (y <= (midTop+ child.getHeight() / 2)) {
                                return idToPos(((GifViewHolder) child.getTag()).id);
                            } else {
                                mRectTop += this.getLayoutParamsHeight();
                                return idToPos(((GifViewHolder) child.getTag()).id) + 1;
                            }
                        }
                        else if (i == midExpIndex)
                            if (y <= child.getTop() + child.getHeight() / 2)
                                return idToPos(((GifViewHolder) child.getTag()).id)- 1;
                            else
                                return idToPos(((GifViewHolder) child.getTag()).id);
                        else if (i < midExpIndex && i >  midShrinkIndex)
                            if (((GifViewHolder) child.getTag()).id> 0)
                                return idToPos(((GifViewHolder) child.getTag()).id) - 1;
                            else
                                return idToPos(((GifViewHolder) child.getTag()).id);
                        else if (i < midExpIndex && i < midShrinkIndex)
                            return idToPos(((GifViewHolder) child.getTag()).id);
                        else if (i > midExpIndex && i > midShrinkIndex)
                            return idToPos(((GifViewHolder) child.getTag()).id);
                        else if (i > midExpIndex && i < midShrinkIndex)
                            if (((GifViewHolder) child.getTag()).id< mediaItemCount)
                                return idToPos(((GifViewHolder) child.getTag()).id) + 1;
                            else
                                return idToPos(((GifViewHolder) child.getTag()).id);
                        else
                            return idToPos(((GifViewHolder) child.getTag()).id);
                    }
                }
            }
            child = tab.getChildAt(childCount - 1);
            if (isTrim)
                return idToPos(((GifViewHolder) child.getTag()).id) + 1;
            else
                return idToPos(((GifViewHolder) child.getTag()).id);
        } else {
            child = tab.getChildAt(childCount - 1);
            mRectTop = child.getBottom();
            mRectBottom = this.getBottom();
            if (isTrim)
                return idToPos(((GifViewHolder) child.getTag()).id) + 1;
            else
                return idToPos(((GifViewHolder) child.getTag()).id);
        }
    }

    /**
     * Drop positions are holder ids shifted by one, so id 0 is position 1; posToId undoes it.
     */
    private int idToPos(int id) {
        return id + 1;
    }

    private int posToId(int pos) {
        return pos - 1;
    }

    /**
     * Moves the expanded gap to a new drop position and restarts WaveRunnable. It acts only when
     * the child for the item before that position is attached, or when the position is one past
     * the last item and the last item's child is attached. Positions at or before the shrinked
     * index expand the previous item; later ones expand the position itself, except past the end.
     */
    private void moveIndicator(int y, int pos) {
        if (getChildAt(pos - this.getFirstVisiblePosition() - 1) != null) {
            if (getIndicatorIndex() != pos && !isWaveRunnableRunning()) {
                if (pos <= getShrinkedPosition()) {
                    setExpandedPosition(pos - 1);
                    setLastIndicatorIndex(getIndicatorIndex());
                    setIndicatorIndex(pos);
                } else {
                    setExpandedPosition(pos);
                    setLastIndicatorIndex(getIndicatorIndex());
                    setIndicatorIndex(pos);
                }
                startWaveRunnable();
            }
        } else if (this.getAdapter() != null
                && pos == this.getAdapter().getCount() + 1
                && getChildAt(pos - getFirstVisiblePosition() - 2) != null) {
            if (getIndicatorIndex() != pos && !isWaveRunnableRunning()) {
                if (pos <= 
                        getShrinkedPosition()) {
                    setExpandedPosition(pos - 1);
                    setLastIndicatorIndex(getIndicatorIndex());
                    setIndicatorIndex(pos);
                } else {
                    setExpandedPosition(pos - 1);
                    setLastIndicatorIndex(getIndicatorIndex());
                    setIndicatorIndex(pos);
                }
                startWaveRunnable();
            }
        }

    }

    /**
     * Positive distance moves children right, bringing earlier items in by half the first item's
     * width, 60 px for a 120 px item; before initMember has run the width is 0 and nothing moves.
     */
    public void scrollRight() {
        Log.d("TwoWayGallery", "scrollRight()");
        scrollBy((int) (mOriginalWidth * LEFT_SCROLL_SPEED));
    }

    /**
     * Moves children left by half the first item's width, bringing later items in.
     */
    public void scrollLeft() {
        Log.d("TwoWayGallery", "scrollLeft()");
        scrollBy((-(int) (mOriginalWidth * RIGHT_SCROLL_SPEED)));

    }

    /**
     * Moves children down by half the first item's height, bringing earlier items in.
     */
    public void scrollBottom() {
        Log.d("TwoWayGallery", "scrollBottom()");
        scrollBy((int) (mOriginalHeight * BOTTOM_SCROLL_SPEED));

    }

    /**
     * Moves children up by half the first item's height, bringing later items in.
     */
    public void scrollTop() {
        Log.d("TwoWayGallery", "scrollTop()");
        scrollBy((-(int) (mOriginalHeight * TOP_SCROLL_SPEED)));

    }

    /**
     * A one-argument scroll that animates children by the given pixels through FlingRunnable over
     * mAnimationDuration without edge clamping; positive values move them right or down, and zero
     * is ignored.
     */
    public void scrollBy(int distance) {
        if (distance != 0) {
            mFlingRunnable.startUsingDistance(distance);
        }

    }
    
    /**
     * Refuses a drop only for the no-effect preset in effects mode; every other item and mode
     * accepts it.
     */
    @Override
    public boolean acceptDrop(DragSource dragTarget, 
            int x, int y, int xOffset, int yOffset,
            Object dragInfo) {
        boolean ret = true;
        // In effects, can NOT drop to "no_effect".
        if(this.mPresetXML.isNoEffectPreset(((GifViewHolder)dragInfo).id)
                && (TwoWayGalleryMode.EFFECTS == this.mode)){
            ret = false;
        }
        return ret;
    }

    /**
     * True between a touch-down and the matching touch-up.
     */
    private boolean mIsTouchDown = false ;
    
    /**
     * Captures the first child's size once, for the auto-scroll steps; with no child it throws
     * IllegalArgumentException, which is why onObjDragEnter checks the child count first.
     */
    private void initMember() {
        if(!mIsInit){
            View firstChild = getChildAt(0);
            if (firstChild == null) {
                throw new IllegalArgumentException(
                "There should be AT LEAST ONE element in the TAB.");
            }
            mOriginalWidth = firstChild.getWidth();
            mOriginalHeight = firstChild.getHeight();
            mIsInit = true;
        }
    }

    
    /**
     * Turns the slot highlight on and redraws so drawRect can run.
     */
    private void createGreenIndicator() {
        mShowIndicator = true;
        invalidate();
    }

    /**
     * When no expanded position is set yet, the expanded size on the current axis is reset to just
     * under two items before the new position is stored.
     */
    void setExpandedPosition(int pos) {
        if (mExpandedPos == -1) {
            if (horizontal) {
                mExpandedWidth = (getLayoutParamsWidth() * 2) - 1;
            } else {
                mExpandedHeight = (getLayoutParamsHeight() * 2) - 1;
            }
        }

        mExpandedPos = pos;

    }

    /**
     * Sets both indicator indexes to the position after the shrinked one, so WaveRunnable finds
     * nothing to animate until the indicator moves; any reduced position is cleared.
     */
    void setShrinkedPosition(int pos) {
        mShrinkedPos = pos;
        if (mShrinkedPos != -1) {
            setIndicatorIndex(pos + 1);
            setLastIndicatorIndex(pos + 1);
        }
        mReducedPos = -1;
    }

    int getExpandedWidth() {
        return mExpandedWidth;
    }

    int getExpandedHeight(){
        return mExpandedHeight;
    }

    int getShrinkedPosition() {
        return mShrinkedPos;
    }

    int getExpandedPosition() {
        return mExpandedPos;
    }

    int getReducedPosition() {
        return mReducedPos;
    }

    void setIndicatorIndex(int pos) {
        mIndicatorIndex = pos;
    }

    int getIndicatorIndex() {
        return mIndicatorIndex;
    }

    void setLastIndicatorIndex(int pos) {
        mLastIndicatorIndex = pos;
    }

    int getReducedWidth() {
        return mReducedWidth;
    }

    int getReducedHeight() {
        return mReducedHeight;
    }

    int getShrinkedWidth() {
        return mShrinkedWidth;
    }

    int getShrinkedHeight() {
        return mShrinkedHeight;
    }

    /**
     * Read from the dimension resource on every call, so the default item size follows the current
     * resources.
     */
    int getLayoutParamsWidth() {
        return getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_width);
    }

    int getLayoutParamsHeight() {
        return getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_height);
    }

    void startWaveRunnable() {
            mWaveRunnable.start();
    }

    /**
     * Read by findInsertedPosition and moveIndicator to hold the slot while the width animation
     * runs.
     */
    boolean isWaveRunnableRunning() {
        return mWaveRunnableRunning;
    }
    
    /**
     * After a child takes focus, the strip scrolls it fully into view, comparing only left and
     * right edges: a child whose left edge is at -30 scrolls the strip by +30.
     */
    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);

        View touchedChild = findFocus();
        if (touchedChild != null) {
            if (touchedChild.getRight() > this.getWidth()) {
                int moveIn = (this.getWidth() - touchedChild.getRight());
                scrollBy(moveIn);
            } else if (touchedChild.getLeft() < 0) {
                int moveIn = (0 - touchedChild.getLeft());
                scrollBy(moveIn);
            }
        }

    }

}
