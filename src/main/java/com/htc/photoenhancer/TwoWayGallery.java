package com.htc.photoenhancer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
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
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;

import com.htc.photoenhancer.Effect.EffectStore;
import com.htc.photoenhancer.Effect.FilterEditable;
import com.htc.photoenhancer.gif.GifPEUtils;
import com.htc.photoenhancer.widget.DragController;
import com.htc.photoenhancer.widget.DragSource;
import com.htc.photoenhancer.widget.DropObject;
import com.htc.photoenhancer.widget.EnhancerAbsSpinner;
import com.htc.photoenhancer.widget.EnhancerAdapterView;
import com.htc.photoenhancer.widget.ITwoWayGallery;
import com.htc.photoenhancer.widget.IViewHolder;

public class TwoWayGallery extends EnhancerAbsSpinner implements GestureDetector.OnGestureListener , DragSource, DropObject, EnhancerAdapterView.OnItemLongClickListener, ITwoWayGallery {

    /**
     * Gap in pixels that the fill methods leave between neighbouring children; toLastItemX and
     * toLastItemY also use it when summing item lengths.
     */
    private int mSpacing = 0;
    /**
     * Duration in milliseconds of scrolls started by startUsingDistance, and the delay before
     * arrowScroll tries again; it stays 400 unless the styled attribute supplies a positive value.
     */
    int mAnimationDuration = 400;

    /**
     * Child view at mSelectedPosition, refreshed by updateSelectedItemMetadata; it becomes null
     * when the selected item has no attached child.
     */
    private View mSelectedChild;

    /**
     * Set by the fill methods when they have no child to anchor on; FlingRunnable.run clears it
     * before each step and ends the fling after a step that set it.
     */
    boolean mShouldStopFling;

    /**
     * Number of children detached from the leading side since the current partial fling started;
     * endFling subtracts it from mFirstPosition when mNeedModify is set, undoing the advance that
     * detachOffScreenChildren made.
     */
    int mDetachCounter;

    /**
     * Adapter position under the finger at onDown, or negative when no item was hit.
     * FlingRunnable.run also overwrites it with the first or last attached position, depending on
     * the direction of the step.
     */
    int mDownTouchPosition;

    private View mDownTouchView;

    private GestureDetector mGestureDetector;

    /**
     * Gravity constant that places children across the scroll axis. calculateTop acts only on
     * exactly TOP, CENTER_VERTICAL or BOTTOM and leaves any other value at top 0, while
     * calculateLeft centres anything other than LEFT or RIGHT.
     */
    private int mGravity;

    private Paint mPaint = null;

    private float mUnselectedAlpha;

    /**
     * Running extremes of the left and right edges of children reused by makeAndAddView; layout
     * resets both to zero before it places views.
     */
    private int mLeftMost;
    private int mRightMost;

    /**
     * Vertical counterparts of mLeftMost and mRightMost, kept by makeAndAddView and reset to zero
     * by layout.
     */
    private int mTopMost;
    private int mBottomMost;

    /**
     * Leading edge at which layout places the first child. It is read from the old first child
     * before the views are detached, so a relayout keeps the current scroll offset instead of
     * jumping back to the padding.
     */
    private int mFirstItemX;
    private int mFirstItemY;

    /**
     * Built by dispatchLongPress when the long-click listener does not handle a press, and handed
     * out by getContextMenuInfo.
     */
    private EnhancerAdapterView.AdapterContextMenuInfo mContextMenuInfo;

    /**
     * If true, do not callback to item selected listener.
     */
    boolean mSuppressSelectionChanged;

    /**
     * True until the first scroll of the current touch gesture has been handled.
     */
    private boolean mIsFirstScroll;

    /**
     * If true, we have received the "invoke" (center or enter buttons) key
     * down. This is checked before we action on the "invoke" key up, and is
     * subsequently cleared.
     */
    private boolean mReceivedInvokeKeyDown;

    /**
     * Receives the numeric message codes that report drag start, drop end, rearrange, remove and
     * custom actions to the host. It must be set through setHandler before a long press or a drop,
     * because those paths call it without a null check.
     */
    private Handler mHandler;
    /**
     * Two-step handshake: layout turns a pending mIsDrop into mIsRemove, and the next draw that
     * sees mIsRemove without mIsDrop asks the host to remove its indicator.
     */
    private boolean mIsDrop;
    private boolean mIsRemove;
    /**
     * Gates the verbose logging in the last-item layout code and in FlingRunnable.
     */
    boolean DEBUG = true;
    /**
     * True between ACTION_DOWN and ACTION_UP of the current gesture, as set in onTouchEvent.
     */
    private boolean mIsTouchDown = false;
    /**
     * Orientation switch. When false, every layout, fill, scroll and hit-test path uses the
     * vertical axis, and names that mention X, left or right then carry Y, top or bottom values.
     */
    boolean horizontal = true;

    private boolean closeOverbound = false;
    private boolean bounceable = true;

    boolean mNeedModify;

    private int mOriginalWidth;
    private int mOriginalHeight;

    /**
     * Stores the orientation and derives mDividerOffset, which centres a divider inside the
     * gallery's cross dimension: a cross dimension of 100 and a divider length of 40 give an
     * offset of 30. Until this is called the offset stays 0, so dividers and the indicator start
     * at the edge.
     */
    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
        int dividerWidth = getResources().getDimensionPixelSize(R.dimen.enhancer_divider_length);
        mDividerOffset = (getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_width_height) - dividerWidth) / 2;
    }

    public void setBounceable(boolean b) {
        bounceable = b;
    }

    /**
     * Runnable that performs flings and scrolls by distance.
     */
    private FlingRunnable mFlingRunnable = new FlingRunnable(this);

    /**
     * Re-enables selection callbacks after the first scroll of a gesture.
     */
    private Runnable mDisableSuppressSelectionChangedRunnable = new Runnable() {
        // Posted by onScroll 250 ms after the first scroll of a gesture. The flag is cleared
        // before selectionChanged so that the override passes the call on and the held-back
        // selection is reported; onFling removes this callback to keep the suppression for the
        // whole fling.
        public void run() {
            mSuppressSelectionChanged = false;
            selectionChanged();
        }
    };

    /**
     * When false, onScroll and onFling hold back selection callbacks through
     * mSuppressSelectionChanged instead of reporting every item passed.
     */
    private boolean mShouldCallbackDuringFling = true;

    /**
     * Gates the click path in onSingleTapUp for a tap on an item other than the selected one.
     */
    private boolean mShouldCallbackOnUnselectedItemClick = true;

    private int mMaxScrollOverhead = 80;

    /**
     * To display the divider between items
     */
    private boolean mIsDividerEnabled = false;

    /**
     * Divider Drawable to be drawn between each items
     */
    private Drawable mDivider;
    /**
     * Inset across the scroll axis at which dividers and the indicator rectangle start; only
     * setHorizontal writes it.
     */
    private int mDividerOffset;

    private int onScrollStartPos = -1;
    /**
     * Preset list used in FRAMES and TOUCHUP modes to refuse drags of some items, and by
     * onDropCompleted for the fallback remove id; setDragComponent sets it together with mDragger
     * and mode.
     */
    private PresetXML mPresetXML;
    /**
     * Gallery mode chosen by setDragComponent. EFFECTS and FILTER map item ids to adapter
     * positions through the adapter, while other modes treat an id as a position.
     */
    private com.htc.photoenhancer.widget.TwoWayGallery.TwoWayGalleryMode mode;

    /**
     * Reads the platform Gallery styled attributes and applies each one only when the array
     * supplies a usable value: gravity when non-negative, duration when positive, spacing
     * defaulting to 0 and unselected alpha to 0.5.
     */
    public TwoWayGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Gesture callbacks come back to this class's OnGestureListener methods; long press is
        // enabled so that onLongPress can fire.
        mGestureDetector = new GestureDetector(context, this);
        mGestureDetector.setIsLongpressEnabled(true);

        int[] defaultGalleryAttrs = { 0 };
        // Styleable and attribute ids are resolved by name at run time; getIdentifier yields 0
        // when a name does not resolve.
        defaultGalleryAttrs[0] = context.getResources().getIdentifier("com.android.internal.R.styleable.Gallery", "styleable", "android");
        TypedArray a = context.obtainStyledAttributes(attrs, defaultGalleryAttrs, defStyle, 0);

        int attrGalleryGravity = context.getResources().getIdentifier("com.android.internal.R.styleable.Gallery_gravity", "styleable", "android");
        int index = a.getInt(attrGalleryGravity, -1);
        if (index >= 0) {
            setGravity(index);
        }
        int attrGalleryAnimationDuration = context.getResources().getIdentifier("com.android.internal.R.styleable.Gallery_animationDuration", "styleable", "android");
        int animationDuration = a.getInt(attrGalleryAnimationDuration, -1);
        if (animationDuration > 0) {
            setAnimationDuration(animationDuration);
        }
        int attrGallerySpacing = context.getResources().getIdentifier("com.android.internal.R.styleable.Gallery_spacing", "styleable", "android");
        int spacing = a.getDimensionPixelOffset(attrGallerySpacing, 0);
        setSpacing(spacing);
        int attrGalleryUnselectedAlpha = context.getResources().getIdentifier("com.android.internal.R.styleable.Gallery_unselectedAlpha", "styleable", "android");
        float unselectedAlpha = a.getFloat(attrGalleryUnselectedAlpha,0.5f);
        setUnselectedAlpha(unselectedAlpha);
        // The TypedArray is returned to the system only after every attribute has been read from
        // it.
        a.recycle();

        setStaticTransformationsEnabled(true);
        mColor = context.getResources().getColor(R.color.enhancer_app_selection_highlight);
        // Long presses do nothing in onLongPress until setAcceptLongClick(true) is called.
        mIsAccepLongClick = false;
    }

    public TwoWayGallery(Context context, AttributeSet attrs) {
        // Resolves the platform galleryStyle attribute by name and uses it as the default style.
        this(context, attrs, context.getResources().getIdentifier("com.android.internal.R.attr.galleryStyle", "attr", "android"));
    }

    private boolean mIsAccepLongClick;

    /**
     * Turns on or off the long-press path in onLongPress; drags that start from the long-click
     * listener do not depend on it.
     */
    public void setAcceptLongClick(boolean isAccepLongClick){
        mIsAccepLongClick = isAccepLongClick;
    }

    /**
     * Registers this gallery as its own long-click listener, so that a long click reaches
     * onItemLongClick and starts a drag.
     */
    @Override
    protected void onFinishInflate() {
        this.setOnItemLongClickListener(this);
    }

    public TwoWayGallery(Context context) {
        this(context, null);
    }

    /**
     * Whether or not to callback on any {@link OnItemSelectedListener} while
     * the items are being flinged. If false, only the final selected item will
     * cause the callback. If true, all items between the first and the final
     * will cause callbacks.
     *
     * @param shouldCallback
     *            Whether or not to callback on the listener while the items are
     *            being flinged.
     */
    public void setCallbackDuringFling(boolean shouldCallback) {
        mShouldCallbackDuringFling = shouldCallback;
    }

    /**
     * Whether or not to callback when an item that is not selected is clicked.
     *
     * @param shouldCallback
     *            Whether or not to callback on the listener when a item that is
     *            not selected is clicked.
     */
    public void setCallbackOnUnselectedItemClick(boolean shouldCallback) {
        mShouldCallbackOnUnselectedItemClick = shouldCallback;
    }

    /**
     * Sets the animation duration, which is also used as the delay before
     * an arrow scroll is repeated.
     *
     * @param animationDurationMillis
     *            The duration, in milliseconds.
     *
     * @attr ref android.R.styleable#Gallery_animationDuration
     */
    public void setAnimationDuration(int animationDurationMillis) {
        mAnimationDuration = animationDurationMillis;
    }

    /**
     * Sets the spacing between items in a Gallery
     *
     * @param spacing
     *            The spacing in pixels between items in the Gallery
     *
     * @attr ref android.R.styleable#Gallery_spacing
     */
    public void setSpacing(int spacing) {
        mSpacing = spacing;
    }

    /**
     * Sets the alpha of items that are not selected in the Gallery.
     *
     * @param unselectedAlpha
     *            the alpha for the items that are not selected.
     *
     * @attr ref android.R.styleable#Gallery_unselectedAlpha
     */
    public void setUnselectedAlpha(float unselectedAlpha) {
        mUnselectedAlpha = unselectedAlpha;
    }

    /**
     * The scroll indicator treats each item as one unit: extent 1, offset equal to the selected
     * position, range equal to the item count. With 10 items and item 3 selected, the thumb sits
     * at 3 of 10.
     */
    @Override
    protected int computeHorizontalScrollExtent() {
        // Only 1 item is considered to be selected
        return 1;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
        // Only com.htc.photoenhancer.widget.TwoWayGallery.LayoutParams params are accepted; any others are converted through generateLayoutParams.
        return lp instanceof com.htc.photoenhancer.widget.TwoWayGallery.LayoutParams;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        // Current scroll position is the same as the selected position
        return mSelectedPosition;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Scroll range is the same as the item count
        return mItemCount;
    }

    /**
     * Parameters of any other type are wrapped in this gallery's LayoutParams, as
     * checkLayoutParams requires.
     */
    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return new com.htc.photoenhancer.widget.TwoWayGallery.LayoutParams(lp);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new com.htc.photoenhancer.widget.TwoWayGallery.LayoutParams(getContext(), attrs);
    }

    /**
     * Normal item size: the resource item length along the scroll axis and wrap_content across it.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return horizontal ? new com.htc.photoenhancer.widget.TwoWayGallery.LayoutParams(getLayoutParamsWidth(), ViewGroup.LayoutParams.WRAP_CONTENT) : new com.htc.photoenhancer.widget.TwoWayGallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getLayoutParamsHeight());
    }

    /**
     * Size for the reduced position, which WaveRunnable narrows from twice the item length minus
     * one back to one item length while a wave runs.
     */
    protected ViewGroup.LayoutParams generateReducedLayoutParams() {
        return horizontal ? new com.htc.photoenhancer.widget.TwoWayGallery.LayoutParams(getReducedWidth(), ViewGroup.LayoutParams.WRAP_CONTENT) : new com.htc.photoenhancer.widget.TwoWayGallery.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getReducedHeight() );
    }

    /**
     * Size for the shrinked position, one pixel along the scroll axis by default, so the slot the
     * dragged item occupied almost disappears.
     */
    protected ViewGroup.LayoutParams generateShrinkedLayoutParams() {
        return horizontal ? new com.htc.photoenhancer.widget.TwoWayGallery.LayoutParams(getShrinkedWidth(), ViewGroup.LayoutParams.WRAP_CONTENT) : new com.htc.photoenhancer.widget.TwoWayGallery.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, getShrinkedHeight() );
    }

    /**
     * Size for the expanded position, twice the item length minus one; together with the one-pixel
     * shrinked slot the row keeps its total length (1 + 199 = 200 for an item length of 100).
     */
    protected ViewGroup.LayoutParams generateExpandedLayoutParams() {
        return horizontal ? new com.htc.photoenhancer.widget.TwoWayGallery.LayoutParams(getExpandedWidth(), ViewGroup.LayoutParams.WRAP_CONTENT) : new com.htc.photoenhancer.widget.TwoWayGallery.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, getExpandedHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // After the superclass pass, every child is rebuilt from mFirstPosition with layout(0,
        // false), which keeps the current scroll offset.
        super.onLayout(changed, l, t, r, b);

        /*
         * Remember that we are in layout to prevent more layout request from
         * being generated.
         */
        mInLayout = true;
        layout(0, false);
        mInLayout = false;
    }

    @Override
    protected int getChildHeight(View child) {
        // Measured size is used because children are measured in setUpChild before they are laid
        // out.
        return child.getMeasuredHeight();
    }

    @Override
    protected int getChildWidth(View child) {
        return child.getMeasuredWidth();
    }

    /**
     * Tracks a motion scroll.
     *
     * @param deltaX
     *            Change in X (or Y when vertical) from the previous event.
     */
    void trackMotionScroll(int deltaX) {
        // Moves every child by the clamped delta and then fills the side that opened up. A
        // negative delta moves content toward the left or top and therefore opens space at the
        // right or bottom. Without children there is nothing to move or anchor a fill on, so the
        // call returns at once.
        if (getChildCount() == 0) {
            return;
        }
        boolean toLeft = deltaX < 0;

        // Clamps the delta so that the first or last item cannot move past the gallery edge;
        // during a partial fling the delta is passed through unchanged.
        int deltaLimit = getLimitedMotionScrollAmount(toLeft, deltaX);

        if (horizontal) {
            offsetChildrenLeftAndRight(deltaLimit);
            // While a drag is in progress no child is detached, so views pushed out of bounds,
            // including the hidden dragged item, stay attached and keep their positions.
            if(mDragger == null || !((EnhancerHost)mDragger).isDragging()) {
               detachOffScreenChildren(toLeft);
            }
            if (toLeft) {
                // If moved left, there will be empty space on the right
                fillToGalleryRight();
            } else {
                // Similarly, empty space on the left
                fillToGalleryLeft();
            }
        } else {
            offsetChildrenTopAndBottom2(deltaLimit);
            if(mDragger == null || !((EnhancerHost)mDragger).isDragging()) {
                detachOffScreenChildren(toLeft);
            }
            if (toLeft) {
                // If moved up, there will be empty space at the bottom
                fillToGalleryBottom();
            } else {
                // Similarly, empty space at the top
                fillToGalleryTop();
            }
        }
        // Clear unused views
        mRecycler.clear();
        // The fill above has taken what it reused from the recycler; views left there are dropped,
        // and a redraw is requested.
        invalidate();
    }

    /**
     * Tracks a motion scroll of the children between the given positions.
     *
     * @param firstPos
     *            The first position to move.
     * @param lastPos
     *            The position after the last one to move.
     * @param deltaX
     *            Amount to move.
     * @param needRefill
     *            Whether to fill the empty space afterwards.
     */
    void trackMotionScroll(int firstPos, int lastPos, int deltaX,
            boolean needRefill) {
        // Moves only the children at adapter positions firstPos up to, but not including, lastPos;
        // the partial fling uses this to slide part of the row around a dragged item. The refill
        // is optional because a partial slide may be meant to leave the gap open.
        if (getChildCount() == 0) {
            return;
        }
        boolean toLeft = deltaX < 0;

        int deltaLimit = getLimitedMotionScrollAmount(toLeft, deltaX);
        // getLimitedMotionScrollAmount never clamps during a partial fling, so this branch runs
        // only for calls made outside one; it stops the scroll and reports any selection held
        // back.
        if (deltaLimit != deltaX) {
            // The above call returned a limited amount, so stop any scrolls/flings
            mFlingRunnable.endFling(false);
            onFinishedMovement();
        }

        if (horizontal) {
            offsetChildrenLeftAndRight(firstPos, lastPos, deltaLimit);
        } else {
            offsetChildrenTopAndBottom(firstPos, lastPos, deltaLimit);
        }
        // Unlike the single-argument overload, this detaches off-screen children even while a drag
        // is in progress.
        detachOffScreenChildren(toLeft);

        if (needRefill) {
            if (toLeft) {
                // If moved left, there will be empty space on the right
                if (horizontal) {
                    fillToGalleryRight();
                } else {
                    fillToGalleryBottom();
                }
            } else {
                // Similarly, empty space on the left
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

    private void offsetChildrenLeftAndRight(int firstPos, int lastPos, int deltaLimit) {
        // Converts adapter positions into child indexes and walks them backwards. With
        // mFirstPosition 3, firstPos 4 and lastPos 7, child indexes 3, 2 and 1 are moved.
        int startIdx = firstPos - mFirstPosition;
        for (int i = lastPos - mFirstPosition - 1; i >= startIdx; i--) {
            // Since this is also called to shift the dragging item,
            // child view may be null in some case.
            View child = getChildAt(i);
            if (child != null) {
                child.offsetLeftAndRight(deltaLimit);
            }
        }
    }

    private void offsetChildrenTopAndBottom(int firstPos, int lastPos, int deltaLimit) {
        int startIdx = firstPos - mFirstPosition;
        for (int i = lastPos - mFirstPosition - 1; i >= startIdx; i--) {
            // Since this is also called to shift the dragging item,
            // child view may be null in some case.
            View child = getChildAt(i);
            if(child != null){
               child.offsetTopAndBottom(deltaLimit);
            }
        }
    }

    /**
     * Limits the scroll amount so that the first or last item does not move
     * past the gallery edge.
     *
     * @param motionToLeft
     *            Whether the motion is towards the left (or top).
     * @param deltaX
     *            The requested scroll amount.
     * @return the allowed scroll amount.
     */
    private int getLimitedMotionScrollAmount(boolean motionToLeft, int deltaX) {
        // Negative deltas move content toward the start, so the last item is the one that must not
        // pass the far edge; positive deltas guard the first item against the near edge.
        if (mFlingRunnable.isPartialFling()) {
            return deltaX;
        }

        int extremeItemPosition = motionToLeft ? mItemCount - 1 : 0;
        int extremeChildIndex = extremeItemPosition - mFirstPosition;
        View extremeChild = getChildAt(extremeChildIndex);
        // When the guarding item has no attached child, the move is capped by the number of items
        // beyond the attached ones times one item length. With 20 items, mFirstPosition 5 and 6
        // children, the last attached position is 10, nine items lie beyond it, and a leftward
        // delta cannot go below -9 item widths; rightward it is capped at mFirstPosition item
        // widths.
        if (extremeChild == null) {
            int itemWidth;
            if (horizontal) {
                itemWidth = getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_width);
            } else {
                itemWidth = getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_height);
            }
            int x = 0;
            if (motionToLeft) {
                x = extremeItemPosition - (mFirstPosition + getChildCount() - 1);
                deltaX = Math.max(-x * itemWidth, deltaX);
            } else {
                x = mFirstPosition;
                deltaX = Math.min(x * itemWidth, deltaX);
            }
        } else {
            int extremeEdge = 0;
            int galleryEdge = 0;
            if (horizontal) {
                if (motionToLeft) {
                    extremeEdge = extremeChild.getLeft() - getPaddingLeft();
                    extremeEdge += extremeChild.getWidth();
                    galleryEdge = getWidth();
                }
                else {
                    extremeEdge = extremeChild.getLeft() - getPaddingLeft();
                    galleryEdge = 0;
                }
            }
            else {
                if (motionToLeft) {
                    extremeEdge = extremeChild.getTop() - getPaddingTop();
                    extremeEdge += extremeChild.getHeight();
                    galleryEdge = getHeight();
                }
                else {
                    extremeEdge = extremeChild.getTop() - getPaddingTop();
                    galleryEdge = 0;
                }
            }
            // No movement is allowed once the guarding edge is already at or inside the gallery
            // edge.
            if (motionToLeft) {
                if (extremeEdge <= galleryEdge) {
                    deltaX = 0;
                    return deltaX;
                }
            } else {
                Log.v("TwoWayGallery", "motionToLeftTop = false");
                if (extremeEdge >= galleryEdge) {
                    deltaX = 0;
                    return deltaX;
                }
            }
            // Otherwise the delta is cut to the remaining overhang. With no padding, a width of
            // 480 and the last child's right edge at 560, the overhead is -80, so a requested -120
            // becomes -80.
            int overhead = galleryEdge - extremeEdge;

            deltaX = motionToLeft ? Math.max(overhead, deltaX) : Math.min(overhead, deltaX);
        }

        return deltaX;
    }

    /**
     * Offset the horizontal location of all children of this view by the
     * specified number of pixels.
     *
     * @param offset
     *            the number of pixels to offset
     */
    private void offsetChildrenLeftAndRight(int offset) {
        // Shifts all attached children, iterating from the last index down to 0.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).offsetLeftAndRight(offset);
        }
    }

    /**
     * Vertical counterpart of offsetChildrenLeftAndRight, shifting every attached child by the
     * same offset.
     */
    private void offsetChildrenTopAndBottom2(int offset) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).offsetTopAndBottom(offset);
        }
    }

    @Override
    protected void selectionChanged() {
        // While a scroll or fling is suppressing callbacks, selection changes are dropped here;
        // onFinishedMovement or the delayed runnable reports the selection later.
        if (!mSuppressSelectionChanged) {
            super.selectionChanged();
        }
    }

    /**
     * Called when a scroll has been stopped at the gallery edge.
     */
    private void onFinishedMovement() {
        // Clears the suppression and reports the selection once, so a movement that held back
        // callbacks still ends with a single notification.
        if (mSuppressSelectionChanged) {
            mSuppressSelectionChanged = false;

            // We haven't been callbacking during the fling, so do it now
            super.selectionChanged();
        }
        invalidate();
    }

    private void scrollIntoSlots() {
        if (getChildCount() == 0 || mSelectedChild == null)
            return;
    }

    /**
     * Detaches children that are off the screen (i.e.: Gallery bounds).
     *
     * @param toLeft
     *            Whether to detach children to the left of the Gallery, or to
     *            the right.
     */
    private void detachOffScreenChildren(boolean toLeft) {
        // Scans inward from the edge the content is leaving and stops at the first child that is
        // still inside the padded bounds. Every child passed on the way is stored in the recycler
        // under its adapter position and then detached in one block.
        int numChildren = getChildCount();
        int firstPosition = mFirstPosition;
        int start = 0;
        int count = 0;

        if (horizontal) {
            if (toLeft) {
                final int galleryLeft = getPaddingLeft();
                for (int i = 0; i < numChildren; i++) {
                    final View child = getChildAt(i);
                    if (child.getRight() > galleryLeft) {
                        break;
                    }
                    count++;
                    mRecycler.put(firstPosition + i, child);
                }
            } else {
                // Scanning from the last child backwards leaves start at the lowest detached
                // index, so the detached block is start to start plus count.
                final int galleryRight = getWidth() - getPaddingRight();
                for (int i = numChildren - 1; i >= 0; i--) {
                    final View child = getChildAt(i);
                    if (child.getLeft() < galleryRight) {
                        break;
                    }
                    start = i;
                    count++;
                    mRecycler.put(firstPosition + i, child);
                }
            }
        } else {
            if (toLeft) {
                final int galleryTop = getPaddingTop();
                for (int i = 0; i < numChildren; i++) {
                    final View child = getChildAt(i);
                    if (child.getBottom() > galleryTop) {
                        break;
                    }
                    count++;
                    mRecycler.put(firstPosition + i, child);
                }
            } else {
                final int galleryBottom = getHeight() - getPaddingBottom();
                for (int i = numChildren - 1; i >= 0; i--) {
                    final View child = getChildAt(i);
                    if (child.getTop() < galleryBottom) {
                        break;
                    }
                    start = i;
                    count++;
                    mRecycler.put(firstPosition + i, child);
                }
            }
        }

        detachViewsFromParent(start, count);
        // Only detaching at the leading side changes the first position: with mFirstPosition 4 and
        // three children detached on the left, it becomes 7. The same count goes into
        // mDetachCounter so that a partial fling can undo it.
        if (toLeft) {
            mDetachCounter += count;
            mFirstPosition += count;
        }
    }

    public void setDividerEnabled(boolean isDivider) {
        // When enabled, draw paints dividers and the drag indicator slot on top of the children.
        mIsDividerEnabled = isDivider;
    }

    @Override
    public void draw(Canvas canvas) {
        // An exception thrown while drawing the children is logged with the view's resource name
        // and is not rethrown, so the divider and indicator steps below still run.
        try {
            super.draw(canvas);
        } catch (Exception e) {
            Log.e("TwoWayGallery", "TwoWayGallery draw error, ID name: " + getResources().getResourceName(getId()), e);
        }

        /*
         * Sometimes the last remove animation is done after the dropping
         * animation of the new item, so we need to remove the indicator
         * for removing in this situation.
         */
        if (!mIsDrop && mIsRemove) {
            ((EnhancerHost)mDragger).removeIndicator();
            mIsRemove = false;
        }

        // Dividers are drawn after super.draw, so they appear on top of the item views.
        if (mIsDividerEnabled) {
            drawDivider(canvas);
        }
    }

    private int getMaxAverageCount(){
        // Number of whole items that fit along the scroll axis: a width of 720 with an item length
        // of 100 gives 7. A zero item length yields 0 and avoids dividing by zero.
        int count = 0;
        if (horizontal) {
            int itemLength = getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_width);
            count = (itemLength == 0)? 0 : getWidth() / itemLength;
        } else {
            int itemLength = getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_height);
            count = (itemLength == 0)? 0 : getHeight() / itemLength;
        }
        return count;
    }


    private void drawDivider(Canvas canvas) {
        // Picks the divider pass that matches the orientation.
        if (horizontal) {
            drawDividerH(canvas);
        } else {
            drawDividerV(canvas);
        }
    }

    /**
     * Draws the dividers between items of a horizontal gallery.
     * @param canvas
     */
    private void drawDividerH(Canvas canvas) {
        // Two strategies: when there are more items than fit, dividers follow a grid aligned to a
        // visible item of normal size; otherwise they are drawn at fixed steps from the start. The
        // grid skips the reduced, shrinked and expanded positions because their lengths differ
        // during a drag.
        int width = getWidth();
        if (width > 0) {
            int i = 0;
            int actualChildrenCount = getChildCount();
            int xPos = -1;
            int reduced = getReducedPosition();
            int shrinked = getShrinkedPosition();
            int expanded = getExpandedPosition();

            int practiseChildrenCount = getAdapter()!=null ? getAdapter().getCount(): actualChildrenCount;
            if(practiseChildrenCount > getMaxAverageCount()) {
                int first = getFirstVisiblePosition();
                int last = getLastVisiblePosition();
                View view = null;
                for(int p = first; p <= last; p++ ) {
                    if(p != shrinked && p != expanded && p != reduced) {
                        view = getChildAt(p - first);
                        if(view != null) {
                            break;
                        }
                    }
                }
                if (view != null) {
                    // The grid origin is moved back by whole item lengths until it lies before the
                    // start: with a left edge of 230 and an item length of 100 it becomes -70, and
                    // lines are then tried at -70, 30, 130 and so on up to the width.
                    int left = view.getLeft();
                    // Step back to the first divider position before the visible area.
                    while(left >= 0) {
                        left -= getLayoutParamsWidth();
                    }
                    // Each grid line inside the view gets a divider, and isDrawRect decides
                    // whether the drag indicator slot starts at that line.
                    while( left < getWidth()) {
                        if(left != 0 && left != getWidth() && mDivider != null) { // exclude begin and end.
                            canvas.translate(left, mDividerOffset);
                            mDivider.draw(canvas);
                            canvas.translate(-left, -mDividerOffset);
                        }
                        if(isDrawRect(left)) {
                            drawRect(canvas, left);
                        }
                        left += getLayoutParamsWidth();
                    }
                }
            } else{
                xPos = -1;
                // Runs once more than the item count. The first pass only checks the indicator at
                // -1; later passes draw a divider at 99, 199 and so on for an item length of 100,
                // except within 6 pixels of the far edge.
                for (i = 0; i <= practiseChildrenCount; i++) {
                    if (xPos != -1) {
                        /*
                         * if width of last item is too small, ignore it.
                         */
                        if (width - xPos > 6 && mDivider != null) {
                            canvas.translate(xPos, mDividerOffset);
                            mDivider.draw(canvas);
                            canvas.translate(-xPos, -mDividerOffset);
                        }
                    }
                    if (isDrawRect(xPos)) {
                        drawRect(canvas, xPos);
                    }
                    xPos = xPos + getLayoutParamsWidth();
                }
            }
        }
    }

    /**
     * Draws the dividers between items of a vertical gallery.
     * @param canvas
     */
    private void drawDividerV(Canvas canvas) {
        // Vertical counterpart of drawDividerH, with top edges and heights in place of left edges
        // and widths.
        int height = getHeight();
        if (height > 0) {
            int i = 0;
            int actualChildrenCount = getChildCount();
            int yPos = -1;
            int reduced = getReducedPosition();
            int shrinked = getShrinkedPosition();
            int expanded = getExpandedPosition();
            int practiseChildrenCount = getAdapter()!=null ? getAdapter().getCount(): actualChildrenCount;

            if(practiseChildrenCount > getMaxAverageCount()) {
                int first = getFirstVisiblePosition();
                int last = getLastVisiblePosition();
                View view = null;
                for (int p = first; p <= last; p++) {
                    if (p != shrinked && p != expanded && p != reduced) {
                        view = getChildAt(p - first);
                        if(view != null) {
                            break;
                        }
                    }
                }
                if (view != null) {
                    int top = view.getTop();
                    while (top >= 0) {
                        top -= getLayoutParamsHeight();
                    }

                    while (top < getHeight()) {
                        if (top != 0 && top != getHeight() && mDivider != null) { // exclude begin and end.
                            canvas.translate(mDividerOffset, top);
                            mDivider.draw(canvas);
                            canvas.translate(-mDividerOffset, -top);
                        }
                        if (isDrawRect(top)) {
                            drawRect(canvas, top);
                        }
                        top += getLayoutParamsHeight();
                    }
                }
            } else {
                yPos = -1;
                for (i = 0; i <= practiseChildrenCount; i++) {
                    if (yPos != -1) {
                        /*
                         * if height of last item is too small, ignore it.
                         */
                        if (height - yPos > 6 && mDivider != null) {
                            canvas.translate(mDividerOffset, yPos);
                            mDivider.draw(canvas);
                            canvas.translate(-mDividerOffset, -yPos);
                        }
                    }

                    if (isDrawRect(yPos)) {
                        drawRect(canvas, yPos);
                    }
                    yPos = yPos + getLayoutParamsHeight();
                }
            }
        }
    }

    /**
     * Leading edge of the slot the indicator follows. onItemLongClick sets it from the dragged
     * view, findInsertedPositionH or findInsertedPositionV moves it to the hovered item, and
     * isDrawRect snaps it onto the divider grid.
     */
    private int mRectLeft;
    private int mRectRight;
    private int mRectTop;
    private int mRectBottom;

    /**
     * True when pos lies at or after the tracked edge and within half an item of it. A pos just
     * before the edge, also within half an item, becomes the new edge: with an item length of 100
     * and the edge at 130, pos 90 is 40 away, so the edge moves to 90.
     */
    private boolean isDrawRect(int pos){
        if (horizontal) {
            if (pos >= mRectLeft && pos - mRectLeft < getLayoutParamsWidth()/2) {
                return true;
            } else if (pos < mRectLeft && mRectLeft - pos < getLayoutParamsWidth()/2) {
                mRectLeft = pos;
                return true;
            }
        }else {
            if (pos >= mRectTop && pos - mRectTop < getLayoutParamsHeight()/2) {
                return true;
            } else if (pos < mRectTop && mRectTop - pos < getLayoutParamsHeight()/2) {
                mRectTop = pos;
                return true;
            }
        }
        return false;
    }

    /**
     * Set when a drag enters and cleared by removeIndicator when it leaves; drawRect updates the
     * indicator bounds only while it is true.
     */
    private boolean mShowIndicator;
    private int mColor;

    /**
     * Fills mRect with one item-length slot starting at pos, running from mDividerOffset to the
     * far side across the axis, and requests another redraw.
     */
    private void drawRect(Canvas canvas, int pos){
        if (mShowIndicator) {
            if (mRect == null) {
                mRect = new Rect();
            }

            if (horizontal) {
                mRect.left = pos;
                mRect.top = mDividerOffset;
                mRect.right = pos + getLayoutParamsWidth();
                mRect.bottom = getHeight();
            } else {
                mRect.left = mDividerOffset;
                mRect.top = pos;
                mRect.right = getWidth();
                mRect.bottom = pos + getLayoutParamsHeight();
            }
            invalidate();

        }
    }

    @Override
    protected void layout(int delta, boolean animate) {
        if (horizontal) {
        // The old first child is read before any view is detached, so the rebuilt row starts where
        // the old one was scrolled to.
        int childrenLeft = mSpinnerPadding.left;

        /*
         * Remember the old first child left, it may become negative if the
         * dragging item is moved on it.
         */
        View firstChild = getChildAt(0);
        mFirstItemX = childrenLeft;
        int oldLeft = 0;
        if(firstChild != null) {
            IViewHolder holder = (IViewHolder) firstChild.getTag();
            mFirstItemX = firstChild.getLeft();
            oldLeft = firstChild.getWidth();
            // An invisible first child, such as the hidden dragged item, is counted as if the row
            // started at its trailing edge.
            if (firstChild.getVisibility() != VISIBLE) {
                mFirstItemX += oldLeft;
            }
        }
        // The first item is never placed after the padding: a leading edge of 40 with padding 0
        // and an item length of 100 is pulled back to -60.
        if(mFirstItemX > childrenLeft){
            mFirstItemX -= oldLeft;
        }

        if (mDataChanged) {
            handleDataChanged();
        }

        // Handle an empty gallery by removing all views.
        if (mItemCount == 0) {
            resetList();
            return;
        }

        // Update to the new selected position.
        if (mNextSelectedPosition >= 0) {
            // A pending selection from setNextSelectedPositionInt is applied before the children
            // are rebuilt, so the rebuilt children are marked against it.
            setSelectedPositionInt(mNextSelectedPosition);
        }

        // All views go in recycler while we are in layout
        recycleAllViews();

        // Clear out old views
        detachAllViewsFromParent();
        /*
         * These will be used to give initial positions to views entering the
         * gallery as we scroll
         */
        mRightMost = 0;
        mLeftMost = 0;

        View v;
        // An animated layout rebuilds around the selected item through toLastItemX; otherwise the
        // first cell is built at x 0 and then shifted to the remembered edge.
        if(animate) {
            toLastItemX();
        }
        else {
            // A negative first position left by earlier bookkeeping is clamped so the adapter is
            // not asked for a negative position.
            if (mFirstPosition < 0)
                mFirstPosition = 0;
            // Make the first cell
            v = makeAndAddView(mFirstPosition,
                    mFirstPosition - mSelectedPosition, 0, true);
            v.offsetLeftAndRight(mFirstItemX);
        }

        // Layout the rest
        fillToGalleryRight();
        fillToGalleryLeft();

        } else {
            // Vertical branch: the same rebuild steps as above, with top edges in place of left
            // edges.
            int childrenTop = mSpinnerPadding.top;
            View firstChild = getChildAt(0);
            mFirstItemY = childrenTop;
            int oldTop = 0;
            if(firstChild != null) {
                IViewHolder holder = (IViewHolder) firstChild.getTag();
                mFirstItemY = firstChild.getTop();
                oldTop = firstChild.getHeight();
                if (firstChild.getVisibility() != VISIBLE) {
                    mFirstItemY += oldTop;
                }
            }
            if(mFirstItemY > childrenTop){
                mFirstItemY -= oldTop;
            }

            if (mDataChanged) {
                handleDataChanged();
            }

            // Handle an empty gallery by removing all views.
            if (mItemCount == 0) {
                resetList();
                return;
            }

            // Update to the new selected position.
            if (mNextSelectedPosition >= 0) {
                setSelectedPositionInt(mNextSelectedPosition);
            }

            // All views go in recycler while we are in layout
            recycleAllViews();

            // Clear out old views
            detachAllViewsFromParent();

            /*
             * These will be used to give initial positions to views entering the
             * gallery as we scroll
             */
            mBottomMost = 0;
            mTopMost = 0;

            View v;
            if(animate) {
                toLastItemY();
            }
            else {
                if (mFirstPosition < 0)
                    mFirstPosition = 0;
                // Make the first cell
                v = makeAndAddView(mFirstPosition,
                        mFirstPosition - mSelectedPosition, 0, true);
                v.offsetTopAndBottom(mFirstItemY);
            }

            // Layout the rest
            fillToGalleryBottom();
            fillToGalleryTop();
        }
        // Flush any cached views that did not get reused above
        mRecycler.clear();

        /*
         * Adjust left and right after remove the dragging item.
         */
        if(mDragger == null || !((EnhancerHost)mDragger).isDragging()) {
            // Realigning and revealing the end items are skipped while a drag is in progress,
            // since the drag animations then own the children's positions.
            realign();
            // showExtremeItem runs only after setItemClickFlag(true) and clears the flag itself,
            // so it acts once per flagged layout.
            if(mIsItemClick) {
                showExtremeItem();
            }
        }

        invalidate();
        checkSelectionChanged();

        // The data-change and sync requests are consumed by this rebuild, and the next selected
        // position is brought in line with the one just used.
        mDataChanged = false;
        mNeedSync = false;
        setNextSelectedPositionInt(mSelectedPosition);

        updateSelectedItemMetadata();

        Log.d("TwoWayGallery", "mIsDrop = " + mIsDrop + ", mIsRemove = " + mIsRemove);

        // Second half of the drop handshake: a drop seen by this layout becomes a pending removal
        // of the host's indicator on the next draw.
        if (mIsDrop && !mIsRemove) {
            mIsDrop = false;
            mIsRemove = true;
        }
    }

    /**
     * Set by setItemClickFlag; layout then calls showExtremeItem, which resets it.
     */
    private boolean mIsItemClick = false;

    public void setItemClickFlag(boolean itemClicked) {
        mIsItemClick = itemClicked;
    }

    /**
     * Adjust the position for making the first/last item can be seen.
     */
    private void showExtremeItem() {
        // Scrolls the selected child fully into view with one pixel of margin: a child whose left
        // edge is at -30 while getLeft() is 0 scrolls by 31.
        mIsItemClick = false;
        if (horizontal) {
            if (mSelectedChild != null) {
                if (mSelectedChild.getLeft() < getLeft()) {
                    scrollBy(getLeft() - mSelectedChild.getLeft() + 1);
                } else if (mSelectedChild.getRight() > getRight()) {
                    scrollBy(getRight() - mSelectedChild.getRight() - 1);
                }
            }
        } else {
            if (mSelectedChild != null) {
                if (mSelectedChild.getTop() < getTop()) {
                    scrollBy(getTop() - mSelectedChild.getTop() + 1);
                } else if (mSelectedChild.getBottom() > getBottom()) {
                    scrollBy(getBottom() - mSelectedChild.getBottom() - 1);
                }
            }
        }
    }

    private void toLastItemX() {
        // Rebuilds the row starting at the selected position. An attached selected child keeps its
        // place, unless it stuck out past an end, in which case it is pinned to that end.
        int childrenWidth = getRight() - getLeft() - mSpinnerPadding.left - mSpinnerPadding.right;
        // A negative selected position is treated as the first item.
        mFirstPosition = mSelectedPosition < 0 ? 0 : mSelectedPosition;
        int offset = 0;
        if (mSelectedChild != null) {
            if (DEBUG) Log.d("TwoWayGallery", "layout: selected t=" + mSelectedChild.getTop() + ", l=" + mSelectedChild.getLeft());
            if (mSelectedChild.getRight() > getRight()) {
                offset = getRight() - mSpinnerPadding.right - getPaddingRight() - mSelectedChild.getWidth();
                if (DEBUG) Log.d("TwoWayGallery", "layout: offset in mRight=" + offset);
            } else if (mSelectedChild.getLeft() < getLeft()) {
                offset = getLeft() + mSpinnerPadding.left + getPaddingLeft();
                if (DEBUG) Log.d("TwoWayGallery", "layout: offset in mLeft=" + offset);
            } else {
                offset = mSelectedChild.getLeft();
                if (DEBUG) Log.d("TwoWayGallery", "layout: offset by left");
            }
        }
        View leftDragViewOfScreen = makeAndAddView(mFirstPosition, 0, offset, true);
        // Without a selected child, the first cell's offset is rebuilt from item counts. With 10
        // items 100 wide, no spacing, 480 of room and position 2, the three items up to and
        // including it take 300 < 480, so the cell moves to 200 plus the left padding; the eight
        // items from it onward take 800, which is not less than 480, so there is no second shift.
        if (mSelectedChild == null && mFirstPosition != 0) {
            int itemWidth = leftDragViewOfScreen.getWidth();
            int itemsWidth = (mItemCount) * itemWidth + mSpacing * (mItemCount - 1);
            if (DEBUG) Log.d("TwoWayGallery", "layout: itemsWidth=" + itemsWidth + ", childrenWidth=" + childrenWidth);
            if (itemsWidth > childrenWidth) {
                int newItemsLeftEdge = mFirstPosition + 1;
                int leftViewItemsWidth = newItemsLeftEdge * itemWidth + mFirstPosition * mSpacing;
                if (DEBUG) Log.d("TwoWayGallery", "layout: leftViewItemsWidth=" + leftViewItemsWidth + ", childrenWidth=" + childrenWidth);
                if (leftViewItemsWidth < childrenWidth) {
                    offset = mFirstPosition * (mSpacing + itemWidth) + mSpinnerPadding.left;
                    if (DEBUG) Log.d("TwoWayGallery", "layout: left offset=" + offset);
                    leftDragViewOfScreen.offsetLeftAndRight(offset);
                }

                int newItemsRightEdge = mItemCount - newItemsLeftEdge;
                int rightViewItemsWidth = (newItemsRightEdge + 1) * itemWidth + newItemsRightEdge * mSpacing;
                if (DEBUG) Log.d("TwoWayGallery", "layout: rightViewItemsWidth=" + rightViewItemsWidth + ", childrenWidth=" + childrenWidth);
                if (rightViewItemsWidth < childrenWidth) {
                    offset = getRight() - rightViewItemsWidth - mSpinnerPadding.right;
                    if (DEBUG) Log.d("TwoWayGallery", "layout: right offset=" + offset);
                    leftDragViewOfScreen.offsetLeftAndRight(offset);
                }
            } else {
                // When every item fits, the cell goes where it would sit in an unscrolled row:
                // (item length + spacing) times its position, after the left padding.
                int newItemsLeftEdge = mSpinnerPadding.left;
                if (DEBUG) Log.d("TwoWayGallery", "layout: smaller newItemsLeftEdge=" + newItemsLeftEdge);
                offset = (itemWidth + mSpacing) * (mFirstPosition) + newItemsLeftEdge;
                if (DEBUG) Log.d("TwoWayGallery", "layout: smaller offset=" + offset);
                leftDragViewOfScreen.offsetLeftAndRight(offset);
            }
        }
    }

    private void toLastItemY() {
        // Vertical counterpart of toLastItemX, working with tops, bottoms and heights.
        int childrenHeight = getBottom() - getTop() - mSpinnerPadding.top - mSpinnerPadding.bottom;
        mFirstPosition = mSelectedPosition;
        int offset = 0;
        if (mSelectedChild != null) {
            if (DEBUG) Log.d("TwoWayGallery", "layout: selected t=" + mSelectedChild.getTop() + ", l=" + mSelectedChild.getLeft());
            if (mSelectedChild.getBottom() > getBottom()) {
                offset = getBottom() - mSpinnerPadding.bottom - getPaddingBottom() - mSelectedChild.getHeight();
                if (DEBUG) Log.d("TwoWayGallery", "layout: offset in mBottom=" + offset);
            } else if (mSelectedChild.getTop() < getTop()) {
                offset = getTop() + mSpinnerPadding.top + getPaddingTop();
                if (DEBUG) Log.d("TwoWayGallery", "layout: offset in mTop=" + offset);
            } else {
                offset = mSelectedChild.getTop();
                if (DEBUG) Log.d("TwoWayGallery", "layout: offset by top");
            }
        }
        View topDragViewOfScreen = makeAndAddView(mFirstPosition, 0, offset, true);
        if (mSelectedChild == null && mFirstPosition != 0) {
            int itemHeight = topDragViewOfScreen.getHeight();
            int itemsHeight = (mItemCount) * itemHeight + mSpacing * (mItemCount - 1);
            if (DEBUG) Log.d("TwoWayGallery", "layout: itemsHeight=" + itemsHeight + ", childrenHeighth=" + childrenHeight);
            if (itemsHeight > childrenHeight) {
                int newItemsTopEdge = mFirstPosition + 1;
                int topViewItemsHeight = newItemsTopEdge * itemHeight + mFirstPosition * mSpacing;
                if (DEBUG) Log.d("TwoWayGallery", "layout: topViewItemsHeight=" + topViewItemsHeight + ", childrenHeight=" + childrenHeight);
                if (topViewItemsHeight < childrenHeight) {
                    offset = mFirstPosition * (mSpacing + itemHeight) + mSpinnerPadding.top;
                    if (DEBUG) Log.d("TwoWayGallery", "layout: top offset=" + offset);
                    topDragViewOfScreen.offsetTopAndBottom(offset);
                }

                int newItemsBottomEdge = mItemCount - newItemsTopEdge;
                int bottomViewItemsHeight = (newItemsBottomEdge + 1) * itemHeight + newItemsBottomEdge * mSpacing;
                if (DEBUG) Log.d("TwoWayGallery", "layout: bottomViewItemsHeight=" + bottomViewItemsHeight + ", childrenHeight=" + childrenHeight);
                if (bottomViewItemsHeight < childrenHeight) {
                    offset = getBottom() - bottomViewItemsHeight - mSpinnerPadding.bottom;
                    if (DEBUG) Log.d("TwoWayGallery", "layout: bottom offset=" + offset);
                    topDragViewOfScreen.offsetTopAndBottom(offset);
                }
            } else {
                int newItemsTopEdge = mSpinnerPadding.top;
                if (DEBUG) Log.d("TwoWayGallery", "layout: smaller newItemsTopEdge=" + newItemsTopEdge);
                offset = (itemHeight + mSpacing) * (mFirstPosition) + newItemsTopEdge;
                if (DEBUG) Log.d("TwoWayGallery", "layout: smaller offset=" + offset);
                topDragViewOfScreen.offsetTopAndBottom(offset);
            }
        }
    }

    /**
     * Fills the gallery to the top
     */
    private void fillToGalleryTop() {
        // Prepends items above the first child until the next one would end at or above the top
        // padding, or item 0 has been added; mFirstPosition follows each prepended item. Each new
        // view's bottom edge sits one spacing above the previous top.
        View curView = getChildAt(0);
        int top = getPaddingTop();
        int scrollx = 0;

        int itemIndex = 0;
        int itemWidth = 0;

        int itemMargin = mSpacing;
        // With no child to anchor on, the start coordinate is minus the height minus the top
        // padding, which is never above the top padding, so nothing is added and the running fling
        // is told to stop.
        if(curView == null) {
            scrollx = getTop() - getBottom() - getPaddingTop();
            itemIndex = 0;
            mShouldStopFling = true;
        } else {
            itemIndex = mFirstPosition - 1;
            scrollx = curView.getTop() - itemMargin;
        }

        while ((scrollx > top) && (itemIndex >= 0)) {

            curView = makeAndAddView(itemIndex, itemIndex - mSelectedPosition, scrollx, false);
            itemWidth = curView.getTop();

            mFirstPosition = itemIndex;

            scrollx = itemWidth - itemMargin;

            itemIndex--;
        }
    }

    /**
     * Fills the gallery to the bottom
     */
    private void fillToGalleryBottom() {
        // Appends items below the last child until the bottom padding or the last item is reached:
        // a last bottom of 300 with spacing 4 puts the next top at 304.
        int galleryBottom = getBottom() - getTop() - getPaddingBottom();
        int end = mItemCount;
        int itemIndex = 0;
        int itemWidth = 0;
        int childCount = getChildCount();
        View curView = getChildAt(childCount -1);
        int itemMargin = mSpacing;
        int scrollx = 0;
        // With no children, the last item becomes the only one, placed at the top padding with
        // mFirstPosition moved to it, and the running fling is told to stop.
        if(curView == null) {
            itemIndex = mItemCount - 1;
            mFirstPosition = itemIndex;
            scrollx = getPaddingTop();
            mShouldStopFling = true;
        } else {
            itemIndex = childCount + mFirstPosition;
            scrollx = curView.getBottom() + itemMargin;
        }
        while ((scrollx < galleryBottom) && (itemIndex < end)) {
            curView = makeAndAddView(itemIndex, itemIndex - mSelectedPosition, scrollx, true);
            itemWidth = curView.getBottom() + itemMargin;
            scrollx = itemWidth;
            itemIndex++;
        }
    }

    /**
     * Fills the gallery to the right
     */
    private void fillToGalleryRight() {
        // Appends items after the last child until the right padding or the last item is reached,
        // each starting one spacing after the previous right edge. With no children, the last item
        // alone is placed at the left padding and the fling is told to stop.
        int moffset2 = getRight() - getLeft() - getPaddingRight();

        int childCount = getChildCount();
        int itemCount = mItemCount;

        View curView = getChildAt(childCount - 1);
        int itemMargin = mSpacing;

        int scrollx = 0;
        int itemIndex = 0;
        if(curView == null) {
            itemIndex = mItemCount - 1;
            mFirstPosition = itemIndex;
            scrollx = getPaddingLeft();
            mShouldStopFling = true;
        } else {
            itemIndex = childCount + mFirstPosition;
            scrollx = curView.getRight() + itemMargin;
        }

        while ((scrollx < moffset2) && (itemIndex < itemCount)) {
            curView = makeAndAddView(itemIndex, itemIndex - mSelectedPosition, scrollx, true);
            scrollx = curView.getRight() + itemMargin;
            itemIndex++;
        }

    }

    /**
     * Fills the gallery to the left
     */
    private void fillToGalleryLeft() {
        // Prepends items before the first child, each ending one spacing before the previous left
        // edge, until the left padding or item 0 is reached. With no children, item 0 is placed
        // ending at the right padding and the fling is told to stop.
        int mOffset = getPaddingLeft();
        View curView = null;

        int itemMargin = mSpacing;
        int scrollx = 0;

        int itemIndex = 0;
        curView = getChildAt(0);
        if(curView == null){
            itemIndex = 0;
            scrollx = getRight() - getLeft() - getPaddingRight();
            mShouldStopFling = true;
        } else {
            itemIndex = mFirstPosition - 1;
            scrollx =  curView.getLeft()  - itemMargin;
        }
        while ((scrollx > mOffset) && (itemIndex >= 0)) {
            curView = makeAndAddView(itemIndex, itemIndex - mSelectedPosition, scrollx, false);
            scrollx = curView.getLeft() - itemMargin;
            mFirstPosition = itemIndex;
            itemIndex--;
        }
    }

    private View makeAndAddView(int position, int offset,
            int x, boolean fromLeft) {
        View child;
        // When the data is unchanged, a recycled view for the same position is reused. It gets
        // fresh layout params first, because the wave animation may have changed the size for its
        // position since it was built.
        if (!mDataChanged) {
            child = mRecycler.get(position);
            if (horizontal) {
                if (child != null) {
                    // Can reuse an existing view
                    setChildLayoutParams(position, child);

                    int childLeft = child.getLeft();
                    // Remember left and right edges of where views have been
                    // placed
                    mRightMost = Math.max(mRightMost, childLeft + child.getMeasuredWidth());
                    mLeftMost = Math.min(mLeftMost, childLeft);

                    // Position the view
                    setUpChild(child, offset, x, fromLeft);
                    return child;
                }
            } else {
                if (child != null) {
                    // Can reuse an existing view
                    setChildLayoutParams(position, child);

                    int childTop = child.getTop();
                    // Remember top and bottom edges of where views have been
                    // placed
                    mBottomMost = Math.max(mBottomMost, childTop + child.getMeasuredHeight());
                    mTopMost = Math.min(mTopMost, childTop);

                    // Position the view
                    setUpChild(child, offset, x, fromLeft);
                    return child;
                }
            }
        }

        // Nothing found in the recycler -- ask the adapter for a view
        child = mAdapter.getView(position, null, this);
        setChildLayoutParams(position, child);
        /*
         * Have attached the dragging item to the new view returned from adapter.
         */
        if (mDragItemView != null) {
            if (((IViewHolder) mDragItemView.getTag()).getId() == ((IViewHolder) child.getTag()).getId()) {
                mDragItemView = child;
                mDragItemView.setVisibility(View.INVISIBLE);
            }
        }

        // Position the view
        setUpChild(child, offset, x, fromLeft);
        return child;
    }

    /**
     * Helper for makeAndAddView to set the position of a view and fill out its
     * layout paramters.
     *
     * @param child
     *            The view to position
     * @param offset
     *            Offset from the selected position
     * @param x
     *            Coordinate indicating where this view should be placed. This
     *            will either be the leading or trailing edge of the view, depending
     *            on the fromLeft paramter
     * @param fromLeft
     *            Are we positioning views based on the leading edge? (i.e., adding
     *            views as we scroll forward)
     */
    private void setUpChild(View child, int offset, int x, boolean fromLeft) {
        // layout that's stored in the child view
        com.htc.photoenhancer.widget.TwoWayGallery.LayoutParams lp = (com.htc.photoenhancer.widget.TwoWayGallery.LayoutParams) child.getLayoutParams();

        // Views without params get the default item size.
        if (lp == null) {
            lp = (com.htc.photoenhancer.widget.TwoWayGallery.LayoutParams)generateDefaultLayoutParams();
        }

        // Appending at the end or inserting at index 0 keeps child order equal to adapter order,
        // so child index plus mFirstPosition is the adapter position.
        addViewInLayout(child, fromLeft ? -1 : 0, lp);
        // Callers pass the position minus the selected position, so only the child for the
        // selected item is marked selected.
        child.setSelected(offset == 0);

        // Measure child
        int childWidthSpec = ViewGroup.getChildMeasureSpec(mWidthMeasureSpec,
                                mSpinnerPadding.left + mSpinnerPadding.right, lp.width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(mHeightMeasureSpec,
                                mSpinnerPadding.top + mSpinnerPadding.bottom, lp.height);
        // Measured against the specs saved by the last onMeasure, minus the spinner padding on
        // each side.
        child.measure(childWidthSpec, childHeightSpec);

        int childLeft = 0;
        int childRight = 0;

        int childTop = 0;
        int childBottom = 0;

        int width = child.getMeasuredWidth();
        int height = child.getMeasuredHeight();

        // Position based on gravity setting
        if (horizontal) {
            childTop = calculateTop(child, true);
            childBottom = childTop + height;
            // x is the leading edge when building forward and the trailing edge when prepending: x
            // 300 with width 100 gives 300 to 400 going forward, or 200 to 300 when prepending.
            if (fromLeft) {
                childLeft = x;
                childRight = childLeft + width;
            } else {
                childLeft = x - width;
                childRight = x;
            }
        } else {
            childLeft = calculateLeft(child, true);
            childRight = childLeft + width;
            if (fromLeft) {
                childTop = x;
                childBottom = childTop + height;
            } else {
                childTop = x - height;
                childBottom = x;
            }
        }

        child.layout(childLeft, childTop, childRight, childBottom);
    }

    private void setChildLayoutParams(int position, View child) {
        // Gives a child the size that matches its position in the current drag state: reduced,
        // shrinked, expanded or normal. Reduced is checked first, so it wins if one position
        // matches more than one role.
        if (child != null) {
            int reducedPosition = getReducedPosition();
            int shrinkedPosition = getShrinkedPosition();
            int expandedPosition = getExpandedPosition();

            int pl = child.getPaddingLeft();
            int pt = child.getPaddingTop();
            int pr = child.getPaddingRight();
            int pb = child.getPaddingBottom();

            if (shrinkedPosition != -1) {
                if (position == reducedPosition) {
                    child.setLayoutParams(generateReducedLayoutParams());
                    // The extra length of a widened slot becomes leading padding, which keeps the
                    // content at the trailing end and shows the gap in front: with an item length
                    // of 100, an expanded slot is 199 long with a leading padding of 99.
                    if(horizontal) {
                       pl = getReducedWidth() - getLayoutParamsWidth();
                    } else {
                       pt = getReducedHeight() - getLayoutParamsHeight();
                    }
                    child.setPadding(pl, pt, pr, pb);
                } else if (position == shrinkedPosition) {
                    child.setLayoutParams(generateShrinkedLayoutParams());
                    // Shrinked and normal slots have their leading padding on the scroll axis
                    // reset to 0, undoing any padding left from an earlier wide state.
                    child.setPadding(horizontal ? 0 : pl, !horizontal ? 0 : pt, pr, pb);
                } else if (position == expandedPosition) {
                    child.setLayoutParams(generateExpandedLayoutParams());
                    if(horizontal) {
                        pl = getExpandedWidth() - getLayoutParamsWidth();
                    }else {
                        pt = getExpandedHeight() - getLayoutParamsHeight();
                    }
                    child.setPadding(pl, pt, pr, pb);
                } else {
                    child.setLayoutParams(generateDefaultLayoutParams());
                    child.setPadding(horizontal ? 0 : pl, !horizontal ? 0 : pt, pr, pb);
                }
            } else {
                child.setLayoutParams(generateDefaultLayoutParams());
                child.setPadding(horizontal ? 0 : pl, !horizontal ? 0 : pt, pr, pb);
            }
        }
    }

    private int calculateTop(View child, boolean duringLayout) {
        // During layout the measured sizes are used, since the final sizes are not set yet.
        int myHeight = duringLayout ? getMeasuredHeight() : getHeight();
        int childHeight = duringLayout ? child.getMeasuredHeight() : child.getHeight();

        int childTop = 0;

        switch (mGravity) {
        case Gravity.TOP:
            childTop = mSpinnerPadding.top;
            break;
        // With CENTER_VERTICAL, a height of 200, padding 10 and 10, and a child of 80, the free
        // space is 100 and the top becomes 60.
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
     * Figure out horizontal placement based on mGravity
     *
     * @param child
     *            Child to place
     * @return Where the left edge of the child should go
     */
    private int calculateLeft(View child, boolean duringLayout) {
        // Any gravity other than LEFT or RIGHT centres the child: a width of 300 with no padding
        // and a child of 100 gives a left edge of 100.
        int myWidth = duringLayout ? getMeasuredWidth() : getWidth();
        int childWidth = duringLayout ? child.getMeasuredWidth() : child.getWidth();

        int childLeft = 0;

        switch (mGravity) {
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

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Let the fling detector have a first crack at the events
        boolean retValue = mGestureDetector.onTouchEvent(event);

        // The detector does not report the end of a gesture, so up and cancel are handled here
        // after it has seen the event.
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) Log.i("TwoWayGallery", "Touch Down");
        else if (MotionEvent.ACTION_UP == action) Log.i("TwoWayGallery", "Touch Up");

        if (MotionEvent.ACTION_DOWN == action)
            mIsTouchDown = true;
        else if (MotionEvent.ACTION_UP == action)
            mIsTouchDown = false;

        if (MotionEvent.ACTION_UP == action) {
            // Helper method for lifted finger
            onUp();
        } else if (MotionEvent.ACTION_CANCEL == action) {
            onCancel();
        }

        return retValue;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Once scrolling starts, the parent may not intercept the rest of the gesture.
        getParent().requestDisallowInterceptTouchEvent(true);

        if (!mShouldCallbackDuringFling) {
            // We want to suppress selection changes

            if (mIsFirstScroll) {
                /*
                 * We're not notifying the client of selection changes during
                 * the fling, and this scroll could possibly be a fling. Don't
                 * do selection changes until we're sure it is not a fling.
                 */
                if (!mSuppressSelectionChanged)
                    mSuppressSelectionChanged = true;
                // A new delayed release is posted for the first scroll of every gesture; if the
                // gesture turns into a fling, onFling removes it.
                postDelayed(mDisableSuppressSelectionChangedRunnable, 250L);
            }
        } else {
            if (mSuppressSelectionChanged)
                mSuppressSelectionChanged = false;
        }

        // Track the motion
        if (horizontal)
            trackMotionScroll((int) distanceX * -1);
        else
            trackMotionScroll((int) distanceY * -1);

        mIsFirstScroll = false;

        return true;
    }

    /**
     * Keeps selection callbacks suppressed for the whole fling, then starts it with the negated
     * velocity so that content moves with the finger. A zero velocity, or a partial fling in
     * progress, makes startUsingVelocity ignore the request.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!mShouldCallbackDuringFling) {
            // We want to suppress selection changes

            // Remove any future code to set mSuppressSelectionChanged = false
            removeCallbacks(mDisableSuppressSelectionChangedRunnable);

            if (!mSuppressSelectionChanged)
                mSuppressSelectionChanged = true;
        }

        if (horizontal)
            mFlingRunnable.startUsingVelocity((int) -velocityX);
        else
            mFlingRunnable.startUsingVelocity((int) -velocityY);
        return true;
    }

    public boolean onSingleTapUp(MotionEvent e) {

        // A tap on any item is consumed; only a tap on an item other than the selected one changes
        // the selection and, when allowed, reports a click.
        if (mDownTouchPosition >= 0) {

            if (mSelectedPosition != mDownTouchPosition) {
                // mSelectedChild is refreshed from the old selection before the new position is
                // stored; updateSelectedItemMetadata, called from setSelectedPositionInt, moves it
                // to the tapped item.
                mSelectedChild = getChildAt(mSelectedPosition - mFirstPosition);
                // Also pass the click so the client knows, if it wants to.
                if (mShouldCallbackOnUnselectedItemClick || mDownTouchPosition == mSelectedPosition) {
                   mSelectedPosition = mDownTouchPosition;
                   performItemClick(mDownTouchView, mDownTouchPosition, mAdapter.getItemId(mDownTouchPosition));
                   setSelectedPositionInt(mSelectedPosition);
                   setNextSelectedPositionInt(mSelectedPosition);
                   checkSelectionChanged();
                   invalidate();
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Stops any running fling or scroll, which also stops the drag controller's animation, then
     * records the touched item. Returning true is what makes the detector deliver the rest of the
     * gesture.
     */
    public boolean onDown(MotionEvent e) {

        // Kill any existing fling/scroll
        mFlingRunnable.stop(false);

        // Get the item's view that was touched
        mDownTouchPosition = pointToPosition((int) e.getX(), (int) e.getY());

        if (mDownTouchPosition >= 0) {
            mDownTouchView = getChildAt(mDownTouchPosition - mFirstPosition);
            // The pressed state set here is cleared by dispatchUnpress when the finger lifts or
            // the gesture is cancelled.
            mDownTouchView.setPressed(true);
        }

        // Reset the multiple-scroll tracking state
        mIsFirstScroll = true;

        // Must return true to get matching events for this down event.
        return true;
    }

    /**
     * Called when a touch event's action is MotionEvent.ACTION_UP.
     */
    void onUp() {
        // scrollIntoSlots is reached only when the regular scroller has finished; the pressed
        // state is cleared either way.
        this.onScrollStartPos = -1;
        if (mFlingRunnable.mScroller.isFinished()) {
            scrollIntoSlots();
        }
        dispatchUnpress();
    }

    /**
     * Called when a touch event's action is MotionEvent.ACTION_CANCEL.
     */
    void onCancel() {
        // A cancelled gesture is handled exactly like a lifted finger.
        onUp();
    }

    public void onLongPress(MotionEvent e) {

        // Haptic feedback plays here, and dispatchLongPress plays it again if the press is
        // handled. A press outside any item is ignored.
        if(mIsAccepLongClick){
            if (mDownTouchPosition < 0) {
                return;
            }
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            long id = getItemIdAtPosition(mDownTouchPosition);
            dispatchLongPress(mDownTouchView, mDownTouchPosition, id);
        }
    }

    // Unused methods from GestureDetector.OnGestureListener below

    public void onShowPress(MotionEvent e) {
    }

    // Unused methods from GestureDetector.OnGestureListener above

    private void dispatchPress(View child) {

        // Presses the given child, if any, and the gallery itself; dispatchUnpress undoes both.
        if (child != null) {
            child.setPressed(true);
        }

        setPressed(true);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        // Show the pressed state on the selected child
        if (mSelectedChild != null) {
            // Only the selected child mirrors the gallery's pressed state.
            mSelectedChild.setPressed(pressed);
        }
    }

    @Override
    public void dispatchSetSelected(boolean selected) {
        /*
         * We don't want to pass the selected state given from its parent to its
         * children since this widget itself has a selected state to give to its
         * children.
         */
    }

    final void dispatchUnpress() {
        // Clears the pressed state of every attached child and of the gallery.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).setPressed(false);
        }
        setPressed(false);
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        // Views that are not attached children give a negative position, and no menu is shown for
        // them.
        final int longPressPosition = getPositionForView(originalView);
        if (longPressPosition < 0) {
            return false;
        }

        final long longPressId = mAdapter.getItemId(longPressPosition);
        return dispatchLongPress(originalView, longPressPosition, longPressId);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return mContextMenuInfo;
    }

    /**
     * The listener is called with the touch-down view and position, not with the view and position
     * arguments. Here the listener is normally this gallery, whose onItemLongClick returns true,
     * so the context-menu fallback runs only for other listeners.
     */
    private boolean dispatchLongPress(View view, int position, long id) {
        boolean handled = false;

        if (mOnItemLongClickListener != null) {
            handled = mOnItemLongClickListener.onItemLongClick(this, mDownTouchView, mDownTouchPosition, id);
        }

        if (!handled) {
            mContextMenuInfo = new EnhancerAdapterView.AdapterContextMenuInfo(view, position, id);
            handled = super.showContextMenuForChild(this);
        }

        if (handled) {
              performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }

        return handled;
    }

    @Override
    public boolean showContextMenu() {
        // The selected item's context menu opens only while the gallery is pressed and something
        // is selected.
        if (isPressed() && mSelectedPosition >= 0) {
            int index = mSelectedPosition - mFirstPosition;
            View v = getChildAt(index);
            return dispatchLongPress(v, mSelectedPosition, mSelectedRowId);
        }

        return false;
    }

    /**
     * Moves focus to the next item in the given direction and scrolls it fully into view. If no
     * focusable view exists that way yet, it scrolls by one item and calls itself again after
     * mAnimationDuration, repeating until a view is found or the end item is reached. Only
     * FOCUS_LEFT and FOCUS_RIGHT can trigger the scroll-and-retry path.
     */
    public boolean arrowScroll(int direction) {
        boolean handled = false;

        View selectedView = findFocus();
        if (selectedView != null) {
            View nextFocused = FocusFinder.getInstance().findNextFocus(
                    this, selectedView, direction);

            if (nextFocused != null) {
                // Try to position the next selected item if it is out of the
                // screen.
                nextFocused.requestFocus();
                // Scrolls by the overflow: a next view ending at 520 in a 480-wide gallery scrolls
                // by -40.
                if(nextFocused.getRight() > getWidth()) {
                    scrollBy(getWidth() - nextFocused.getRight());
                    handled = true;
                } else if(nextFocused.getLeft() < 0) {
                    scrollBy(0 - nextFocused.getLeft());
                    handled = true;
                } else {
                    //for default case.
                    handled = true;
                }
            }else {
                // No focusable view in that direction yet: scroll by one item
                // and try again once the scroll has finished.
                int fPosition = getPositionForView(selectedView);
                if ((direction == View.FOCUS_LEFT && fPosition > 0)||
                    (direction == View.FOCUS_RIGHT && fPosition < getAdapter().getCount() - 1)) {
                    // A positive distance moves content right, revealing the item before;
                    // FOCUS_RIGHT uses the negative width.
                    int distance = (direction ==  View.FOCUS_LEFT) ? selectedView.getWidth() : (0 - selectedView.getWidth());
                    mFlingRunnable.startUsingDistance(distance);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            arrowScroll(direction);
                        }
                    }, mAnimationDuration);
                    handled = true;
                }
            }
            if (handled) {
                playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
            }
        }
        return handled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // if the Gallery already has focus, let it use the arrows.
        // This guarantees that Focus searches for the keys starts from the Gallery,
        // so it finds the nearest View to the left (or right) of the currently focused View
        // (which is the next selected item), not the View currently shown as selected
        // (which can be different from the View gaining focus when using the arrows).
        return executeKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    /**
     * Handles left, right, and clicking
     *
     * @see android.view.View#onKeyDown
     */
    public boolean executeKeyEvent(KeyEvent event) {
        // Down events of the arrow keys move focus and may scroll; center or enter only records an
        // invoke key-down. The matching key-up clicks the focused child.
        boolean handled = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {

            case KeyEvent.KEYCODE_DPAD_LEFT:
                handled = arrowScroll(View.FOCUS_LEFT);
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                handled = arrowScroll(View.FOCUS_RIGHT);
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (this.hasFocus()) {
                    // The invoke key-down is remembered only while focus is in the gallery, so a
                    // key-up without a matching down here does not click.
                    mReceivedInvokeKeyDown = true;
                }
                break;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                if (mReceivedInvokeKeyDown && mItemCount > 0) {
                    // The focused child becomes the selection, is shown pressed for the platform's
                    // pressed-state duration, and is reported as clicked. The key-up counts as
                    // handled even when nothing was clicked.
                    mSelectedChild = getFocusedChild();
                    dispatchPress(mSelectedChild);
                    postDelayed(new Runnable() {
                        public void run() {
                            dispatchUnpress();
                        }
                    }, ViewConfiguration.getPressedStateDuration());
                    mSelectedPosition = getPositionForView(mSelectedChild);
                    performItemClick(mSelectedChild, mSelectedPosition, mAdapter.getItemId(mSelectedPosition));
                    setSelectedPositionInt(mSelectedPosition);
                    setNextSelectedPositionInt(mSelectedPosition);
                }
                mReceivedInvokeKeyDown = false;
                handled = true;
                break;

            }
        }

        return handled;
    }

    /**
     * When false, setSelectedPositionInt stores -1, so no item is marked selected.
     */
    private boolean mIsItemFocusable = true;

    public void setItemFocusable(boolean isFocusable) {
        mIsItemFocusable = isFocusable;
    }

    @Override
    protected void setSelectedPositionInt(int position) {
        // After the superclass stores the position, the selected child's view state is refreshed
        // to match.
        super.setSelectedPositionInt(mIsItemFocusable ? position : -1);
        updateSelectedItemMetadata();
    }

    /**
     * Describes how the child views are aligned.
     * @param gravity
     *
     * @attr ref android.R.styleable#Gallery_gravity
     */
    public void setGravity(int gravity)
    {
        // A layout is requested only when the gravity actually changes.
        if (mGravity != gravity) {
            mGravity = gravity;
            requestLayout();
        }
    }

    private void updateSelectedItemMetadata() {
        // Re-resolves mSelectedChild from mSelectedPosition. When the selected item has no
        // attached child, it becomes null and the old child keeps its selected state.
        View oldSelectedChild = mSelectedChild;
        View child = mSelectedChild = getChildAt(mSelectedPosition - mFirstPosition);
        if (child == null || child == oldSelectedChild) {
            return;
        }

        child.setSelected(true);
        // The new selected child is made focusable and takes focus while the gallery holds focus,
        // before the old one is deselected.
        child.setFocusable(true);

        if (hasFocus() && !child.isFocused()) {
            child.requestFocus();
        }

        // We unfocus the old child down here so the above hasFocus check
        // returns true
        if (oldSelectedChild != null) {
            // Make sure its drawable state doesn't contain 'selected'
            oldSelectedChild.setSelected(false);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Focus that reaches the gallery is forwarded to the selected child in the same direction.
        if (gainFocus && mSelectedChild != null) {
            mSelectedChild.requestFocus(direction);
        }
    }

    /**
     * Set to 1 by onObjDrop, 2 or 3 by doAnimationForDifferentTarget, and back to -1 by initFlags
     * and onAnimationEnd.
     */
    private int mDragMode; // 1: rearrange, 2: remove, 3: custom, -1: reset

    @Override
    protected void onAnimationEnd() {
        // Runs the action the current drag mode requested and then resets the mode, so a second
        // call does nothing. It is reached from the end of a partial fling, from WaveRunnable.end
        // after a late shrink, and directly from onObjDrop.
        if (mDragMode == 1) {
            doRearrange();
            mIsDrop = true;
        } else if (mDragMode == 2) {
            doRemove();
        }
        mDragMode = -1;
    }

    /**
     * Adjust left and right after remove the dragging item.
     */
    private void realign() {
        // Looks up the attached child of the last adapter item. If its trailing edge falls short
        // of the gallery edge, the row scrolls to close the gap: a width of 480 with the last
        // right edge at 400 scrolls by 80. scrollBy still goes through the edge clamp, so nothing
        // moves once the first item is already at the start.
        if (getAdapter() != null) {
            int first = getFirstVisiblePosition();
            View view = null;
            if (getAdapter().getCount() != 0) {
                view = getChildAt(getAdapter().getCount() - 1 - first);
            }
            if (horizontal) {
                if (view != null && view.getRight() < getWidth()) {
                    scrollBy(getWidth() - view.getRight());
                } else if (view != null && view.getRight() >= getWidth() && mDragMode == 2) {
                    scrollBy(getWidth() - (view.getRight() - getLayoutParamsWidth()));
                }
            } else {
                if (view != null && view.getBottom() < getHeight()) {
                    scrollBy(getHeight() - view.getBottom());
                } else if (view != null && view.getBottom() >= getHeight() && mDragMode == 2) {
                    scrollBy(getHeight() - (view.getBottom() - getLayoutParamsHeight()));
                }
            }
        }
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void setItemStartOffset(int startOffset) {
        // Negative offsets are ignored. In TOUCHUP mode the offset maps a position into the preset
        // list, and an offset of 0 turns on the slot clamp in findInsertedPosition.
        if (startOffset >= 0) {
            mItemStartOffset = startOffset;
        }
    }

    // ///////////////////////////////////////////////////////////////////
    // For drag and drop.
    // ///////////////////////////////////////////////////////////////////
    /**
     * Dragging component
     */
    DragController mDragger;

    /**
     * The view of the dragging item.
     */
    private View mDragItemView;

    /**
     * The position of the dragging item.
     */
    private int mDragItemPos = -1;

    /**
     * The rectangle of the indicator.
     */
    private Rect mRect = null;

    /**
     * Offset added to an item position to look up its preset item.
     */
    private int mItemStartOffset = -1;

    @Override
    public boolean onItemLongClick(EnhancerAdapterView v, View view,
            int position, long id) {
        // The clicked view must carry an IViewHolder tag, as every drag path assumes.
        Log.d("TwoWayGallery", "id " + ((IViewHolder) view.getTag()).getId() + " is clicked");

        // In FRAMES mode, an item whose frame id resolves to 0 is refused; returning true consumes
        // the press without starting a drag.
        if(com.htc.photoenhancer.widget.TwoWayGallery.TwoWayGalleryMode.FRAMES == getMode())
        {
            PresetXML.PHPresetItem frameItem = mPresetXML.getPresetItem(position);
            if(frameItem != null && GifPEUtils.getFrameIdByName(frameItem.getName()) == 0)
                return true;
        }

        if(com.htc.photoenhancer.widget.TwoWayGallery.TwoWayGalleryMode.TOUCHUP == getMode())
        {
            PresetXML.PHPresetItem retouchItem = mPresetXML.getPresetItem(mItemStartOffset + position);
            if(retouchItem != null)
            {
                // These retouch items cannot be dragged.
                int resetOption = GifPEUtils.getRetouchIdByName(retouchItem.getName());
                // In TOUCHUP mode, retouch ids 7, 8 and 9 are refused in the same way.
                if(9 == resetOption || 8 == resetOption || 7 == resetOption)
                    return true;
            }
        }

        // Remember for rearranging items.
        mDragItemPos = idToPos(((IViewHolder) view.getTag()).getId());
        Log.d("TwoWayGallery", "mDragItemPos = " + mDragItemPos);
        mDragItemView = view;
        // Set for layout.
        mRectLeft = mDragItemView.getLeft();
        mRectTop = mDragItemView.getTop();
        mRectRight = mDragItemView.getRight();
        mRectBottom = mDragItemView.getBottom();

        setShrinkedPosition(mDragItemPos - 1);
        setExpandedPosition(mDragItemPos);
        requestLayout();

        // Drop state is reset before the drag starts, and initMember captures the item size that
        // later remove animations and auto-scrolls use.
        initFlags();
        mDragger.startDrag(mDragItemView, this, mDragItemView.getTag(), 0x00);
        mHandler.sendEmptyMessage(1022);
        initMember();

        Message msg = mHandler.obtainMessage(101);
        // In EFFECTS mode, arg1 flags a default effect and arg2 flags effect id 3001; in other
        // modes both stay 0.
        if(com.htc.photoenhancer.widget.TwoWayGallery.TwoWayGalleryMode.EFFECTS == getMode())
        {
           FilterEditable effectItem = (FilterEditable) EffectStore.getInstance().getEffect(((IViewHolder) view.getTag()).getId());
           if(effectItem != null){
              msg.arg1 = effectItem.isDefault() ? 1 : 0;
              msg.arg2 = (effectItem.getEffectId() == 3001 ? 1 : 0);
           }
        }
        mHandler.sendMessage(msg);
        // Always true, so dispatchLongPress never falls back to the context menu for this
        // listener.
        return true;
    }

    // ///////////////////////////////////////////////////////////////////
    // For EnhancerDropTarget
    // ///////////////////////////////////////////////////////////////////

    /**
     * Indicates whether the current drop is valid.
     */
    private boolean mIsSuccessful;

    /**
     * Indicates whether it is the interval when dragging.
     */
    private boolean mIsDrag;

    /**
     * The position where the dragging item drop in.
     */
    int mToPos;

    /**
     * The viewId of dragging item.
     */
    private int mRemoveId;

    /**
     * Range of items moved by the last doTranslateAnimation call.
     */
    int mReorderFrom;
    int mReorderTo;

    /**
     * Starts a fresh drag cycle: no drop or removal pending, the drop assumed valid, the drag
     * marked in progress, and no drag mode chosen yet.
     */
    void initFlags() {
        mIsDrop = false;
        mIsRemove = false;
        mIsSuccessful = true;
        mIsDrag = true;
        mDragMode = -1;
    }

    public void setDragComponent(DragController dragger, PresetXML presetXML, com.htc.photoenhancer.widget.TwoWayGallery.TwoWayGalleryMode tag) {
        // Must be called before any drag, since the long-press, drop and removal paths use the
        // controller, the preset list and the mode without null checks.
        mDragger = dragger;
        mPresetXML = presetXML;
        mode = tag;
    }

    /**
     * @return the mode of this gallery.
     */
    @Override
    public com.htc.photoenhancer.widget.TwoWayGallery.TwoWayGalleryMode getMode() {
        // Mode set by setDragComponent; null until that call.
        return mode;
    }

    /**
     * Updates the next selected position and asks the handler to remove the
     * dragged item.
     */
    public void doRemove() {
        // In EFFECTS and FILTER modes the stored id is turned into an adapter position; in other
        // modes the id is used as the position.
        int removeId = mRemoveId;
        if ((com.htc.photoenhancer.widget.TwoWayGallery.TwoWayGalleryMode.EFFECTS == getMode())
                || (com.htc.photoenhancer.widget.TwoWayGallery.TwoWayGalleryMode.FILTER == getMode())) {
            removeId = getPositionById(mRemoveId);
        }

        // The next selection follows the removal: removing the selected item keeps the same index,
        // so the following item takes its place, unless it was the last item, which moves the
        // selection back one. Removing an earlier item shifts it down, so selection 4 becomes 3
        // when item 2 goes.
        if (removeId == mNextSelectedPosition) {
            if (removeId != getAdapter().getCount() - 1) {
                // the later selected
                setNextSelectedPositionInt(mNextSelectedPosition);
            } else {
                // if we are last selected, next last selected
                setNextSelectedPositionInt(mNextSelectedPosition - 1);
            }
        } else if (removeId < mNextSelectedPosition) {
            // the before selected

            setNextSelectedPositionInt(mNextSelectedPosition - 1);
        }

        Message msg = mHandler.obtainMessage(104);
        // The handler gets the original id, not the derived position.
        msg.arg1 = mRemoveId;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onDropCompleted(View target, boolean success) {
        mIsSuccessful = success;

        // A drop that moved the item, or a remove or custom action, clears the dragged view; when
        // the target is a footer button, the remove id is also recorded and the host's indicator
        // dropped. Any other ending animates the drag icon back to the item's own slot, which
        // stays at 0,0 when no dragged view exists.
        if ((success && mDragItemPos != mToPos) || mDragMode == 2 || mDragMode == 3) {
            if (target instanceof EnhancerFooterButton) {
                if ((com.htc.photoenhancer.widget.TwoWayGallery.TwoWayGalleryMode.EFFECTS == getMode())
                        || (com.htc.photoenhancer.widget.TwoWayGallery.TwoWayGalleryMode.FILTER == getMode())) {
                    // With no dragged view, the remove id falls back to the item count, or to the
                    // preset size outside EFFECTS and FILTER modes.
                    mRemoveId = (mDragItemView == null) ? getAdapter().getCount() : ((IViewHolder) mDragItemView.getTag()).getId();
                } else {
                    mRemoveId = (mDragItemView == null) ? mPresetXML.getPresetSize() : ((IViewHolder) mDragItemView.getTag()).getId();
                }

                ((EnhancerHost)mDragger).removeIndicator();
            }
            mDragItemView = null;
            Log.d("TwoWayGallery", "item count = " + getAdapter().getCount());
        } else {
            int[] location = new int[2];
            if (mDragItemView != null) {
              getLocationFromPos(idToPos(((IViewHolder) mDragItemView.getTag()).getId()), location);
            }
            ((EnhancerHost)mDragger).onDragIconAnimation(location[0], location[1]);
        }

        // The handler is told the drop finished, whichever branch ran.
        mHandler.sendEmptyMessage(1023);
        Log.d("TwoWayGallery", "onDropCompleted -");
    }

    @Override
    public void onDropAnimationEnd(View target) {
        // mIsDrag makes this run once per drag. A failed drop, or one back onto the same slot,
        // shows the hidden item again and relayouts with a drop pending; a successful move just
        // forgets the view. The handler is then notified with 102.
        if (mIsDrag) {
            mIsDrag = false;
            if ((!mIsSuccessful) || mDragItemPos == mToPos) {
                if (mDragItemView != null) {
                    mDragItemView.setVisibility(VISIBLE);
                    mIsDrop = true;
                    requestLayout();
                }
                mDragItemView = null;
            } else {
                if (mDragItemView != null) {
                    mDragItemView = null;
                }
            }
            mHandler.sendEmptyMessage(102);
            Log.d("TwoWayGallery", "onDropAnimationEnd -");
        }
    }

    private void removeIndicator() {
        // Stops the indicator from being updated; onObjDragExit uses this when the drag leaves.
        mShowIndicator = false;
    }

    /**
     * Do the rearrangement after animation.
     */
    private void doRearrange() {
        // The one-based drag and drop slots become zero-based positions. From 2 to 5 moves a
        // selection of 4 to 3; from 5 to 2 moves a selection of 3 to 4; the dragged item carries
        // the selection with it.
        int from = posToId(mDragItemPos);
        int to = posToId(mToPos);

        int fromId = (int) getIdByPosition(from);
        int toId = (int) getIdByPosition(to);

        // Reset the next selected position.
        // Here just consider the switching two items, because the moving can
        // be treated as more than one switching.
        if (from == mNextSelectedPosition) {
            setNextSelectedPositionInt(to);
        } else if (from < mNextSelectedPosition
                && mNextSelectedPosition <= to) {
            setNextSelectedPositionInt(mNextSelectedPosition - 1);
        } else if (to <= mNextSelectedPosition
                && mNextSelectedPosition < from) {
            setNextSelectedPositionInt(mNextSelectedPosition + 1);
        }

        Message msg = mHandler.obtainMessage(103);
        // EFFECTS and FILTER modes report adapter item ids, other modes report positions.
        if ((com.htc.photoenhancer.widget.TwoWayGallery.TwoWayGalleryMode.EFFECTS == getMode()) || (com.htc.photoenhancer.widget.TwoWayGallery.TwoWayGalleryMode.FILTER == getMode())) {
            msg.arg1 = fromId;
            msg.arg2 = toId;
        } else {
            msg.arg1 = from;
            msg.arg2 = to;
        }
        mHandler.sendMessage(msg);
    }

    // ///////////////////////////////////////////////////////////////////
    // For IEnhancerDropTarget and IEnhancerDragListener
    // ///////////////////////////////////////////////////////////////////

    @Override
    public void onObjDrop(DragSource source, int x, int y,
            int xOffset, int yOffset, Object dragObj) {
        // Resets the drop state, then records the drop slot and drag mode 1. A drop onto a
        // different slot animates the drag icon there and runs the rearrange immediately through
        // onAnimationEnd; dropping back on the original slot changes nothing.
        initFlags();

        // Get the position where the item should be inserted.
        int pos = findInsertedPosition(this, x, y, xOffset, yOffset);

        Log.d("TwoWayGallery", "onDrop pos = " + pos);

        // The adapter must be a BaseAdapter, since the cast throws otherwise.
        mAdapter = (BaseAdapter) getAdapter();
        int[] location = new int[2];

        // If insert the item into its original position, do nothing.
        mToPos = pos;
        mDragMode = 1;
        if (mDragItemPos != pos) {
            Log.d("TwoWayGallery", "mDragItemPos = " + mDragItemPos + "; pos = " + pos);
            getLocationFromPos(pos, location);
            ((EnhancerHost)mDragger).onDragIconAnimation(location[0], location[1]);
            onAnimationEnd();
        }
    }

    /**
     * For handling the different action between the current target and the last target when the dragging
     * view is over.
     *
     * @param target
     */
    void doAnimationForDifferentTarget(DropObject target) {
        // target must be null or an EnhancerFooterButton; the cast throws for any other drop
        // object.
        EnhancerFooterButton button = (null == target) ? null: (EnhancerFooterButton) target;
        int action = (null != button) ? button.getAction() : 0;

        // isEffectAtMost is true when the last adapter item is visible; fullForPoster is true when
        // every item has an attached child.
        boolean isEffectAtMost = getAdapter() != null
                && getLastVisiblePosition() == getAdapter().getCount() - 1
                && getChildCount() <= getAdapter().getCount();
        boolean fullForPoster = getAdapter() != null
                && getChildCount() == getAdapter().getCount();

        switch (action) {
            case 1: // remove
                Log.d("TwoWayGallery", "doAnimationForDifferentTarget() action remove.");
                // For a removal at the end of the row, the items before the dragged one slide
                // forward into its slot, only by the first child's overhang when the whole list is
                // attached and the first child sticks out past the padding. Elsewhere, the dragged
                // slot and everything after it slide back by one item.
                mDragMode = 2;
                mAdapter = (BaseAdapter) getAdapter();
                if (isEffectAtMost) {
                    if (fullForPoster) {
                        if (horizontal) {
                            if(getChildAt(0).getLeft() < mSpinnerPadding.left){
                                doTranslateAnimation(mDragItemPos, 0, mSpinnerPadding.left - getChildAt(0).getLeft(), /*needAnimation*/true);
                            } else {
                                doTranslateAnimation(mDragItemPos, mAdapter.getCount(), /*needAnimation*/true);
                            }
                        } else {
                            if(getChildAt(0).getTop() < mSpinnerPadding.top){
                                doTranslateAnimation(mDragItemPos, 0, mSpinnerPadding.top - getChildAt(0).getTop(), /*needAnimation*/true);
                            } else {
                                doTranslateAnimation(mDragItemPos, mAdapter.getCount(), /*needAnimation*/true);
                            }
                        }
                    } else {
                        doTranslateAnimation(mDragItemPos, 0,/*needAnimation*/true);
                    }
                } else {
                    doTranslateAnimation(mDragItemPos, mAdapter.getCount(), /*needAnimation*/true);
                }
                break;

            case 2: // custom
                Log.d("TwoWayGallery", "doAnimationForDifferentTarget() action custom.");
                // A custom action sends the dragged item's id to the handler and leaves the list
                // in place.
                mDragMode = 3;
                Message msg = mHandler.obtainMessage(105);
                msg.arg1 = ((IViewHolder) mDragItemView.getTag()).getId();
                mHandler.sendMessage(msg);
                break;

            default:
                break;
        }
    }

    private void getLocationFromPos(int pos, int[] out) {
        // Window location of the first child plus whole item lengths for the one-based slot: first
        // child at x 20, first visible 3, slot 6 and item length 100 give x 220. At least one
        // child must be attached.
        View child = getChildAt(0);
        child.getLocationInWindow(out);

        if (horizontal) {
            out[0] += (pos - 1 - getFirstVisiblePosition())
                    * getLayoutParamsWidth();
        } else {
            out[1] += (pos - 1 - getFirstVisiblePosition())
                    * getLayoutParamsHeight();
        }
    }

    private void doTranslateAnimation(int from, int to, int x, boolean fin) {
        // Moving backwards slides the range from to - 1 up to from by +x; otherwise the range from
        // from - 1 up to to slides by -x. from 3, to 7 and x 100 slide positions 2 to 6 back by
        // 100.
        if (from > to) {
            int tempFrom = to - 1;
            mReorderTo = from - 1;
            partialFling(tempFrom, mReorderTo + 1, x, fin);
            mReorderFrom = tempFrom;
        } else {
            partialFling(from - 1, to, -x, fin);
            mReorderFrom = from;
            mReorderTo = to;
        }
    }

    private void doTranslateAnimation(int from, int to, boolean needAnimation) {
        // Uses the item size captured by initMember along the scroll axis.
        if (horizontal) {
            doTranslateAnimation(from, to, mOriginalWidth, needAnimation);
        } else {
            doTranslateAnimation(from, to, mOriginalHeight, needAnimation);
        }
    }

    public void partialFling(int start, int pivot, int dist, boolean needAnimation) {
        // A zero distance is ignored; the boolean becomes the partial fling's refill flag.
        if (dist != 0) {
            mFlingRunnable.startPartialUsingDistance(start, pivot, dist, needAnimation);
        }
    }

    @Override
    public void onObjDragEnter(DragSource source, int x, int y,
            int xOffset, int yOffset, Object dragObj, ViewGroup parent) {
        // Captures the item size on first entry and turns the indicator on.
        initMember();
        createGreenIndicator();
    }

    @Override
    public void onObjDragOver(DragSource source, int x, int y,
            int xOffset, int yOffset, Object dragObj) {
        int insertedPos = findInsertedPosition(this, x, y, xOffset,
                yOffset);

        if (horizontal) {
            // The slot is tracked in content coordinates; the dragged item 3001 in EFFECTS mode
            // keeps the indicator on its own slot and disables auto-scrolling.
            int curScrollX = x + getScrollX();
            if (com.htc.photoenhancer.widget.TwoWayGallery.TwoWayGalleryMode.EFFECTS == mode
                    && ((IViewHolder) dragObj).getId() == 3001) {
                // Keep the indicator on the item itself.
                 Log.d("TwoWayGallery", "onDragOver: isNoEffectPreset");
                moveIndicator(curScrollX, idToPos(((IViewHolder) dragObj).getId()));
            } else {
                moveIndicator(curScrollX, insertedPos);
                // Near the left band the content moves right to reveal earlier items. Near the
                // right band it moves left, but only while the last item is not attached or still
                // starts more than two item widths before the end.
                if (x < getLeft() + SCROLL_REGION && getAdapter() != null) {
                    scrollRight();
                } else if (x > getRight() - SCROLL_REGION && getAdapter() != null) {
                    int first = getFirstVisiblePosition();
                    View view = getChildAt(getAdapter().getCount() - 1 - first);
                    if(view == null || view.getLeft() > getWidth() - getLayoutParamsWidth() * 2) {
                        scrollLeft();
                    }
                }
            }
        } else {
            // Vertical counterpart: the indicator follows the scrolled y coordinate, and the top
            // and bottom bands auto-scroll.
            moveIndicator(getScrollY() + y, insertedPos);
            if (y < getTop() + SCROLL_REGION && getAdapter() != null) {
                scrollBottom();
            } else if (y > getBottom() - SCROLL_REGION && getAdapter() != null) {
                int first = getFirstVisiblePosition();
                View view = getChildAt(getAdapter().getCount() - 1 - first);
                if(view == null || view.getTop() > getHeight() - getLayoutParamsHeight() * 2) {
                    scrollTop();
                }
            }
        }
    }

    /**
     * Guess the position where the item should be inserted.
     *
     * @param target
     *            The target view.
     * @param x
     *            The x-coordinate of the current location.
     * @param y
     *            The y-coordinate of the current location.
     * @param xOffset
     *            The x-axis offset of the current location.
     * @param yOffset
     *            The y-axis offest of the current location.
     * @return the position where the item should be inserted.
     */
    private int findInsertedPosition(ViewGroup target, int x, int y,
            int xOffset, int yOffset) {
        // While a wave runs, the current indicator slot is returned unchanged, so the slot cannot
        // switch in the middle of an animation.
        if (isWaveRunnableRunning()) {
            return getIndicatorIndex();
        }
        final int insertPostion;
        if (horizontal) {
            insertPostion = findInsertedPositionH(target, x, y, xOffset, yOffset);
        } else {
            insertPostion = findInsertedPositionV(target, x, y, xOffset, yOffset);
        }

        int firstVisiblePosition = getFirstVisiblePosition();
        int lastVisiblePosition = getLastVisiblePosition();

        // In EFFECTS and FRAMES modes, the slot after the last item is clamped to the last one:
        // with 8 items, slot 8 becomes 7.
        boolean effectAtMost = (com.htc.photoenhancer.widget.TwoWayGallery.TwoWayGalleryMode.EFFECTS == mode || com.htc.photoenhancer.widget.TwoWayGallery.TwoWayGalleryMode.FRAMES == mode)
                && (insertPostion == getAdapter().getCount());
        if (effectAtMost) {
            return insertPostion - 1;
        }
        // In TOUCHUP mode with a start offset of 0, slots 1 to 3 are moved to 4.
        boolean reArrangeAtMost = (com.htc.photoenhancer.widget.TwoWayGallery.TwoWayGalleryMode.TOUCHUP == mode) && (0 == mItemStartOffset)
                && (insertPostion >= 1) && (insertPostion <= 3);
        if (reArrangeAtMost) {
            return 4;
        }

        return insertPostion;
    }

    private int findInsertedPositionH(ViewGroup target, int x, int y,
            int xOffset, int yOffset) {
        // Returns a one-based slot for the point, in content coordinates. With no children it
        // returns 1; past the last child it returns that child's slot, plus one when the shrinked
        // position lies beyond the item count.
        int childCount = target.getChildCount();
        int curScrollX = x + target.getScrollX();
        int ret = 0;

        int shrinkedPosition = this.getShrinkedPosition(); // for speeding up.
        int expandedPosition = this.getExpandedPosition(); // for speeding up.

        int itemCount;
        boolean isShrinkedAtMost;
        if (getAdapter() != null) {
            itemCount = getAdapter().getCount();
            isShrinkedAtMost = (shrinkedPosition > itemCount);
        } else {
            itemCount = 0;
            isShrinkedAtMost = false;
        }
        if (childCount <= 0) {
            mRectLeft = 0;
            mRectRight = getLayoutParamsWidth();
            ret = 1;
        } // mRectLeft means the start point of estimating.
        else if (curScrollX >= target.getChildAt(childCount - 1).getRight()) {
            View item = target.getChildAt(childCount - 1);
            mRectLeft = item.getRight();
            mRectRight = getRight();
            ret = (isShrinkedAtMost) ? idToPos(((IViewHolder) item.getTag()).getId()) + 1 : idToPos(((IViewHolder) item.getTag()).getId());
        } else {
            int first = getFirstVisiblePosition();
            int last = getLastVisiblePosition();
            // The first visible item whose right edge is at or past the point decides the slot,
            // and mRectLeft tracks that item's edges for the indicator.
            for (int i = first; i <= last; i++) {
                View item = target.getChildAt(i - first);
                mRectLeft = item.getLeft();
                mRectRight = item.getRight();
                if (curScrollX <= item.getRight()) {
                    // Decide whether the position should be reduced or
                    // increased.
                    int itemId = ((IViewHolder) item.getTag()).getId();
                    // Without a drag state the item's own slot is used. With one, the expanded
                    // item splits at its middle (left half keeps its slot, right half takes the
                    // next, with the indicator edge moved one item on), and items between the
                    // shrinked and expanded positions shift by one toward the gap.
                    if (shrinkedPosition == -1) {
                        ret = idToPos(itemId);
                    } else /* Two sides */{
                        if (isShrinkedAtMost) {
                            if (i == expandedPosition) {
                                if (curScrollX <= item.getLeft()
                                        + item.getWidth() / 2) {
                                    ret = idToPos(itemId);
                                } else {
                                    mRectLeft += getLayoutParamsWidth();
                                    ret = idToPos(itemId) + 1;
                                }
                            } else if (i > expandedPosition) {
                                ret = idToPos(itemId) + 1;
                            } else {
                                ret = idToPos(itemId);
                            }
                        } else if (i == expandedPosition
                                && expandedPosition < shrinkedPosition) { // The first case.
                            if (curScrollX <= item.getLeft()
                                    + item.getWidth() / 2) {
                                ret = idToPos(itemId);
                            } else {
                                mRectLeft += getLayoutParamsWidth();
                                ret = idToPos(itemId) + 1;
                            }
                        } else if (i == expandedPosition) { // The second case.
                            if (curScrollX <= item.getLeft()
                                    + item.getWidth() / 2) {
                                ret = idToPos(itemId) - 1;
                            } else {
                                ret = idToPos(itemId);
                            }
                        } else if (i < expandedPosition
                                && i > shrinkedPosition) { // The third case.
                            if (itemId > 0) {
                                ret = idToPos(itemId) - 1;
                            } else {
                                ret = idToPos(itemId);
                            }
                        } else if (i < expandedPosition
                                && i < shrinkedPosition) { // The fourth case.
                            ret = idToPos(itemId);
                        } else if (i > expandedPosition && i > shrinkedPosition) { // The fifth case.
                            ret = idToPos(itemId);
                        } else if (i > expandedPosition
                                && i < shrinkedPosition) { // The sixth case.
                            if (itemId < itemCount) {
                                ret = idToPos(itemId) + 1;
                            } else {
                                ret = idToPos(itemId);
                            }
                        } else {
                            ret = idToPos(itemId);
                        }
                    } // if (shrinkedPosition == -1)
                    return ret;
                } // if (curScrollX <= item.getRight())
            } // for (int i = first; i <= last; i++)

            // No visible item contains the point: fall back to the last child.
            View item = target.getChildAt(childCount - 1);
            ret = (isShrinkedAtMost) ? idToPos(((IViewHolder) item.getTag()).getId()) + 1 : idToPos(((IViewHolder) item.getTag()).getId());
        } // if (curScrollX >= getChildAt(childCount - 1).getRight())

        return ret;
    }

    private int findInsertedPositionV(ViewGroup target, int x, int y,
            int xOffset, int yOffset) {
        // Vertical counterpart of findInsertedPositionH, testing bottom edges and half heights.
        int childCount = target.getChildCount();
        int curScrollY = y + target.getScrollY();
        int ret = 0;

        int shrinkedPosition = this.getShrinkedPosition(); // for speeding up.
        int expandedPosition = this.getExpandedPosition(); // for speeding up.

        int itemCount;
        boolean isShrinkedAtMost;
        if (getAdapter() != null) {
            itemCount = getAdapter().getCount();
            isShrinkedAtMost = (shrinkedPosition > itemCount);
        } else {
            itemCount = 0;
            isShrinkedAtMost = false;
        }
        if (childCount <= 0) {
            mRectTop = 0;
            mRectBottom = getLayoutParamsHeight();
            ret = 1;
        } // mRectTop means the start point of estimating.
        else if (curScrollY >= target.getChildAt(childCount - 1).getBottom()) {
            View item = target.getChildAt(childCount - 1);
            mRectTop = item.getBottom();
            mRectBottom = getBottom();
            ret = (isShrinkedAtMost) ? idToPos(((IViewHolder) item.getTag()).getId()) + 1 : idToPos(((IViewHolder) item.getTag()).getId());
        } else {
            int first = getFirstVisiblePosition();
            int last = getLastVisiblePosition();
            for (int i = first; i <= last; i++) {
                View item = target.getChildAt(i - first);
                mRectTop = item.getTop();
                mRectBottom = item.getBottom();
                if (curScrollY <= item.getBottom()) {
                    // Decide whether the position should be reduced or
                    // increased.
                    int itemId = ((IViewHolder) item.getTag()).getId();
                    if (shrinkedPosition == -1) {
                        ret = idToPos(itemId);
                    } else /* Two sides */{
                        if (isShrinkedAtMost) {
                            if (i == expandedPosition) {
                                if (curScrollY <= item.getTop()
                                        + item.getHeight() / 2) {
                                    ret = idToPos(itemId);
                                } else {
                                    mRectTop += getLayoutParamsHeight();
                                    ret = idToPos(itemId) + 1;
                                }
                            } else if (i > expandedPosition) {
                                ret = idToPos(itemId) + 1;
                            } else {
                                ret = idToPos(itemId);
                            }
                        } else if (i == expandedPosition
                                && expandedPosition < shrinkedPosition) { // The first case.
                            if (curScrollY <= item.getTop()
                                    + item.getHeight() / 2) {
                                ret = idToPos(itemId);
                            } else {
                                mRectTop += getLayoutParamsHeight();
                                ret = idToPos(itemId) + 1;
                            }
                        } else if (i == expandedPosition) { // The second case.
                            if (curScrollY <= item.getTop()
                                    + item.getHeight() / 2) {
                                ret = idToPos(itemId) - 1;
                            } else {
                                ret = idToPos(itemId);
                            }
                        } else if (i < expandedPosition
                                && i > shrinkedPosition) { // The third case.
                            if (itemId > 0) {
                                ret = idToPos(itemId) - 1;
                            } else {
                                ret = idToPos(itemId);
                            }
                        } else if (i < expandedPosition
                                && i < shrinkedPosition) { // The fourth case.
                            ret = idToPos(itemId);
                        } else if (i > expandedPosition && i > shrinkedPosition) { // The fifth case.
                            ret = idToPos(itemId);
                        } else if (i > expandedPosition
                                && i < shrinkedPosition) { // The sixth case.
                            if (itemId < itemCount) {
                                ret = idToPos(itemId) + 1;
                            } else {
                                ret = idToPos(itemId);
                            }
                        } else {
                            ret = idToPos(itemId);
                        }
                    } // if (shrinkedPosition == -1)
                    return ret;
                } // if (curScrollY <= item.getBottom())
            } // for (int i = first; i <= last; i++)

            // No visible item contains the point: fall back to the last child.
            View item = target.getChildAt(childCount - 1);
            ret = (isShrinkedAtMost) ? idToPos(((IViewHolder) item.getTag()).getId()) + 1 : idToPos(((IViewHolder) item.getTag()).getId());
        } // if (curScrollY >= getChildAt(childCount - 1).getBottom())

        return ret;
    }

    /**
     * Covert the id to the position.
     *
     * @param id
     * @return the position for the given id number.
     */
    private int idToPos(int id) {
        // EFFECTS and FILTER modes find the id's adapter position; other modes take the id as the
        // position. With adapter ids 7, 3 and 9, id 3 maps to slot 2. An unknown id maps to slot
        // 1.
        return (com.htc.photoenhancer.widget.TwoWayGallery.TwoWayGalleryMode.EFFECTS == getMode()
                || com.htc.photoenhancer.widget.TwoWayGallery.TwoWayGalleryMode.FILTER == getMode())
                ? (getPositionById(id) + 1)
                : (id + 1);
    }

    /**
     * Covert the position to the id.
     *
     * @param pos
     * @return the id for the given position.
     */
    private int posToId(int pos) {
        // Only removes the one-based offset; doRearrange turns the result into an id through the
        // adapter where the mode needs it.
        return pos - 1;
    }

    /**
     * True from WaveRunnable.start until its end; moveIndicator then ignores new slots, and
     * findInsertedPosition keeps the current one.
     */
    boolean mWaveRunnableRunning = false;
    int mExpandedPos = -1;
    /**
     * Both expanded sizes start at twice the item length minus one; resources are available here
     * because the superclass constructor has already run.
     */
    int mExpandedWidth = getLayoutParamsWidth() * 2 - 1;
    int mExpandedHeight = getLayoutParamsHeight() * 2 - 1;
    int mReducedPos = -1;
    /**
     * Set by WaveRunnable.start and narrowed as the wave runs.
     */
    int mReducedWidth;
    int mReducedHeight;
    /**
     * One pixel along the scroll axis for the shrinked slot.
     */
    private int mShrinkedWidth = 1;
    private int mShrinkedHeight = 1;
    int mShrinkedPos = -1;
    /**
     * One-based slot where the indicator currently opens a gap.
     */
    private int mIndicatorIndex = -1;
    private int mLastIndicatorIndex = -1;
    /**
     * When set, the end of the next wave clears the shrinked position and runs onAnimationEnd.
     */
    boolean mLateShrinkedFlag = false;

    private void moveIndicator(int curScrollX, int insertedPos) {
        // A gap moves only when the item before the slot is attached, the slot differs from the
        // current one, and no wave is running. A slot at or before the shrinked position widens
        // the item one before it, a later slot the item at its number: with shrinked 4, slot 3
        // expands 2 and slot 6 expands 6.
        if (getChildAt(insertedPos - getFirstVisiblePosition() - 1) != null) {
            if (getIndicatorIndex() != insertedPos && !isWaveRunnableRunning()) {
                if (insertedPos <= getShrinkedPosition()) {
                    setExpandedPosition(insertedPos - 1);
                    setLastIndicatorIndex(getIndicatorIndex());
                    setIndicatorIndex(insertedPos);
                } else {
                    setExpandedPosition(insertedPos);
                    setLastIndicatorIndex(getIndicatorIndex());
                    setIndicatorIndex(insertedPos);
                }
                startWaveRunnable();
            }
        } else if (getAdapter() != null
                && insertedPos == (getAdapter().getCount() + 1)
                && getChildAt(insertedPos - getFirstVisiblePosition() - 2) != null
                && getIndicatorIndex() != insertedPos
                && !isWaveRunnableRunning()) {
            if (insertedPos <= getShrinkedPosition()) {
                setExpandedPosition(insertedPos - 1);
                setLastIndicatorIndex(getIndicatorIndex());
                setIndicatorIndex(insertedPos);
            } else {
                setExpandedPosition(insertedPos - 1);
                setLastIndicatorIndex(getIndicatorIndex());
                setIndicatorIndex(insertedPos);
            }
            startWaveRunnable();
        }
    }

    /**
     * Width in pixels of the edge bands that trigger auto-scrolling; each speed is a fraction of
     * the captured item size per drag-over event, so an item of 100 scrolls by 50.
     */
    final int SCROLL_REGION = 60;
    final double LEFT_SCROLL_SPEED = 0.5;
    final double RIGHT_SCROLL_SPEED = 0.5;
    final double TOP_SCROLL_SPEED = 0.5;
    final double BOTTOM_SCROLL_SPEED = 0.5;

    public void scrollRight() {
        Log.d("TwoWayGallery", "scrollRight()");
        // A positive distance moves the content toward the right, revealing earlier items.
        scrollBy((int) (mOriginalWidth * RIGHT_SCROLL_SPEED));
    }

    public void scrollLeft() {
        Log.d("TwoWayGallery", "scrollLeft()");
        // A negative distance moves the content left, revealing later items.
        scrollBy(-(int) (mOriginalWidth * LEFT_SCROLL_SPEED));
    }

    public void scrollBottom() {
        Log.d("TwoWayGallery", "scrollBottom()");
        // A positive distance moves the content down, revealing earlier items.
        scrollBy((int) (mOriginalHeight * BOTTOM_SCROLL_SPEED));
    }

    public void scrollTop() {
        Log.d("TwoWayGallery", "scrollTop()");
        // A negative distance moves the content up, revealing later items.
        scrollBy(-(int) (mOriginalHeight * TOP_SCROLL_SPEED));
    }

    public void scrollBy(int distance) {
        // Moves the children through a distance scroll; the view's own scroll offset stays
        // unchanged. Zero is ignored, and so is any request made while a partial fling runs.
        if(distance != 0) {
            mFlingRunnable.startUsingDistance(distance);
        }
    }

    @Override
    public void onObjDragExit(DragSource source, int x, int y,
            int xOffset, int yOffset, Object dragObj, ViewGroup parent) {
        // Leaving the gallery only hides the indicator; drag state and sizes stay until the drop
        // or the next drag.
        removeIndicator();
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset,
            int yOffset, Object dragObj) {
        // Item 3001 in EFFECTS mode cannot be dropped on the gallery.
        if (com.htc.photoenhancer.widget.TwoWayGallery.TwoWayGalleryMode.EFFECTS == mode
                && ((IViewHolder) dragObj).getId() == 3001) {
            return false;
        } else {
            return true;
        }

    }

    // ///////////////////////////////////////////////////////////////////
    // For IEnhancerDrawObject
    // ///////////////////////////////////////////////////////////////////
    private void initMember() {
        // Captures the first child's size on the first call only; the flag is not reset, so later
        // calls keep the first size. It throws when no child is attached.
        if (!mIsInit) {
            View child = getChildAt(0);

            if (child == null) {
                throw new IllegalArgumentException(
                        "There should be AT LEAST ONE element in the TAB.");
            } else {
                mOriginalWidth = child.getWidth();
                mOriginalHeight = child.getHeight();
                mIsInit = true;
            }
        }
    }

    private void createGreenIndicator() {
        // Turns the indicator on and requests a redraw so that drawRect can place it.
        mShowIndicator = true;
        invalidate();

    }

    private boolean mIsInit = false;

    private WaveRunnable mWaveRunnable = new WaveRunnable(this);

    void setExpandedPosition(int position) {
        // The expanded size is reset only when no position was expanded before, so switching
        // between positions keeps the size the wave is animating.
        if (mExpandedPos == -1) {
            if (horizontal)
                mExpandedWidth = getLayoutParamsWidth() * 2 - 1;
            else
                mExpandedHeight = getLayoutParamsHeight() * 2 - 1;
        }
        mExpandedPos = position;
    }


    @Override
    public void setShrinkedPosition(int position) {
        // The indicator and last-indicator slots move to the shrinked item's own slot, and any
        // reduced position is cleared; -1 leaves the indicators alone.
        mShrinkedPos = position;
        if (mShrinkedPos != -1) {
            setIndicatorIndex(mShrinkedPos + 1);
            setLastIndicatorIndex(mShrinkedPos + 1);
        }
        mReducedPos = -1;
    }

    @Override
    public void setShrinkedPosition(int position, boolean needWave) {
        // When needWave is set, a layout is requested so that the new sizes take effect.
        setShrinkedPosition(position);
        if (needWave) {
            requestLayout();
        }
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

    /**
     * When set, ending a partial fling first moves the remaining distance at once instead of just
     * stopping.
     */
    boolean mIsForceStop = false;

    void setIndicatorIndex(int index) {
        mIndicatorIndex = index;
    }

    int getIndicatorIndex() {
        return mIndicatorIndex;
    }

    void setLastIndicatorIndex(int index) {
        mLastIndicatorIndex = index;
    }

    int getExpandedWidth() {
        return mExpandedWidth;
    }

    int getExpandedHeight() {
        return mExpandedHeight;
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

    int getLayoutParamsWidth() {
        // Base item length, read from resources on every call.
        return getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_width);
    }

    int getLayoutParamsHeight() {
        return getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_height);
    }

    @Override
    public void setLateShrinkedFlag() {
        mLateShrinkedFlag = true;
    }

    void startWaveRunnable() {
        mWaveRunnable.start();
    }

    boolean isWaveRunnableRunning() {
        return mWaveRunnableRunning;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // After focus moves to a child, the row scrolls so that the focused view is fully visible:
        // a right edge at 520 in a 480-wide gallery scrolls by -40.
        super.requestChildFocus(child, focused);

        View selectedView = findFocus();
        if (selectedView != null) {
            if(selectedView.getRight() > getWidth()) {
                scrollBy(getWidth() - selectedView.getRight());
            } else if(selectedView.getLeft() < 0) {
                scrollBy(0 - selectedView.getLeft());
            }
        }
    }

    private int getPositionById(long id) {

        // Linear scan of the adapter ids; with no adapter or no match the result is 0, the same as
        // a match at the first item.
        SpinnerAdapter adapter = getAdapter();
        int pos = 0;
        if (adapter != null) {
            int size = adapter.getCount();
            for (int i = 0; i < size; i++) {

                if (adapter.getItemId(i) == id) {
                    pos = i;
                    break;
                }
            }
        }
        return pos;
    }
    private long getIdByPosition(int pos) {
        SpinnerAdapter adapter = getAdapter();
        // Without an adapter the position itself is returned as the id.
        return (adapter != null) ? adapter.getItemId(pos) : pos;
    }

   @Override
   public void setAdapter(SpinnerAdapter adapter) {
       super.setAdapter(adapter);
       // A new adapter lays out from item 0 rather than the previous first position.
       mFirstPosition = 0;
   }

    /**
     * Drives the gallery's scrolls by posting itself on the gallery. One Scroller serves flings
     * and distance scrolls that move every child; the other, linear and 500 ms long, serves
     * partial flings that move only the children in mFrom up to mTo. mIsPartialFling selects which
     * one a step reads.
     */
    private static class FlingRunnable
      implements Runnable
    {
      /**
       * Adapter position range moved by the partial fling: first included, second excluded.
       */
      private int mFrom;
      /**
       * Whether each partial step refills the side that opened up.
       */
      boolean mIsRequiredFill;
      private boolean mIsPartialFling;
      /**
       * Scroller position at the previous step; each step moves the children by the difference.
       */
      private int mLastFlingX;
      private int mLastFlingY;
      private boolean mOnFling;
      private Scroller mPartialScroller;
      Scroller mScroller;
      private int mTo;
      final TwoWayGallery mGallery;

      public FlingRunnable(TwoWayGallery gallery)
      {
        this.mGallery = gallery;
        this.mOnFling = false;
        this.mIsPartialFling = false;
        this.mScroller = new Scroller(gallery.getContext());
        LinearInterpolator interpolator = new LinearInterpolator();
        this.mPartialScroller = new Scroller(gallery.getContext(), interpolator);
      }

      /**
       * Removes any queued step, so only one chain of posts runs at a time.
       */
      private void startCommon()
      {
        this.mGallery.removeCallbacks(this);
        this.mOnFling = true;
        Log.i("TwoWayGallery", "Fling ");
      }

      public boolean isPartialFling()
      {
        return this.mIsPartialFling;
      }

      final void endFling(boolean scrollIntoSlots)
      {
        // Both kinds end by force-finishing their own scroller.
        if (this.mIsPartialFling)
        {
          if (this.mGallery.mIsForceStop)
          {
            // Move straight to the end of the partial scroll, covering the remaining distance
            if (this.mGallery.horizontal)
            {
              int distance = 2 * this.mPartialScroller.getFinalX() - this.mPartialScroller.getStartX() - this.mPartialScroller.getCurrX();
              this.mGallery.trackMotionScroll(this.mFrom, this.mTo, distance, this.mIsRequiredFill);
            }
            else
            {
              int distance = 2 * this.mPartialScroller.getFinalY() - this.mPartialScroller.getStartY() - this.mPartialScroller.getCurrY();
              this.mGallery.trackMotionScroll(this.mFrom, this.mTo, distance, this.mIsRequiredFill);
            }
          }
          this.mPartialScroller.forceFinished(true);
        }
        else
        {
          this.mScroller.forceFinished(true);
        }
        if (true == this.mGallery.DEBUG)
          Log.d("TwoWayGallery", "stop: scrollIntoSlots=" + scrollIntoSlots);
        // The partial flag is cleared before onAnimationEnd, so scrolls started from there are not
        // refused, and the first-position advance made by detaching is then undone.
        if (this.mIsPartialFling)
        {
          this.mIsPartialFling = false;
          this.mGallery.onAnimationEnd();
          if (this.mGallery.mNeedModify)
          {
            this.mGallery.mFirstPosition -= this.mGallery.mDetachCounter;
            this.mGallery.mNeedModify = false;
          }
        }
        this.mIsRequiredFill = false;
        this.mOnFling = false;
        Log.i("TwoWayGallery", "Fling end");
      }

      @Override
      public void run()
      {
        // An empty gallery ends the fling at once.
        if (this.mGallery.mItemCount == 0)
        {
          endFling(true);
          return;
        }
        this.mGallery.mShouldStopFling = false;
        Scroller scroller;
        if (this.mIsPartialFling)
          scroller = this.mPartialScroller;
        else
          scroller = this.mScroller;
        boolean more = scroller.computeScrollOffset();
        if (this.mGallery.horizontal)
        {
          int x = scroller.getCurrX();
          // The difference runs from the previous position to the current one, so a scroller
          // moving toward lower values moves the children forward.
          int delta = this.mLastFlingX - x;
          if (true == this.mGallery.DEBUG)
            Log.d("TwoWayGallery", "x=" + x + " ,mLastFlingX=" + this.mLastFlingX + " ,delta=" + delta);
          // A regular fling moves at most one view width per step
          if (delta <= 0)
          {
            this.mGallery.mDownTouchPosition = this.mGallery.getChildCount() - 1 + this.mGallery.mFirstPosition;
            if (!this.mIsPartialFling)
              delta = Math.max(-(this.mGallery.getWidth() - this.mGallery.getPaddingRight() - this.mGallery.getPaddingLeft() - 1), delta);
          }
          else
          {
            this.mGallery.mDownTouchPosition = this.mGallery.mFirstPosition;
            if (!this.mIsPartialFling)
              delta = Math.min(this.mGallery.getWidth() - this.mGallery.getPaddingLeft() - this.mGallery.getPaddingRight() - 1, delta);
          }
          // The next step is posted only while the scroller has more to do and no fill has asked
          // to stop.
          if (!this.mIsPartialFling)
            this.mGallery.trackMotionScroll(delta);
          else
            this.mGallery.trackMotionScroll(this.mFrom, this.mTo, delta, this.mIsRequiredFill);
          if (more && !this.mGallery.mShouldStopFling)
          {
            this.mLastFlingX = x;
            this.mGallery.post(this);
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
            this.mGallery.mDownTouchPosition = this.mGallery.mFirstPosition;
            if (!this.mIsPartialFling)
              delta = Math.min(this.mGallery.getHeight() - this.mGallery.getPaddingTop() - this.mGallery.getPaddingBottom() - 1, delta);
          }
          else
          {
            this.mGallery.mDownTouchPosition = this.mGallery.getChildCount() - 1 + this.mGallery.mFirstPosition;
            if (!this.mIsPartialFling)
              delta = Math.max(-(this.mGallery.getHeight() - this.mGallery.getPaddingBottom() - this.mGallery.getPaddingTop() - 1), delta);
          }
          if (!this.mIsPartialFling)
            this.mGallery.trackMotionScroll(delta);
          else
            this.mGallery.trackMotionScroll(this.mFrom, this.mTo, delta, this.mIsRequiredFill);
          if (more && !this.mGallery.mShouldStopFling)
          {
            this.mLastFlingY = y;
            this.mGallery.post(this);
          }
          else
          {
            endFling(true);
          }
        }
      }

      public void startPartialUsingDistance(int from, int to, int distance, boolean isRequiredFill)
      {
        if (distance != 0)
        {
          // Whatever runs is ended first; the partial scroll then moves the items from..to linearly.
          endFling(false);
          this.mIsPartialFling = true;
          this.mIsRequiredFill = isRequiredFill;
          startCommon();
          if (this.mGallery.horizontal)
          {
            this.mLastFlingX = 0;
            this.mPartialScroller.startScroll(0, 0, -distance, 0, 500);
          }
          else
          {
            this.mLastFlingY = 0;
            this.mPartialScroller.startScroll(0, 0, 0, -distance, 500);
          }
          this.mFrom = from;
          this.mTo = to;
          // A new partial fling starts with no detached children counted and asks its end to undo
          // the first-position change.
          this.mGallery.mDetachCounter = 0;
          this.mGallery.mNeedModify = true;
          this.mGallery.post(this);
        }
      }

      public void startUsingDistance(int distance)
      {
        // Ignored while a partial fling runs or for a zero distance. A distance of 200 moves the
        // children 200 toward the right or bottom over mAnimationDuration.
        if ((this.mIsPartialFling) || (distance == 0))
          return;
        if (true == this.mGallery.DEBUG)
          Log.d("TwoWayGallery", "startUsingDistance: distance=" + distance);
        startCommon();
        if (this.mGallery.horizontal)
        {
          this.mLastFlingX = 0;
          this.mScroller.startScroll(0, 0, -distance, 0, this.mGallery.mAnimationDuration);
        }
        else
        {
          this.mLastFlingY = 0;
          this.mScroller.startScroll(0, 0, 0, -distance, this.mGallery.mAnimationDuration);
        }
        this.mGallery.post(this);
      }

      public void startUsingVelocity(int initialVelocity)
      {
        // A negative velocity starts at Integer.MAX_VALUE and a positive one at 0, so the fling
        // always has room inside its 0 to MAX_VALUE bounds.
        if ((this.mIsPartialFling) || (initialVelocity == 0))
          return;
        if (true == this.mGallery.DEBUG)
          Log.d("TwoWayGallery", "startUsingVelocity: initialVelocity=" + initialVelocity);
        startCommon();
        if (this.mGallery.horizontal)
        {
          int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
          this.mLastFlingX = initialX;
          this.mScroller.fling(initialX, 0, initialVelocity, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
        }
        else
        {
          int initialY = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
          this.mLastFlingY = initialY;
          this.mScroller.fling(0, initialY, 0, initialVelocity, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
        }
        this.mGallery.post(this);
      }

      public void stop(boolean scrollIntoSlots)
      {
        // The queued step is removed before ending, and the drag controller's own animation is
        // stopped as well.
        this.mGallery.removeCallbacks(this);
        endFling(scrollIntoSlots);
        if (this.mGallery.mDragger != null)
        {
          // The host's drop animation is stopped together with the fling.
          this.mGallery.mDragger.onStopAnimation(scrollIntoSlots);
        }
      }
    }

    /**
     * Animates the opening of a gap: the expanded slot grows from one item length to twice the
     * length minus one, while the previously expanded slot shrinks by the same amount over 200 ms,
     * with one layout per frame. With an item length of 100, after 100 ms the target is 49, giving
     * an expanded slot of 149 and a reduced one of 150.
     */
    private static class WaveRunnable
      implements Runnable
    {
      private int mDistance;
      private int mMode;
      private int mMovedDistance;
      private long mStartTime;
      final TwoWayGallery mGallery;

      WaveRunnable(TwoWayGallery gallery)
      {
        this.mGallery = gallery;
        this.mMode = 0;
        this.mDistance = 0;
        this.mStartTime = SystemClock.uptimeMillis();
      }

      private void changeWidthHeight(int step)
      {
        if (this.mGallery.horizontal)
        {
          this.mGallery.mExpandedWidth += step;
          this.mGallery.mReducedWidth -= step;
        }
        else
        {
          this.mGallery.mExpandedHeight += step;
          this.mGallery.mReducedHeight -= step;
        }
        this.mGallery.requestLayout();
      }

      private void end()
      {
        // The final sizes are set directly, so missed frames never leave a partial size. A pending
        // late shrink clears the shrinked position and runs onAnimationEnd instead of a plain
        // layout.
        this.mGallery.removeCallbacks(this);
        if (this.mGallery.horizontal)
        {
          this.mGallery.mExpandedWidth = 2 * this.mGallery.getLayoutParamsWidth() - 1;
          this.mGallery.mReducedWidth = this.mGallery.getLayoutParamsWidth();
        }
        else
        {
          this.mGallery.mExpandedHeight = 2 * this.mGallery.getLayoutParamsHeight() - 1;
          this.mGallery.mReducedHeight = this.mGallery.getLayoutParamsHeight();
        }
        this.mMode = 0;
        this.mGallery.mWaveRunnableRunning = false;
        if (this.mGallery.mLateShrinkedFlag)
        {
          this.mGallery.mLateShrinkedFlag = false;
          this.mGallery.setShrinkedPosition(-1);
          this.mGallery.onAnimationEnd();
        }
        else
        {
          this.mGallery.requestLayout();
        }
      }

      // Linear progress over 200 ms
      private int getTargetDistance()
      {
        long now = SystemClock.uptimeMillis();
        if (now - this.mStartTime >= 200L)
          return this.mDistance;
        // With a distance of 99 and 50 ms elapsed, the target is 99 * 50 / 200 = 24.
        long distance = this.mDistance;
        long elapsed = now - this.mStartTime;
        return (int)(distance * elapsed / 200L);
      }

      private void startCommon()
      {
        // A wave still running is ended first, so the new one starts from settled sizes.
        if (this.mMode == 1)
          end();
        this.mGallery.removeCallbacks(this);
      }

      @Override
      public void run()
      {
        // Mode 0 means no wave is active. When the target reaches the full distance, end sets the
        // final sizes instead of applying a last step.
        if (this.mMode == 0)
        {
          end();
          return;
        }
        int targetDistance = getTargetDistance();
        if (targetDistance == this.mDistance)
        {
          end();
          return;
        }
        changeWidthHeight(targetDistance - this.mMovedDistance);
        this.mMovedDistance = targetDistance;
        this.mGallery.post(this);
      }

      public void start()
      {
        startCommon();
        // Both sizes start at one item length. The reduced position becomes the first attached
        // child longer than one and a half item lengths, which is the slot expanded by the
        // previous wave, and its length restarts at twice the length minus one. If none is found,
        // the reduced position stays -1.
        this.mGallery.mReducedPos = -1;
        if (this.mGallery.horizontal)
        {
          this.mGallery.mReducedWidth = this.mGallery.getLayoutParamsWidth();
          this.mGallery.mExpandedWidth = this.mGallery.getLayoutParamsWidth();
        }
        else
        {
          this.mGallery.mReducedHeight = this.mGallery.getLayoutParamsHeight();
          this.mGallery.mExpandedHeight = this.mGallery.getLayoutParamsHeight();
        }
        int firstVisiblePosition = this.mGallery.getFirstVisiblePosition();
        int count = this.mGallery.getChildCount();
        if (this.mGallery.getAdapter() != null)
          count = this.mGallery.getAdapter().getCount();
        // Find the currently expanded child, which will shrink back
        if (this.mGallery.horizontal)
        {
          for (int position = firstVisiblePosition; position <= count; position++)
          {
            View child = this.mGallery.getChildAt(position - firstVisiblePosition);
            if ((child != null) && (child.getWidth() > 3 * this.mGallery.getLayoutParamsWidth() / 2))
            {
              this.mGallery.mReducedPos = position;
              this.mGallery.mReducedWidth = 2 * this.mGallery.getLayoutParamsWidth() - 1;
              break;
            }
          }
        }
        else
        {
          for (int position = firstVisiblePosition; position <= count; position++)
          {
            View child = this.mGallery.getChildAt(position - firstVisiblePosition);
            if ((child != null) && (child.getHeight() > 3 * this.mGallery.getLayoutParamsHeight() / 2))
            {
              this.mGallery.mReducedPos = position;
              this.mGallery.mReducedHeight = 2 * this.mGallery.getLayoutParamsHeight() - 1;
              break;
            }
          }
        }
        this.mStartTime = SystemClock.uptimeMillis();
        // The wave always covers the item length minus one and starts its clock now.
        if (this.mGallery.horizontal)
          this.mDistance = this.mGallery.getLayoutParamsWidth() - 1;
        else
          this.mDistance = this.mGallery.getLayoutParamsHeight() - 1;
        this.mMovedDistance = 0;
        this.mMode = 1;
        this.mGallery.mWaveRunnableRunning = true;
        this.mGallery.post(this);
      }
    }
}
