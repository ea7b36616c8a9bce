/*
 * Lays out adapter items as one row or one column of views and scrolls them by touch, fling, d-pad
 * and drag autoscroll. It also lets the user long-press an item and drag it to a new slot or onto
 * a footer button. Gesture callbacks move the children through trackMotionScroll and
 * FlingRunnable, and each layout rebuilds the children from mFirstPosition with makeAndAddView and
 * the fill methods. During a drag, the shrinked, expanded and reduced positions give chosen
 * children special sizes, WaveRunnable animates those sizes, and findInsertedPosition turns a
 * pointer coordinate into a 1-based slot. Finished rearranges, removals and custom actions go as
 * messages to the Handler from setHandler, which must be set before a long press or drop reaches
 * the gallery.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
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
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.EnhancerFooterButton;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.utility.PresetStore;

/**
 * The gallery is both the drag source and a drop target for its own items, and the constructor
 * makes it its own item long-click listener, so a long press ends up in onItemLongClick.
 */
public class TwoWayGallery extends EnhancerAbsSpinner implements GestureDetector.OnGestureListener,
        DragSource, DropObject, EnhancerAdapterView.OnItemLongClickListener, ITwoWayGallery
{
    private static final String TAG = "TwoWayGallery";

    /**
     * Starting value of mDragItemPos before any item has been long-pressed.
     */
    private static final int INVALID_POSITION = -1;

    /**
     * Values of mDragMode. onAnimationEnd runs doRearrange for REARRANGE and doRemove for REMOVE.
     * REMOVE and CUSTOM_ACTION also make onDropCompleted treat the drop as handled even when the
     * slot did not change.
     */
    private static final int DRAG_MODE_NONE = -1;
    private static final int DRAG_MODE_REARRANGE = 1;
    private static final int DRAG_MODE_REMOVE = 2;
    private static final int DRAG_MODE_CUSTOM_ACTION = 3;

    /**
     * Compared with EnhancerFooterButton.getAction() in doAnimationForDifferentTarget; any other
     * action value is ignored there.
     */
    private static final int DROP_ACTION_REMOVE = 1;
    private static final int DROP_ACTION_ADJUST = 2;

    /**
     * Message codes sent to mHandler; the gallery only sends them and leaves their handling to the
     * owner of the Handler.
     */
    private static final int MSG_TOUCHUP_MSG_DRAG_START = 101;
    private static final int MSG_ANIMATE_DROP_END = 102;
    private static final int MSG_TOUCHUP_MSG_REARRANGE = 103;
    private static final int MSG_TOUCHUP_MSG_DELETE = 104;
    private static final int MSG_TOUCHUP_MSG_CUSTOM_ACTION = 105;
    private static final int MSG_DOWN_DRAG_MODE = 1019;
    private static final int MSG_UP_DRAG_MODE = 1020;

    /** Id of the "no effect" preset, which cannot be dragged or dropped on. */
    private static final int NO_EFFECT_PRESET_ID = 3001;

    /** Duration of the indicator wave animation, in milliseconds. */
    private static final int ANIMATION_DURATION = 200;

    /**
     * Running extents of reused children. Each layout resets them to 0, and makeAndAddView widens
     * them from the old edges of views taken back from the recycler.
     */
    private int mBottomMost;
    private EnhancerAdapterView.AdapterContextMenuInfo mContextMenuInfo;
    /**
     * Counts leading children detached since the last partial fling started. endFling subtracts it
     * from mFirstPosition when mNeedModify is set, and startPartialUsingDistance resets it to 0.
     */
    int mDetachCounter;
    /**
     * Drawn at each divider spot only when it is non-null and mIsDividerEnabled is true.
     */
    private Drawable mDivider;
    /**
     * Cross-axis offset that centres the divider in the gallery thickness, computed in
     * setHorizontal; a 120 px gallery and an 80 px divider give (120 - 80) / 2 = 20.
     */
    private int mDividerOffset;
    /**
     * The position of the item that received the user's most recent down touch
     */
    private int mDownTouchPosition;
    /**
     * The view of the item that received the user's most recent down touch
     */
    private View mDownTouchView;
    /**
     * View of the item being dragged. makeAndAddView swaps in any new view carrying the same
     * holder id and hides it, so the item stays invisible across layouts until onDropAnimationEnd
     * shows it again or lets it go.
     */
    private View mDragItemView;
    /**
     * Chooses what onAnimationEnd does. initFlags resets it to DRAG_MODE_NONE at drag start and at
     * each drop, and onAnimationEnd resets it after acting.
     */
    private int mDragMode;
    /**
     * Null until setDragComponent; every use of it is null-checked.
     */
    private DragController mDragger;
    /**
     * Leading-edge coordinate of the first child, captured at the start of layout. The rebuilt
     * first view is shifted by it, so a plain relayout keeps the row where it was.
     */
    private int mFirstItemX;
    private int mFirstItemY;
    /**
     * Gravity for the gallery.
     */
    private int mGravity;
    /**
     * Receives every drag and drop message and is used without a null check, so setHandler must
     * run before a long press or a drop.
     */
    private Handler mHandler;
    /**
     * mIsDrop and mIsRemove form a two-step handshake. A layout that sees mIsDrop switches to
     * mIsRemove, and the next draw calls mDragger.onRemoveIndicator once and clears mIsRemove.
     */
    private boolean mIsDrop;
    /**
     * True until the first onScroll after a down event; only that first scroll posts the delayed
     * runnable that lifts selection suppression.
     */
    private boolean mIsFirstScroll;
    private boolean mIsRemove;
    /**
     * Result reported by onDropCompleted; initFlags sets it back to true at each drag start and
     * drop.
     */
    private boolean mIsSuccessful;
    private int mLeftMost;
    /**
     * Decides how holder ids map to slots: EFFECTS and FILTER look ids up in the adapter, and the
     * other modes treat the id as a position.
     */
    private TwoWayGalleryMode mMode;
    /**
     * Set when a partial fling starts and cleared by endFling once it has corrected mFirstPosition
     * by mDetachCounter.
     */
    boolean mNeedModify;
    /**
     * Size of the first child, captured once by initMember. It sets the autoscroll step and the
     * distance doTranslateAnimation shifts items by.
     */
    private int mOriginalHeight;
    private int mOriginalWidth;
    /**
     * Queried only in EFFECTS mode when a drag starts, to flag whether the dragged preset is a
     * default one or the no-effect preset.
     */
    private PresetStore mPresetStore;
    /**
     * If true, we have received the "invoke" (center or enter button) key down
     * event. When this is true, we expect another KEY_UP event so we can
     * perform a click.
     */
    private boolean mReceivedInvokeKeyDown;
    /**
     * Bounds of the drag slot. They start from the long-pressed view and are then updated by
     * findInsertedPositionH/V to the slot under the pointer; isDrawRect may also pull mRectLeft or
     * mRectTop back onto a divider line.
     */
    private int mRectBottom;
    private int mRectLeft;
    private int mRectRight;
    private int mRectTop;
    /**
     * Size of the slot giving back its extra space while WaveRunnable runs; setChildLayoutParams
     * applies it to the child at mReducedPos.
     */
    private int mReducedHeight;
    private int mReducedWidth;
    /**
     * Holder id of the item dropped on a footer button, or the adapter count when the drag view
     * was already gone; doRemove turns it into a position and sends it with the delete message.
     */
    private int mRemoveId;
    /**
     * Range last passed to doTranslateAnimation, after its swap and shift for backward moves.
     */
    int mReorderFrom;
    int mReorderTo;
    private int mRightMost;
    /**
     * Reference to the currently selected child
     */
    private View mSelectedChild;
    /**
     * Set by the fill methods when they find no children, and reset at the top of each
     * FlingRunnable frame; when set, the frame ends the fling instead of posting another.
     */
    private boolean mShouldStopFling;
    /**
     * drawRect does its work only while this is true; drag enter sets it and drag exit clears it.
     */
    private boolean mShowIndicator;
    /**
     * If true, do not callback to item selected listener.
     */
    private boolean mSuppressSelectionChanged;
    /**
     * 1-based slot computed at the last drop; compared with mDragItemPos to tell whether the item
     * actually moved.
     */
    int mToPos;
    private int mTopMost;
    /**
     * The alpha of items that are not selected.
     */
    private float mUnselectedAlpha;
    /**
     * Spacing between items.
     */
    private int mSpacing = 0;
    /**
     * The animation duration to use when this gallery scrolls by a distance.
     */
    private int mAnimationDuration = 400;
    private boolean mIsTouchDown = false;
    private boolean mIsHorizontalMode = true;
    /**
     * When false, selection callbacks are held back while scrolling or flinging and delivered
     * afterwards.
     */
    private boolean mShouldCallbackDuringFling = true;
    /**
     * When true, tapping an item other than the selected one clicks it and selects it.
     */
    private boolean mShouldCallbackOnUnselectedItemClick = true;
    /**
     * Allocated on first use by drawRect and reused after that.
     */
    private Rect mFocusRect = null;
    private boolean mIsBounceable = true;
    /**
     * When false, setSelectedPositionInt always stores -1, so no child is shown as selected.
     */
    private boolean mIsItemFocusable = true;
    /**
     * Only non-negative values are stored. In TOUCHUP mode a value of 0 makes findInsertedPosition
     * turn slots 1 to 3 into slot 4.
     */
    private int mItemStartOffset = -1;
    /**
     * Set once initMember has captured the first child's size. Nothing clears it, so later size
     * changes of the child are not picked up.
     */
    private boolean mIsInit = false;
    /**
     * If the user is currently dragging something.
     */
    private boolean mIsDrag = false;
    /**
     * One-shot flag: the next layout done outside a drag calls showExtremeItem, which clears it.
     */
    private boolean mIsItemClick = false;

    /**
     * Width in pixels of the band at each end of the gallery where dragging over it triggers an
     * autoscroll.
     */
    final int SCROLL_REGION = 60;
    /**
     * Fraction of the captured item size scrolled per drag-over event in the edge band; with a 144
     * px item, 0.5 gives a 72 px step.
     */
    final double LEFT_SCROLL_SPEED = 0.5;
    final double RIGHT_SCROLL_SPEED = 0.5;
    final double TOP_SCROLL_SPEED = 0.5;
    final double BOTTOM_SCROLL_SPEED = 0.5;

    /**
     * 1-based slot of the dragged item, found by idToPos from its holder id; posToId turns it back
     * into a 0-based position.
     */
    private int mDragItemPos = INVALID_POSITION;
    /**
     * When true, endFling applies the rest of a partial move at once before finishing the partial
     * scroller.
     */
    private boolean mIsForceStop = false;
    /*
     * Size of the expanded slot, which includes the shrinked sign position
     * when one item is shrinked.
     */
    private int mExpandedWidth = 0;
    /**
     * Size of the slot after the dragged item while a drag runs; setExpandedPosition and
     * setItemType set it to twice an item minus 1 px.
     */
    private int mExpandedHeight = 0;
    /**
     * Size given to the dragged item's own slot; with the default of 1 px that item collapses
     * almost fully while its expanded neighbour takes its space.
     */
    private int mShrinkedWidth = 1;
    private int mShrinkedHeight = 1;

    /** indicator sign index **/
    private int mIndicatorIndex = -1;
    /**
     * Previous indicator slot, saved by moveIndicator before it changes the current one.
     */
    private int mLastIndicatorIndex = -1;

    /**
     * 0-based position of the dragged item during a drag, -1 otherwise; setChildLayoutParams
     * applies special sizes only while it is not -1.
     */
    int mShrinkedPos = -1;
    /**
     * 0-based position whose slot is widened to hold the gap; moveIndicator moves it as the
     * pointer crosses slots.
     */
    int mExpandedPos = -1;
    /**
     * keep last reducedPos for consume shrinked animation correctly.
     */
    int mReducedPos = -1;
    /**
     * When set, the next WaveRunnable.end clears the shrinked position and runs onAnimationEnd, so
     * a pending rearrange or remove waits for the gap animation to finish.
     */
    private boolean mLateShrinkedFlag = false;

    /**
     * Executes the delta scrolls from a fling or scroll movement
     */
    private FlingRunnable mFlingRunnable = new FlingRunnable();

    /**
     * Posted 250 ms after the first scroll of a gesture when callbacks are held back during
     * flings. onFling removes it, so a fling keeps the suppression past that delay.
     */
    private Runnable mDisableSuppressSelectionChangedRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mSuppressSelectionChanged = false;
            selectionChanged();
        }
    };

    private boolean mIsDividerEnabled = false;
    /**
     * While true, findInsertedPosition reports the stored indicator index instead of measuring
     * children, and moveIndicator does not retarget, so children whose sizes are mid-animation are
     * not used for hit testing.
     */
    private boolean mWaveRunnableRunning = false;
    private WaveRunnable mWaveRunnable = new WaveRunnable();
    /**
     * 1 selects the small item-count resource in getItemWidth; any other value selects the large
     * one.
     */
    private int mItemType = 0;
    /**
     * Cached item width. 0 means not yet computed, and onConfigurationChanged and setItemType
     * force a recompute.
     */
    private int mItemWidth = 0;
    /**
     * Helper for detecting touch gestures.
     */
    private GestureDetector mGestureDetector;
    /**
     * Gate for onLongPress. It stays false until setAcceptLongClick(true), so detector long
     * presses are ignored by default.
     */
    private boolean mIsAccepLongClick;

    public TwoWayGallery(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // The gallery is its own gesture listener, so onTouchEvent feeds onDown, onScroll,
        // onFling, onSingleTapUp and onLongPress through this detector.
        mGestureDetector = new GestureDetector(context, this);
        mGestureDetector.setIsLongpressEnabled(true);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TwoWayGallery);

        // setItemType also computes both expanded slot sizes from the item width and height.
        setItemType(a.getInt(R.styleable.TwoWayGallery_itemType, 0));

        a.recycle();

        setStaticTransformationsEnabled(true);

        // With this listener in place, dispatchLongPress calls onItemLongClick first, which starts
        // a drag.
        setOnItemLongClickListener(this);
        mIsAccepLongClick = false;
    }

    public TwoWayGallery(Context context)
    {
        this(context, null);
    }

    public TwoWayGallery(Context context, AttributeSet attrs)
    {
        // The default style attribute is looked up by name at run time; getIdentifier returns 0
        // when no such attribute exists, and then no default style applies.
        this(context, attrs, context.getResources().getIdentifier(
                "com.android.internal.R.attr.galleryStyle", "attr", "android"));
    }

    @Override
    public void draw(Canvas canvas)
    {
        // An exception while drawing the children is logged with the view's resource name and
        // swallowed, so the indicator removal and the dividers below still run for this frame.
        try
        {
            super.draw(canvas);
        }
        catch (Exception e)
        {
            Log.e(TAG, "TwoWayGallery draw error, ID name: " + getResources().getResourceName(getId()), e);
        }

        // True on the first draw after a layout that finished a drop; the indicator is removed
        // once and the flag is cleared.
        if (!mIsDrop && mIsRemove)
        {
            if (mDragger != null)
                mDragger.onRemoveIndicator();
            mIsRemove = false;
        }

        if (mIsDividerEnabled)
        {
            drawDivider(canvas);
        }
    }

    @Override
    protected void layout(int delta, boolean animate)
    {
        // Keep the first item at the position it had before this layout
        if (mIsHorizontalMode)
        {
            // Records the leading edge of the current first child. A hidden child adds its size,
            // and an edge that then lies past the padding is pulled back by one child size. With
            // padding 0 and width 100, a visible child at 20 gives 20 - 100 = -80, and a hidden
            // child at -30 gives -30 + 100 = 70, then 70 - 100 = -30.
            int childrenLeft = mSpinnerPadding.left;
            View firstChild = getChildAt(0);
            int childWidth = 0;
            mFirstItemX = childrenLeft;
            if (firstChild != null)
            {
                IViewHolder firstChildHolder = (IViewHolder) firstChild.getTag();
                mFirstItemX = firstChild.getLeft();
                childWidth = firstChild.getWidth();
                if (firstChild.getVisibility() != View.VISIBLE)
                {
                    mFirstItemX += childWidth;
                }
            }
            if (mFirstItemX > childrenLeft)
            {
                mFirstItemX -= childWidth;
            }
        }
        else
        {
            // Same bookkeeping along the vertical axis, using top edges and heights.
            int childrenTop = mSpinnerPadding.top;
            View firstChild = getChildAt(0);
            int childHeight = 0;
            mFirstItemY = childrenTop;
            if (firstChild != null)
            {
                IViewHolder firstChildHolder = (IViewHolder) firstChild.getTag();
                mFirstItemY = firstChild.getTop();
                childHeight = firstChild.getHeight();
                if (firstChild.getVisibility() != View.VISIBLE)
                {
                    mFirstItemY += childHeight;
                }
            }
            if (mFirstItemY > childrenTop)
            {
                mFirstItemY -= childHeight;
            }
        }

        if (mDataChanged)
        {
            handleDataChanged();
        }

        // Handle an empty gallery by removing all views.
        if (mItemCount == 0)
        {
            // An empty adapter leaves no children and skips the rest of the layout, including the
            // drop handshake at the end.
            resetList();
            return;
        }

        // Update to the new selected position.
        if (mNextSelectedPosition >= 0)
        {
            // Applies a pending selection before the views are rebuilt, so setUpChild marks the
            // right child as selected.
            setSelectedPositionInt(mNextSelectedPosition);
        }

        // All views go in recycler while we are in layout
        recycleAllViews();

        // Clear out old views
        detachAllViewsFromParent();

        // Every child was detached just above, so the row is rebuilt from scratch starting at
        // mFirstPosition.
        if (mIsHorizontalMode)
        {
            mRightMost = 0;
            mLeftMost = 0;

            if (animate)
            {
                // With animate, toLastItemX rebuilds from the selected item instead of the old
                // first item.
                toLastItemX();
            }
            else
            {
                Log.d(TAG, "mFirstPosition = " + mFirstPosition + ", adapter count = "
                        + mItemCount);
                // Resets a first position left out of range, for example after the adapter shrank,
                // back to 0.
                if (mFirstPosition < 0 || mFirstPosition >= mItemCount)
                {
                    mFirstPosition = 0;
                }
                // The first view is placed with its left edge at 0 and then shifted by
                // mFirstItemX. Its offset argument is its distance from the selected position, so
                // it is marked selected only when it is the selected item.
                View sel = makeAndAddView(mFirstPosition, mFirstPosition - mSelectedPosition,
                        0, true);
                int selectedOffset = mFirstItemX;
                sel.offsetLeftAndRight(selectedOffset);
            }

            // The right side is filled first, after the last child. The left fill then adds
            // earlier positions before child 0 while the first view starts inside the padding.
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
                if (mFirstPosition < 0 || mFirstPosition >= mItemCount)
                    mFirstPosition = 0;

                View sel = makeAndAddView(mFirstPosition, mFirstPosition - mSelectedPosition,
                        0, true);
                int selectedOffset = mFirstItemY;
                sel.offsetTopAndBottom(selectedOffset);
            }

            fillToGalleryBottom();
            fillToGalleryTop();
        }
        // Flush any cached views that did not get reused above
        mRecycler.clear();

        // realign items only when nothing is being dragged
        if (mDragger == null || !mDragger.isDragging())
        {
            // Skipped while a drag runs, so the slots do not shift under the pointer.
            realign();

            // Uses up a pending item-click request by scrolling the selected child fully into
            // view.
            if (mIsItemClick)
                showExtremeItem();
        }

        invalidate();
        checkSelectionChanged();

        mDataChanged = false;
        mNeedSync = false;
        setNextSelectedPositionInt(mSelectedPosition);

        // Moves the selected state to the child now at the selected position, because every child
        // was just rebuilt.
        updateSelectedItemMetadata();

        Log.d(TAG, "mIsDrop = " + mIsDrop + ", mIsRemove = " + mIsRemove);

        // let the next draw remove the drag indicator
        if (mIsDrop && !mIsRemove)
        {
            // Second half of the drop handshake: the next draw sees mIsRemove and removes the drag
            // indicator.
            mIsDrop = false;
            mIsRemove = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // mInLayout is true only while this layout pass runs.
        mInLayout = true;
        layout(0, false);
        mInLayout = false;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
    {
        // Only this class's LayoutParams pass; any other kind is converted by
        // generateLayoutParams(ViewGroup.LayoutParams).
        return p instanceof LayoutParams;
    }

    @Override
    protected int computeHorizontalScrollOffset()
    {
        // Scrollbar values are counted in items, not pixels: the offset is the selected position,
        // the extent 1 and the range the item count. With 10 items and item 3 selected, the thumb
        // sits at 3 of 10.
        return mSelectedPosition;
    }

    @Override
    protected int computeHorizontalScrollExtent()
    {
        return 1;
    }

    @Override
    protected int computeHorizontalScrollRange()
    {
        return mItemCount;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
    {
        return new LayoutParams(p);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        // The main-axis size comes from the computed item width or the item height resource; the
        // cross axis wraps its content.
        return mIsHorizontalMode ? new LayoutParams(getLayoutParamsWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT) : new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, getLayoutParamsHeight());
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Focus entering the gallery is passed on to the selected child, if there is one.
        if (gainFocus && mSelectedChild != null)
        {
            mSelectedChild.requestFocus(direction);
        }
    }

    @Override
    protected void onAnimationEnd()
    {
        // Runs the pending change of a drag and then resets the mode, so a second call after the
        // same drop does nothing. It is reached from onObjDrop, from endFling after a partial
        // fling, and from WaveRunnable.end when the late flag is set.
        if (mDragMode == DRAG_MODE_REARRANGE)
        {
            doRearrange();
            // Marks the drop, so the following layout starts the indicator-removal handshake.
            mIsDrop = true;
        }
        else if (mDragMode == DRAG_MODE_REMOVE)
        {
            doRemove();
        }
        mDragMode = DRAG_MODE_NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The detector sees every event first. Up and cancel are handled after it, once any fling
        // started by the same event is already running.
        boolean retValue = mGestureDetector.onTouchEvent(event);

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN)
        {
            Log.i(TAG, "Touch Down");
            mIsTouchDown = true;
        }
        else if (action == MotionEvent.ACTION_UP)
        {
            Log.i(TAG, "Touch Up");
            mIsTouchDown = false;
        }

        if (action == MotionEvent.ACTION_UP)
        {
            onUp();
        }
        else if (action == MotionEvent.ACTION_CANCEL)
        {
            onCancel();
        }

        return retValue;
    }

    @Override
    public void requestChildFocus(View child, View focused)
    {
        // After a child takes focus, the row scrolls horizontally so the focused view lies within
        // the gallery width; a right edge at 520 in a 480 px gallery gives scrollBy(-40).
        super.requestChildFocus(child, focused);
        View focusedChild = findFocus();
        if (focusedChild != null)
        {
            if (focusedChild.getRight() > getWidth())
            {
                scrollBy(getWidth() - focusedChild.getRight());
            }
            else if (focusedChild.getLeft() < 0)
            {
                scrollBy(0 - focusedChild.getLeft());
            }
        }
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter)
    {
        super.setAdapter(adapter);

        // Filling starts from the first item.
        mFirstPosition = 0;
    }

    @Override
    protected void setSelectedPositionInt(int position)
    {
        // Followed by updateSelectedItemMetadata, so the selected child changes at once and not
        // only at the next layout.
        super.setSelectedPositionInt(mIsItemFocusable ? position : -1);

        updateSelectedItemMetadata();
    }

    /**
     * Left empty so the gallery's own selected state is not pushed to every child. Each child's
     * selected state is set one by one in setUpChild and updateSelectedItemMetadata.
     */
    @Override
    public void dispatchSetSelected(boolean selected)
    {
    }

    @Override
    protected void dispatchSetPressed(boolean pressed)
    {
        // Only the selected child shows the pressed state.
        if (mSelectedChild != null)
        {
            mSelectedChild.setPressed(pressed);
        }
    }

    @Override
    public boolean showContextMenuForChild(View originalView)
    {
        // A negative position means the view is not mapped to an item, so the request is reported
        // as not handled.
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

    @Override
    public boolean showContextMenu()
    {
        // Works only while the gallery is pressed and has a selection; the child index is the
        // selected position minus the first position.
        if (isPressed() && mSelectedPosition >= 0)
        {
            int index = mSelectedPosition - mFirstPosition;
            View v = getChildAt(index);
            return dispatchLongPress(v, mSelectedPosition, mSelectedRowId);
        }

        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Key events the gallery handles itself are consumed, and all others go through the normal
        // dispatch.
        return executeKeyEvent(event) ? true : super.dispatchKeyEvent(event);
    }

    @Override
    public TwoWayGalleryMode getMode()
    {
        return mMode;
    }

    @Override
    public void setShrinkedPosition(int shpos, boolean isRequestLayout)
    {
        setShrinkedPosition(shpos);
        if (isRequestLayout)
            requestLayout();
    }

    @Override
    public void setShrinkedPosition(int shpos)
    {
        // Puts the indicator on the 1-based slot just after the given 0-based position. A value of
        // -1 turns the special sizes off and leaves the indicator indices as they were. The
        // reduced position is cleared in every case.
        mShrinkedPos = shpos;
        if (shpos != -1)
        {
            setIndicatorIndex(shpos + 1);
            setLastIndicatorIndex(shpos + 1);
        }
        mReducedPos = -1;
    }

    @Override
    public void setLateShrinkedFlag()
    {
        // Consumed by WaveRunnable.end.
        mLateShrinkedFlag = true;
    }

    /**
     * At down event, stop any running fling and press the touched item.
     */
    @Override
    public boolean onDown(MotionEvent e)
    {
        // Kill any existing fling/scroll
        mFlingRunnable.stop(false);
        // Get the item's view that was touched
        mDownTouchPosition = pointToPosition((int) e.getX(), (int) e.getY());
        // Any fling has been stopped, which also tells the drag controller to stop its animation.
        // A negative position means no item is under the finger, and then mDownTouchView keeps its
        // old value.
        if (mDownTouchPosition >= 0)
        {
            mDownTouchView = getChildAt(mDownTouchPosition - mFirstPosition);
            mDownTouchView.setPressed(true);
        }
        // Reset the multiple-scroll tracking state
        mIsFirstScroll = true;
        // Returning true makes onTouchEvent claim the down event, so the view keeps receiving the
        // rest of the gesture.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        // A tap on the selected item does nothing beyond reporting it handled. A tap on another
        // item, when such clicks are allowed, clicks it and makes it the selection. mSelectedChild
        // is pointed at the old selection first, so updateSelectedItemMetadata unselects it.
        boolean handled = false;
        if (mDownTouchPosition >= 0)
        {
            if (mSelectedPosition != mDownTouchPosition)
            {
                mSelectedChild = getChildAt(mSelectedPosition - mFirstPosition);

                if (mShouldCallbackOnUnselectedItemClick
                        || mDownTouchPosition == mSelectedPosition)
                {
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

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // Keeps the parent from taking over the gesture once the gallery starts scrolling.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (!mShouldCallbackDuringFling)
        {
            if (mIsFirstScroll)
            {
                /*
                 * We're not notifying the client of selection changes during
                 * the fling, and this scroll could possibly be a fling. Don't
                 * do selection changes until we're done scrolling to prevent
                 * presenting an incorrect item that shouldn't be selected.
                 */
                if (!mSuppressSelectionChanged)
                    mSuppressSelectionChanged = true;
                // Gives a slow scroll 250 ms before selection callbacks resume; onFling cancels
                // this post if the gesture turns into a fling.
                postDelayed(mDisableSuppressSelectionChangedRunnable, 250L);
            }
        }
        else
        {
            if (mSuppressSelectionChanged)
                mSuppressSelectionChanged = false;
        }

        if (mIsHorizontalMode)
        {
            // GestureDetector reports distance as the previous position minus the current one, so
            // the sign is flipped: a finger moving right by 12 px gives distanceX -12 and moves
            // the items by +12.
            trackMotionScroll(-1 * (int) distanceX);
        }
        else
        {
            trackMotionScroll(-1 * (int) distanceY);
        }

        mIsFirstScroll = false;
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
        // Detector long presses are ignored unless setAcceptLongClick enabled them, and the down
        // touch must have hit an item.
        if (mIsAccepLongClick)
        {
            if (mDownTouchPosition >= 0)
                dispatchLongPress(mDownTouchView, mDownTouchPosition,
                        getItemIdAtPosition(mDownTouchPosition));
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        if (!mShouldCallbackDuringFling)
        {
            // We want to suppress selection changes

            // Remove any future code to set mSuppressSelectionChanged to false
            removeCallbacks(mDisableSuppressSelectionChangedRunnable);

            if (!mSuppressSelectionChanged)
                mSuppressSelectionChanged = true;
        }

        if (mIsHorizontalMode)
        {
            // The velocity is negated for the scroller: a rightward fling starts the scroller at
            // Integer.MAX_VALUE moving down, so each frame's delta is positive and the items
            // follow the finger.
            mFlingRunnable.startUsingVelocity((int) -velocityX);
        }
        else
        {
            mFlingRunnable.startUsingVelocity((int) -velocityY);
        }

        return true;
    }

    /**
     * Starts dragging the long-clicked item.
     *
     * @param parent the adapter view
     * @param view item view that is long clicked.
     * @param position item's position.
     * @param id item's id.
     */
    @Override
    public boolean onItemLongClick(EnhancerAdapterView<?> parent, View view, int position,
            long id)
    {
        // Starts a drag of the long-pressed item. A view that is no longer attached to a window is
        // ignored, but the press still counts as handled.
        Log.d(TAG, "id " + ((IViewHolder) view.getTag()).getId() + " is clicked");
        if (!view.isAttachedToWindow())
            return true;
        // Shared between the gallery view and the drag view.
        mDragItemPos = idToPos(((IViewHolder) view.getTag()).getId());

        Log.d(TAG, "mDragItemPos = " + mDragItemPos);

        mDragItemView = view;

        // The item's bounds seed the slot rectangle that isDrawRect and drawRect use.
        mRectLeft = mDragItemView.getLeft();
        mRectTop = mDragItemView.getTop();
        mRectRight = mDragItemView.getRight();
        mRectBottom = mDragItemView.getBottom();

        // The dragged item, at the 0-based position one below its slot, collapses to the shrinked
        // size, and the next position becomes expanded. The row keeps its length: with 144 px
        // items the two slots are 1 + 287 = 288 px, the same as two items.
        setShrinkedPosition(mDragItemPos - 1);

        setExpandedPosition(mDragItemPos);

        // The new sizes take effect on the next layout; initFlags then marks a drag as running.
        requestLayout();
        initFlags();

        if (mDragger != null)
        {
            // The holder tag is passed as the drag info, which onObjDragOver and acceptDrop later
            // cast to IViewHolder.
            mDragger.startDrag(view, this, view.getTag(), 0);
        }
        mHandler.sendEmptyMessage(MSG_DOWN_DRAG_MODE);
        initMember();
        Message msg = mHandler.obtainMessage(MSG_TOUCHUP_MSG_DRAG_START);
        // In EFFECTS mode the start message carries two 0/1 flags: arg1 is 1 for a default preset
        // and arg2 is 1 for the no-effect preset. Both stay 0 in other modes or when the store has
        // no preset for the id.
        if (TwoWayGalleryMode.EFFECTS == getMode())
        {
            Preset preset = mPresetStore.getPreset(0L, ((IViewHolder) view.getTag()).getId());
            if (preset != null)
            {
                msg.arg1 = preset.isDefault() ? 1 : 0;
                msg.arg2 = preset.getId() == NO_EFFECT_PRESET_ID ? 1 : 0;
            }
        }
        mHandler.sendMessage(msg);

        // Returning true stops dispatchLongPress from opening a context menu.
        return true;
    }

    @Override
    public void onObjDrop(DragSource source, int x, int y, int xOffset, int yOffset,
            Object dragInfo)
    {
        // Each drop resets the flags and sets rearrange mode. Only when the slot differs is the
        // icon animated to the target slot and the rearrange run at once through onAnimationEnd. A
        // drop on the item's own slot leaves the move back to onDropCompleted.
        initFlags();

        int pos = findInsertedPosition(this, x, y, xOffset, yOffset);

        Log.d(TAG, "onDrop pos = " + pos);

        // The adapter must be a BaseAdapter, as this cast requires.
        mAdapter = (BaseAdapter) getAdapter();
        int[] loc = new int[2];

        mToPos = pos;
        mDragMode = DRAG_MODE_REARRANGE;

        if (mDragItemPos != pos)
        {
            Log.d(TAG, "mDragItemPos = " + mDragItemPos + "; pos = " + pos);
            getLocationFromPos(pos, loc);
            if (mDragger != null)
                mDragger.onDragIconAnimation(loc[0], loc[1]);

            onAnimationEnd();
        }
    }

    @Override
    public void onObjDragEnter(DragSource source, int x, int y, int xOffset, int yOffset,
            Object dragInfo, ViewGroup dragView)
    {
        // Entering captures the item size for autoscroll and turns on the slot indicator.
        initMember();
        createGreenIndicator();
    }

    @Override
    public void onObjDragOver(DragSource source, int x, int y, int xOffset, int yOffset,
            Object dragInfo)
    {
        int pos = findInsertedPosition(this, x, y, xOffset, yOffset);

        if (mIsHorizontalMode)
        {
            // The pointer x is converted to content coordinates by adding the scroll offset before
            // the indicator moves.
            int tmpx = x + getScrollX();

            // The no-effect preset in EFFECTS mode keeps the indicator on its own slot and never
            // autoscrolls; acceptDrop refuses it as well.
            if (TwoWayGalleryMode.EFFECTS == mMode
                    && ((IViewHolder) dragInfo).getId() == NO_EFFECT_PRESET_ID)
            {
                Log.d(TAG, "onDragOver: isNoEffectPreset");
                pos = idToPos(((IViewHolder) dragInfo).getId());
                moveIndicator(tmpx, pos);
            }
            else
            {
                moveIndicator(tmpx, pos);

                // Within SCROLL_REGION of the start, scrollRight uses a positive distance, which
                // moves the items towards the end and reveals earlier ones.
                if (x < getLeft() + SCROLL_REGION && getAdapter() != null)
                {
                    scrollRight();
                }
                else if (x > getRight() - SCROLL_REGION && getAdapter() != null)
                {
                    // Near the end, no autoscroll happens once the last adapter item is laid out
                    // with room for two item widths from its left edge. In a 720 px gallery with
                    // 144 px items, a last item starting at 432 px or earlier stops it.
                    int idxFirstPos = getFirstVisiblePosition();
                    int idxLastPos = getAdapter().getCount() - 1;
                    View selectChild = getChildAt(idxLastPos - idxFirstPos);
                    // last child is all visible, do not scroll;
                    if (selectChild != null)
                    {
                        int idxLeft = selectChild.getLeft();
                        if (idxLeft <= (getWidth() - getLayoutParamsWidth() * 2))
                            return;
                    }
                    scrollLeft();
                }
            }
        }
        else
        {
            int tmpy = y + getScrollY();

            moveIndicator(tmpy, pos);

            if (y < getTop() + SCROLL_REGION && getAdapter() != null)
            {
                scrollBottom();
            }
            else if (y > getBottom() - SCROLL_REGION && getAdapter() != null)
            {
                int idxFirstPos = getFirstVisiblePosition();
                int idxLastPos = getAdapter().getCount() - 1;
                View selectChild = getChildAt(idxLastPos - idxFirstPos);
                // last child is all visible, do not scroll;
                if (selectChild != null)
                {
                    int idxTop = selectChild.getTop();
                    if (idxTop <= (getHeight() - getLayoutParamsHeight() * 2))
                        return;
                }
                scrollTop();
            }
        }
    }

    @Override
    public void onObjDragExit(DragSource source, int x, int y, int xOffset, int yOffset,
            Object dragInfo, ViewGroup dragView)
    {
        // Leaving only hides the indicator; the shrinked and expanded positions stay as they are.
        removeIndicator();
    }

    @Override
    public boolean acceptDrop(DragSource source, int x, int y, int xOffset, int yOffset,
            Object dragInfo)
    {
        // Every drop is accepted except the no-effect preset in EFFECTS mode.
        return !(TwoWayGalleryMode.EFFECTS == mMode &&
                ((IViewHolder) dragInfo).getId() == NO_EFFECT_PRESET_ID);
    }

    @Override
    public void onDropCompleted(final View target, final boolean success)
    {
        // A drop counts as handled when it moved the item successfully or when a remove or custom
        // action was chosen. Otherwise the icon is animated back to the item's current slot. Both
        // paths then send MSG_UP_DRAG_MODE.
        mIsSuccessful = success;

        if ((success && mDragItemPos != mToPos)
                || (mDragMode == DRAG_MODE_REMOVE)
                || (mDragMode == DRAG_MODE_CUSTOM_ACTION))
        {
            // Only a footer-button target records what to remove: the dragged item's holder id, or
            // the adapter count when the drag view is already gone. Both branches compute the same
            // value.
            if (target instanceof EnhancerFooterButton)
            {
                if (TwoWayGalleryMode.EFFECTS == getMode() || TwoWayGalleryMode.FILTER == getMode())
                    mRemoveId = mDragItemView == null ? getAdapter().getCount() :
                            ((IViewHolder) mDragItemView.getTag()).getId();
                else
                    mRemoveId = mDragItemView == null ? getAdapter().getCount() :
                            ((IViewHolder) mDragItemView.getTag()).getId();
                if (mDragger != null)
                    mDragger.onRemoveIndicator();
            }
            // Cleared so makeAndAddView stops hiding the matching item.
            mDragItemView = null;

            Log.d(TAG, "item count = " + getAdapter().getCount());
        }
        else
        { // used for drop icon to original place
            // loc stays at 0,0 when the drag view is gone, so the icon then animates towards the
            // window origin.
            int[] loc = new int[2];
            if (mDragItemView != null)
                getLocationFromPos(idToPos(((IViewHolder) mDragItemView.getTag()).getId()), loc);
            if (mDragger != null)
                mDragger.onDragIconAnimation(loc[0], loc[1]);
        }

        mHandler.sendEmptyMessage(MSG_UP_DRAG_MODE);

        Log.d(TAG, "onDropCompleted -");
    }

    @Override
    public void onDropAnimationEnd(View target)
    {
        // mIsDrag makes this run only once per drag. After a real move the drag view reference is
        // dropped, since the rebuilt row shows the item at its new place. Otherwise the hidden
        // item is shown again, and a layout starts the drop handshake.
        if (mIsDrag)
        {
            mIsDrag = false;

            if (mIsSuccessful && mDragItemPos != mToPos)
            {
                if (mDragItemView != null)
                {
                    mDragItemView = null;
                }
            }
            else
            {
                if (mDragItemView != null)
                {
                    mDragItemView.setVisibility(View.VISIBLE);
                    mIsDrop = true;
                    requestLayout();
                }
                mDragItemView = null;
            }
            mHandler.sendEmptyMessage(MSG_ANIMATE_DROP_END);
            Log.d(TAG, "onDropAnimationEnd -");
        }
    }

    /**
     * Called when a touch event's action is MotionEvent.ACTION_UP or
     * ACTION_CANCEL.
     */
    void onUp()
    {
        // scrollIntoSlots is empty in this gallery, so up and cancel in effect only release the
        // pressed state.
        if (mFlingRunnable.mScroller.isFinished())
        {
            scrollIntoSlots();
        }

        dispatchUnpress();
    }

    /**
     * Called when the current touch gesture is cancelled.
     */
    void onCancel()
    {
        onUp();
    }

    private void removeIndicator()
    {
        mShowIndicator = false;
    }

    public void setAcceptLongClick(boolean accept)
    {
        mIsAccepLongClick = accept;
    }

    public void setSpacing(int spacing)
    {
        // Takes effect at the next layout; no relayout is requested here.
        mSpacing = spacing;
    }

    /**
     * Sets how long a scroll by distance should run.
     *
     * @param animationDurationMillis The duration, in milliseconds.
     */
    public void setAnimationDuration(int animationDurationMillis)
    {
        mAnimationDuration = animationDurationMillis;
    }

    /**
     * Sets the alpha of items that are not selected.
     *
     * @param unselectedAlpha the alpha for the items that are not selected.
     */
    public void setUnselectedAlpha(float unselectedAlpha)
    {
        mUnselectedAlpha = unselectedAlpha;
    }

    /**
     * Describes how the child views are aligned.
     *
     * @param gravity
     */
    public void setGravity(int gravity)
    {
        // Relays out only when the gravity actually changes; calculateTop and calculateLeft read
        // it.
        if (mGravity != gravity)
        {
            mGravity = gravity;
            requestLayout();
        }
    }

    /**
     * Enable / disable horizontal / vertical.
     *
     * @param isH true if horizontal, otherwise vertical.
     */
    public void setHorizontal(boolean isH)
    {
        // Switches the main axis and recomputes the divider's cross-axis offset from two dimension
        // resources; no relayout is requested here.
        mIsHorizontalMode = isH;
        int dividerWidth = getResources().getDimensionPixelSize(R.dimen.enhancer_divider_length);
        int galleryWidth = getResources().getDimensionPixelSize(
                R.dimen.enhancer_gallery_width_height);
        mDividerOffset = (galleryWidth - dividerWidth) / 2;
    }

    /**
     * Enable / disable item divider.
     *
     * @param enabled true attached divider, otherwise detached.
     */
    public void setDividerEnabled(boolean enabled)
    {
        mIsDividerEnabled = enabled;
    }

    /**
     * Enable / disable bounce.
     *
     * @param bounceable true for bounceable, false for not bounceable.
     */
    public void setBounceable(boolean bounceable)
    {
        mIsBounceable = bounceable;
    }

    protected ViewGroup.LayoutParams generateReducedLayoutParams()
    {
        // The reduced, shrinked and expanded variants differ from the default only in main-axis
        // size, read from the fields that WaveRunnable animates.
        return mIsHorizontalMode ? new LayoutParams(getReducedWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT) : new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, getReducedHeight());
    }

    protected ViewGroup.LayoutParams generateShrinkedLayoutParams()
    {
        return mIsHorizontalMode ? new LayoutParams(getShrinkedWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT) : new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, getShrinkedHeight());
    }

    protected ViewGroup.LayoutParams generateExpandedLayoutParams()
    {
        return mIsHorizontalMode ? new LayoutParams(getExpandedWidth(),
                ViewGroup.LayoutParams.WRAP_CONTENT) : new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, getExpandedHeight());
    }

    /**
     * Tracks a motion scroll: moves all items by the given delta.
     *
     * @param deltaX Change in position from the previous event.
     */
    void trackMotionScroll(int deltaX)
    {
        // Moves every child by the clamped delta, then recycles children that left the view and
        // fills the side that opened. A negative delta moves items left or up and fills at the
        // right or bottom. Nothing happens when there are no children.
        if (getChildCount() == 0)
        {
            return;
        }

        boolean toLeft = deltaX < 0;

        int limitedDeltaX = getLimitedMotionScrollAmount(toLeft, deltaX);

        if (mIsHorizontalMode)
        {
            offsetChildrenLeftAndRight(limitedDeltaX);
            // While a drag runs, children that leave the view stay attached instead of being
            // recycled.
            if (mDragger == null || !mDragger.isDragging())
                detachOffScreenChildren(toLeft);
            if (toLeft)
            {
                fillToGalleryRight();
            }
            else
            {
                fillToGalleryLeft();
            }
        }
        else
        {
            offsetChildrenTopAndBottom2(limitedDeltaX);
            if (mDragger == null || !mDragger.isDragging())
                detachOffScreenChildren(toLeft);

            if (toLeft)
                fillToGalleryBottom();
            else
                fillToGalleryTop();
        }

        // Flush any cached views that did not get reused above
        mRecycler.clear();

        invalidate();
    }

    /**
     * Moves only the items between from and to by the given delta.
     */
    void trackMotionScroll(int from, int to, int delta, boolean isRequiredFill)
    {
        // Moves only the children for adapter positions from to to - 1, which is how a partial
        // fling slides part of the row open or closed. During a partial fling the amount is not
        // clamped. Outside one, a clamped amount ends the current fling and delivers held-back
        // selection callbacks.
        if (getChildCount() == 0)
        {
            return;
        }

        boolean toLeftTop = delta < 0;

        int limitedDelta = getLimitedMotionScrollAmount(toLeftTop, delta);
        if (limitedDelta != delta)
        {
            mFlingRunnable.endFling(false);
            onFinishedMovement();
        }

        if (mIsHorizontalMode)
        {
            offsetChildrenLeftAndRight(from, to, limitedDelta);
        }
        else
        {
            offsetChildrenTopAndBottom(from, to, limitedDelta);
        }

        // Unlike the whole-row version, children are detached here even during a drag.
        detachOffScreenChildren(toLeftTop);

        // Fills only when asked; doAnimationForDifferentTarget passes true in every case.
        if (isRequiredFill)
        {
            if (toLeftTop)
            {
                if (mIsHorizontalMode)
                    fillToGalleryRight();
                else
                    fillToGalleryBottom();
            }
            else
            {
                if (mIsHorizontalMode)
                    fillToGalleryLeft();
                else
                    fillToGalleryTop();
            }
        }

        // Flush any cached views that did not get reused above
        mRecycler.clear();

        invalidate();
    }

    private void offsetChildrenLeftAndRight(int from, int to, int offset)
    {
        // Adapter positions become child indices by subtracting mFirstPosition. With first
        // position 2, from 3 and to 6, child indices 1 to 3 move, which are positions 3, 4 and 5.
        // Indices with no child are skipped.
        int first = from - mFirstPosition;
        for (int i = to - mFirstPosition - 1; i >= first; i--)
        {
            View child = getChildAt(i);
            if (child != null)
            {
                child.offsetLeftAndRight(offset);
            }
        }
    }

    private void offsetChildrenTopAndBottom(int from, int to, int offset)
    {
        int first = from - mFirstPosition;
        for (int i = to - mFirstPosition - 1; i >= first; i--)
        {
            View child = getChildAt(i);
            if (child != null)
            {
                child.offsetTopAndBottom(offset);
            }
        }
    }

    /**
     * @param motionToLeftTop whether the user is currently scrolling towards
     *        the left or top.
     * @param deltaX The requested delta
     * @return The delta, modified if needed to prevent over-scrolling past the
     *         first or last views
     */
    private int getLimitedMotionScrollAmount(boolean motionToLeftTop, int deltaX)
    {
        // No clamping during a partial fling. Otherwise the end item in the direction of motion is
        // checked: the last item when moving left or up, the first when moving right or down.
        if (mFlingRunnable.isPartialFling())
        {
            return deltaX;
        }

        int extremeItemPosition = 0;

        int limitedDeltaX;
        if (motionToLeftTop)
        {
            extremeItemPosition = mItemCount - 1;
        }

        /*
         * Check if first item is displayed or last item (depending on motion
         * direction).
         * If so, we need to clamp the scrolling so the user can't scroll past
         * the ends of the list.
         */
        View extremeChild = getChildAt(extremeItemPosition - mFirstPosition);
        // When that end item is not laid out, the limit is the number of hidden items times the
        // item size. With 20 items, first position 5, 6 children and 100 px items, moving left
        // leaves 19 - 10 = 9 hidden items, so the delta stays at or above -900. Moving right from
        // first position 5 allows at most +500.
        if (extremeChild == null)
        {
            /*
             * The extremeChild is not visible, so clamp by the number of items
             * that are not shown.
             */
            int iconWidth = 0;
            if (mIsHorizontalMode)
            {
                iconWidth = getResources().getDimensionPixelSize(
                        R.dimen.enhancer_gallery_item_width);
            }
            else
            {
                iconWidth = getResources().getDimensionPixelSize(
                        R.dimen.enhancer_gallery_item_height);
            }
            if (motionToLeftTop)
            {
                limitedDeltaX = Math.max(-(extremeItemPosition - (mFirstPosition + getChildCount() - 1))
                        * iconWidth, deltaX);
            }
            else
            {
                limitedDeltaX = Math.min(mFirstPosition * iconWidth, deltaX);
            }
        }
        else
        {
            // When the end item is visible, its outer edge is compared with the view edge. Moving
            // left, its right edge must not go inside the width; moving right, its left edge must
            // not go past 0.
            int extremeChildEdge = 0;
            int viewEdge = 0;
            if (mIsHorizontalMode)
            {
                if (motionToLeftTop)
                {
                    extremeChildEdge = extremeChild.getLeft() - getPaddingLeft()
                            + extremeChild.getWidth();
                    viewEdge = getWidth();
                }
                else
                {
                    extremeChildEdge = extremeChild.getLeft() - getPaddingLeft();
                    viewEdge = 0;
                }
            }
            else
            {
                if (motionToLeftTop)
                {
                    extremeChildEdge = extremeChild.getTop() - getPaddingTop()
                            + extremeChild.getHeight();
                    viewEdge = getHeight();
                }
                else
                {
                    extremeChildEdge = extremeChild.getTop() - getPaddingTop();
                    viewEdge = 0;
                }
            }
            if (motionToLeftTop)
            {
                // The end item already reached its boundary, so no further movement is allowed.
                if (extremeChildEdge <= viewEdge)
                    return 0; // the extreme child is past its boundary
            }
            else
            {
                Log.v(TAG, "motionToLeftTop = false");
                if (extremeChildEdge >= viewEdge)
                    return 0; // the extreme child is past its boundary
            }

            // A last item at 600 px with width 100 in a 680 px gallery has its edge at 700, so
            // overScroll is -20 and a requested -50 becomes -20.
            int overScroll = viewEdge - extremeChildEdge;
            if (motionToLeftTop)
            {
                limitedDeltaX = Math.max(overScroll, deltaX);
            }
            else
            {
                limitedDeltaX = Math.min(overScroll, deltaX);
            }
        }
        return limitedDeltaX;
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
     * Offset the vertical location of all children of this view by the specified
     * number of pixels.
     *
     * @param offset the number of pixels to offset
     */
    private void offsetChildrenTopAndBottom2(int offset)
    {
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            final View v = getChildAt(i);
            v.offsetTopAndBottom(offset);
        }
    }

    @Override
    protected void selectionChanged()
    {
        // Held back while flings suppress callbacks; onFinishedMovement or the delayed runnable
        // delivers them later.
        if (!mSuppressSelectionChanged)
            super.selectionChanged();
    }

    private void onFinishedMovement()
    {
        // The flag is cleared first, then the held-back callback is delivered.
        if (mSuppressSelectionChanged)
        {
            mSuppressSelectionChanged = false;

            // We haven't been callbacking during the fling, so do it now
            super.selectionChanged();
        }
        invalidate();
    }

    /**
     * Items are not snapped into slots in this gallery.
     */
    private void scrollIntoSlots()
    {
    }

    private void detachOffScreenChildren(boolean toLeftTop)
    {
        // Moving right or down, children are scanned from the end, and those whose leading edge is
        // at or past the far edge are removed, stopping at the first one still visible. Moving
        // left or up, children whose trailing edge is at or before the near edge are removed from
        // the start. Each removed child goes to the recycler keyed by its adapter position, for
        // the fill methods to reuse.
        int numChildren = getChildCount();
        int firstPosition = mFirstPosition;
        int start = 0;
        int count = 0;

        if (mIsHorizontalMode)
        {
            if (!toLeftTop)
            {
                final int galleryRightEdge = getWidth() - getPaddingRight();
                for (int i = numChildren - 1; i >= 0; i--)
                {
                    final View child = getChildAt(i);

                    if (child.getLeft() < galleryRightEdge)
                    {
                        break;
                    }
                    start = i;
                    count++;
                    mRecycler.put(firstPosition + i, child);
                }
            }
            else
            {
                final int galleryLeftEdge = getPaddingLeft();
                for (int i = 0; i < numChildren; i++)
                {
                    final View child = getChildAt(i);
                    if (child.getRight() > galleryLeftEdge)
                    {
                        break;
                    }
                    count++;
                    mRecycler.put(firstPosition + i, child);
                }
            }
        }
        else
        {
            if (toLeftTop == false)
            {
                final int galleryBottomEdge = getHeight() - getPaddingBottom();
                for (int i = numChildren - 1; i >= 0; i--)
                {
                    final View child = getChildAt(i);
                    if (child.getTop() < galleryBottomEdge)
                    {
                        break;
                    }
                    start = i;
                    count++;
                    mRecycler.put(firstPosition + i, child);
                }
            }
            else
            {
                final int galleryTopEdge = getPaddingTop();
                for (int i = 0; i < numChildren; i++)
                {
                    final View child = getChildAt(i);
                    if (child.getBottom() > galleryTopEdge)
                    {
                        break;
                    }
                    count++;
                    mRecycler.put(firstPosition + i, child);
                }
            }
        }
        // Detaching leading children shifts the later ones down, so mFirstPosition advances by the
        // count; mDetachCounter adds the same count for the partial-fling correction.
        detachViewsFromParent(start, count);
        if (toLeftTop)
        {
            mDetachCounter += count;
            mFirstPosition += count;
        }
    }

    private int getMaxAverageCount()
    {
        // Number of whole items that fit along the main axis, for example 720 / 144 = 5; it is 0
        // when the item dimension resource is 0.
        int count = 0;

        if (mIsHorizontalMode)
        {
            int childWidth = getResources().getDimensionPixelSize(
                    R.dimen.enhancer_gallery_item_width);
            if (childWidth != 0)
                count = getWidth() / childWidth;
        }
        else
        {
            int childHeight = getResources().getDimensionPixelSize(
                    R.dimen.enhancer_gallery_item_height);
            if (childHeight != 0)
                count = getHeight() / childHeight;
        }
        return count;
    }

    /**
     * Draws the item dividers and the target rectangle.
     *
     * @param canvas The Canvas to draw to.
     */
    private void drawDivider(Canvas canvas)
    {
        if (mIsHorizontalMode)
            drawDividerH(canvas);
        else
            drawDividerV(canvas);
    }

    private void drawDividerH(Canvas canvas)
    {
        // Nothing is drawn before the gallery has a width.
        if (getWidth() <= 0)
            return;
        View selectChild = null;
        int count = getChildCount();
        int reducedPos = getReducedPosition();
        int shrinkedPos = getShrinkedPosition();
        int expandedPos = getExpandedPosition();
        if (getAdapter() != null)
            count = getAdapter().getCount();

        int maxAverageCount = getMaxAverageCount();
        // when there are more items than fit, align the dividers to a visible item
        if (count > maxAverageCount)
        {
            // With more items than fit, the dividers follow scrolling. The first visible child
            // that is not a shrinked, expanded or reduced slot sets the phase, because those slots
            // do not have the normal item size.
            int idxFirstPos = getFirstVisiblePosition();
            int idxLastPos = getLastVisiblePosition();
            for (int i = idxFirstPos; i <= idxLastPos; i++)
            {
                if (i == shrinkedPos || i == expandedPos || i == reducedPos)
                    continue;
                selectChild = getChildAt(i - idxFirstPos);
                if (selectChild != null)
                    break;
            }

            // first of all calculate the image's left to divider correct
            if (selectChild != null)
            {
                // Steps back by whole item widths until the edge is negative, so drawing starts
                // just before the view. A child at 50 px with 144 px items starts at -94 and draws
                // at 50, 194, 338 and so on, skipping x 0 and the full width.
                int idxLeft = selectChild.getLeft();
                while (idxLeft >= 0)
                {
                    idxLeft -= getLayoutParamsWidth();
                }

                // then draw a divider every item width from the start position
                int idxRight = idxLeft;
                while (idxRight < getWidth())
                {
                    if (idxRight != 0 && idxRight != getWidth() && mDivider != null)
                    {
                        canvas.translate(idxRight, mDividerOffset);
                        mDivider.draw(canvas);
                        canvas.translate(-idxRight, -mDividerOffset);
                    }

                    if (isDrawRect(idxRight))
                        drawRect(canvas, idxRight);

                    idxRight += getLayoutParamsWidth();
                }
            }

            return;
        }

        // When every item fits, the dividers are fixed. The first pass only advances from -1, so
        // lines fall at w - 1, 2w - 1 and so on (143, 287 with 144 px items). One line is tried
        // per item, and any within 6 px of the right edge is skipped.
        int start = -1;
        for (int index = 0; index <= count; index++)
        {
            if (start != -1 && getWidth() - start > 6 && mDivider != null)
            {
                canvas.translate(start, mDividerOffset);
                mDivider.draw(canvas);
                canvas.translate(-start, -mDividerOffset);
            }

            if (isDrawRect(start))
                drawRect(canvas, start);

            start += getLayoutParamsWidth();
        }
    }

    private void drawDividerV(Canvas canvas)
    {
        // Vertical twin of drawDividerH: tops and heights set the phase, and the divider is
        // shifted by mDividerOffset along x.
        if (getHeight() <= 0)
            return;
        View selectChild = null;
        int count = getChildCount();
        int reducedPos = getReducedPosition();
        int shrinkedPos = getShrinkedPosition();
        int expandedPos = getExpandedPosition();
        if (getAdapter() != null)
            count = getAdapter().getCount();

        int maxAverageCount = getMaxAverageCount();
        // when there are more items than fit, align the dividers to a visible item
        if (count > maxAverageCount)
        {
            int idxFirstPos = getFirstVisiblePosition();
            int idxLastPos = getLastVisiblePosition();
            for (int i = idxFirstPos; i <= idxLastPos; i++)
            {
                if (i == shrinkedPos || i == expandedPos || i == reducedPos)
                    continue;
                selectChild = getChildAt(i - idxFirstPos);
                if (selectChild != null)
                    break;
            }

            // first of all calculate the image's top to divider correct
            if (selectChild != null)
            {
                int idxTop = selectChild.getTop();
                while (idxTop >= 0)
                {
                    idxTop -= getLayoutParamsHeight();
                }

                // then draw a divider every item height from the start position
                int idxBottom = idxTop;
                while (idxBottom < getHeight())
                {
                    if (idxBottom != 0 && idxBottom != getHeight() && mDivider != null)
                    {
                        canvas.translate(mDividerOffset, idxBottom);
                        mDivider.draw(canvas);
                        canvas.translate(-mDividerOffset, -idxBottom);
                    }

                    if (isDrawRect(idxBottom))
                        drawRect(canvas, idxBottom);

                    idxBottom += getLayoutParamsHeight();
                }
            }

            return;
        }

        int start = -1;
        for (int index = 0; index <= count; index++)
        {
            if (start != -1 && getHeight() - start > 6 && mDivider != null)
            {
                canvas.translate(mDividerOffset, start);
                mDivider.draw(canvas);
                canvas.translate(-mDividerOffset, -start);
            }

            if (isDrawRect(start))
                drawRect(canvas, start);

            start += getLayoutParamsHeight();
        }
    }

    private boolean isDrawRect(int idx)
    {
        boolean res = false;

        if (mIsHorizontalMode)
        {
            if (idx < mRectLeft)
            {
                if ((mRectLeft - idx) < getLayoutParamsWidth() / 2)
                {
                    mRectLeft = idx;
                    res = true;
                }
            }
            else
            {
                if (idx - mRectLeft < getLayoutParamsWidth() / 2)
                {
                    res = true;
                }
            }
        }
        else
        {
            if (idx < mRectTop)
            {
                if ((mRectTop - idx) < getLayoutParamsHeight() / 2)
                {
                    mRectTop = idx;
                    res = true;
                }
            }
            else
            {
                if (idx - mRectTop < getLayoutParamsHeight() / 2)
                {
                    res = true;
                }
            }
        }
        return res;
    }

    private void drawRect(Canvas canvas, int idx)
    {
        // Works only while the indicator is shown. The rectangle spans one item along the main
        // axis from idx, and from mDividerOffset to the far side across; invalidate then asks for
        // another frame.
        if (mShowIndicator)
        {
            if (mFocusRect == null)
                mFocusRect = new Rect();

            if (mIsHorizontalMode)
            {
                mFocusRect.left = idx;
                mFocusRect.top = mDividerOffset;
                mFocusRect.right = idx + getLayoutParamsWidth();
                mFocusRect.bottom = getHeight();
            }
            else
            {
                mFocusRect.left = mDividerOffset;
                mFocusRect.top = idx;
                mFocusRect.right = getWidth();
                mFocusRect.bottom = idx + getLayoutParamsHeight();
            }
            invalidate();
        }
    }

    public void setItemClickFlag(boolean isClick)
    {
        // Asks the next layout outside a drag to scroll the selected child into view.
        mIsItemClick = isClick;
    }

    private void showExtremeItem()
    {
        // Clears the one-shot flag, then scrolls so the selected child lies fully inside the
        // gallery bounds with 1 px to spare.
        mIsItemClick = false;
        if (mIsHorizontalMode)
        {
            if (null != mSelectedChild)
            {
                if (mSelectedChild.getLeft() < getLeft())
                {
                    scrollBy(getLeft() - mSelectedChild.getLeft() + 1);
                }
                else if (mSelectedChild.getRight() > getRight())
                {
                    scrollBy(getRight() - mSelectedChild.getRight() - 1);
                }
            }
        }
        else
        {
            if (null != mSelectedChild)
            {
                if (mSelectedChild.getTop() < getTop())
                {
                    scrollBy(getTop() - mSelectedChild.getTop() + 1);
                }
                else if (mSelectedChild.getBottom() > getBottom())
                {
                    scrollBy(getBottom() - mSelectedChild.getBottom() - 1);
                }
            }
        }
    }

    /**
     * Rebuilds the row with the selected item as the first child. An existing selected child keeps
     * its left edge, clamped into the view. Without one, the first view moves to where a list
     * starting at position 0 would put it, or is pinned so the remaining items end at the right
     * edge.
     */
    private void toLastItemX()
    {
        int childrenWidth = getRight() - getLeft() - mSpinnerPadding.left
                - mSpinnerPadding.right;

        mFirstPosition = mSelectedPosition < 0 ? 0 : mSelectedPosition;

        int selectedOffset = 0;

        if (mSelectedChild != null)
        {
            if (mSelectedChild.getRight() > getRight())
            {
                selectedOffset = getRight() - mSpinnerPadding.right - getPaddingRight()
                        - mSelectedChild.getWidth();
            }
            else if (mSelectedChild.getLeft() < getLeft())
            {
                selectedOffset = getLeft() + mSpinnerPadding.left + getPaddingLeft();
            }
            else
            {
                selectedOffset = mSelectedChild.getLeft();
            }
        }

        View sel = makeAndAddView(mFirstPosition, 0, selectedOffset, true);

        if (mSelectedChild == null && mFirstPosition != 0)
        {
            int items_width;
            int item_width = sel.getWidth();
            items_width = mItemCount * item_width + mSpacing * (mItemCount - 1);
            // With 700 px of room, 100 px items, no spacing and 10 items (1000 px in all): first
            // position 3 gives a left part of 400 px, so the view moves right by 300. First
            // position 8 leaves a right part of 200 px, so the view moves to end that part at the
            // right edge.
            if (items_width > childrenWidth)
            {
                // the width used for left part of gallery
                int leftGalaryWidth = (mFirstPosition + 1) * item_width + mFirstPosition * mSpacing;
                int newItemsLeftEdge = mSpinnerPadding.left;

                if (leftGalaryWidth < childrenWidth)
                {
                    newItemsLeftEdge += mFirstPosition * (mSpacing + item_width);
                    sel.offsetLeftAndRight(newItemsLeftEdge);
                }

                int right_items = mItemCount - (mFirstPosition + 1);
                int rightGalaryWidth = (right_items + 1) * item_width + mSpacing * right_items;
                if (rightGalaryWidth < childrenWidth)
                {
                    // move the selected child so the right part fills the gallery
                    int offset = getRight() - rightGalaryWidth - mSpinnerPadding.right;

                    sel.offsetLeftAndRight(offset);
                }
            }
            else
            {
                // When all items fit, the first view goes to its natural place, first position
                // times item size plus spacing from the start.
                int newItemsLeftEdge = mSpinnerPadding.left;
                newItemsLeftEdge += mFirstPosition * (mSpacing + item_width);
                sel.offsetLeftAndRight(newItemsLeftEdge);
            }
        }
    }

    private void toLastItemY()
    {
        // Vertical twin of toLastItemX, using heights, tops and the bottom edge.
        int childrenHeight = getBottom() - getTop() - mSpinnerPadding.top - mSpinnerPadding.bottom;

        mFirstPosition = mSelectedPosition < 0 ? 0 : mSelectedPosition;
        int selectedOffset = 0;
        if (mSelectedChild != null)
        {
            if (mSelectedChild.getBottom() > getBottom())
            {
                selectedOffset = getBottom() - mSpinnerPadding.bottom - getPaddingBottom()
                        - mSelectedChild.getHeight();
            }
            else if (mSelectedChild.getTop() < getTop())
            {
                selectedOffset = getTop() + mSpinnerPadding.top + getPaddingTop();
            }
            else
            {
                selectedOffset = mSelectedChild.getTop();
            }
        }

        View sel = makeAndAddView(mFirstPosition, 0, selectedOffset, true);

        if (mSelectedChild == null && mFirstPosition != 0)
        {
            int items_height;
            int item_height = sel.getHeight();
            items_height = mItemCount * item_height + mSpacing * (mItemCount - 1);
            if (items_height > childrenHeight)
            {
                // the height used for top part of gallery
                int top_furl = (mFirstPosition + 1) * item_height + mFirstPosition * mSpacing;
                int newItemsTopEdge = mSpinnerPadding.top;

                if (top_furl < childrenHeight)
                {
                    newItemsTopEdge += mFirstPosition * (mSpacing + item_height);
                    sel.offsetTopAndBottom(newItemsTopEdge);
                }

                int bottom_furl = mItemCount - (mFirstPosition + 1);
                int bottomGalaryHeight = (bottom_furl + 1) * item_height + mSpacing * bottom_furl;

                if (bottomGalaryHeight < childrenHeight)
                {
                    // move the selected child so the bottom part fills the gallery
                    int offset = getBottom() - bottomGalaryHeight - mSpinnerPadding.bottom;

                    sel.offsetTopAndBottom(offset);
                }
            }
            else
            {
                int newItemsTopEdge = mSpinnerPadding.top;
                newItemsTopEdge += mFirstPosition * (mSpacing + item_height);
                sel.offsetTopAndBottom(newItemsTopEdge);
            }
        }
    }

    /**
     * Fills the gallery to the top.
     */
    private void fillToGalleryTop()
    {
        // Adds earlier items above the first child until the top padding is reached or position 0
        // is placed, and each new view becomes mFirstPosition. With no children the start edge is
        // minus the height, so nothing is added and the running fling is told to stop.
        int curPosition;
        int curBottomEdge;

        int galleryTop = getPaddingTop();

        int itemSpacing = mSpacing;

        // Set state for initial iteration
        View prevIterationView = getChildAt(0);
        if (prevIterationView == null)
        {
            curPosition = 0;
            curBottomEdge = getTop() - getBottom() - getPaddingTop();
            mShouldStopFling = true;
        }
        else
        {
            curPosition = mFirstPosition - 1;
            curBottomEdge = prevIterationView.getTop() - itemSpacing;
        }

        while (curBottomEdge > galleryTop && curPosition >= 0)
        {
            // The bottom edge is passed with fromLeftTop false, so setUpChild places the view
            // ending at that edge and inserts it as child 0.
            prevIterationView = makeAndAddView(curPosition, curPosition - mSelectedPosition,
                    curBottomEdge, false);
            mFirstPosition = curPosition;
            curBottomEdge = prevIterationView.getTop() - itemSpacing;
            curPosition--;
        }
    }

    /**
     * Fills the gallery to the bottom.
     */
    private void fillToGalleryBottom()
    {
        // Appends items after the last child until the bottom padding or the last item is reached.
        // With no children it starts from the last item at the top padding and makes that item the
        // first position.
        int curPosition;
        int curTopEdge;

        int galleryBottom = getBottom() - getTop() - getPaddingBottom();
        int itemSpacing = mSpacing;

        int numChildren = getChildCount();
        int numItems = mItemCount;

        // Set state for initial iteration
        View prevIterationView = getChildAt(numChildren - 1);

        if (prevIterationView == null)
        {
            curPosition = mItemCount - 1;
            mFirstPosition = curPosition;
            curTopEdge = getPaddingTop();
            mShouldStopFling = true;
        }
        else
        {
            curPosition = mFirstPosition + numChildren;
            curTopEdge = prevIterationView.getBottom() + itemSpacing;
        }

        while (curTopEdge < galleryBottom && curPosition < numItems)
        {
            prevIterationView = makeAndAddView(curPosition, curPosition - mSelectedPosition,
                    curTopEdge, true);
            curTopEdge = prevIterationView.getBottom() + itemSpacing;

            curPosition++;
        }
    }

    /**
     * Fills the gallery to the right.
     */
    private void fillToGalleryRight()
    {
        // Appends items after the last child until the right padding or the last item is reached.
        // With no children it starts from the last item at the left padding and makes that item
        // the first position.
        int curPosition;
        int curLeftEdge;

        int galleryRight = getRight() - getLeft() - getPaddingRight();
        int itemSpacing = mSpacing;

        int numChildren = getChildCount();
        int numItems = mItemCount;

        // Set state for initial iteration
        View prevIterationView = getChildAt(numChildren - 1);

        if (prevIterationView == null)
        {
            curPosition = mItemCount - 1;
            mFirstPosition = curPosition;
            curLeftEdge = getPaddingLeft();
            mShouldStopFling = true;
        }
        else
        {
            curPosition = mFirstPosition + numChildren;
            curLeftEdge = prevIterationView.getRight() + itemSpacing;
        }

        while (curLeftEdge < galleryRight && curPosition < numItems)
        {
            prevIterationView = makeAndAddView(curPosition, curPosition - mSelectedPosition,
                    curLeftEdge, true);
            curLeftEdge = prevIterationView.getRight() + itemSpacing;
            curPosition++;
        }
    }

    /**
     * Fills the gallery to the left.
     */
    private void fillToGalleryLeft()
    {
        // Adds earlier items before the first child until the left padding or position 0 is
        // reached. With no children it places position 0 ending at the right padding edge and
        // stops there, since the next position would be -1.
        int curPosition;
        int curRightEdge;
        int galleryLeft = getPaddingLeft();
        int itemSpacing = mSpacing;

        // Set state for initial iteration
        View prevIterationView = getChildAt(0);
        if (prevIterationView == null)
        {
            curPosition = 0;
            curRightEdge = getRight() - getLeft() - getPaddingRight();
            mShouldStopFling = true;
        }
        else
        {
            curPosition = mFirstPosition - 1;
            curRightEdge = prevIterationView.getLeft() - itemSpacing;
        }

        while (curRightEdge > galleryLeft && curPosition >= 0)
        {
            prevIterationView = makeAndAddView(curPosition, curPosition - mSelectedPosition,
                    curRightEdge, false);
            // Remember some state
            mFirstPosition = curPosition;

            // Set state for next iteration
            curRightEdge = prevIterationView.getLeft() - itemSpacing;
            curPosition--;
        }
    }

    /**
     * Obtain a view, either by pulling an existing view from the recycler or by
     * getting a new one from the adapter.
     *
     * @param position Position in the gallery for the view to obtain
     * @param offset Offset from the selected position
     * @param x Coordinate indicating where this view should be placed. This
     *        will either be the left/top or right/bottom edge of the view,
     *        depending on the fromLeftTop parameter
     * @param fromLeftTop Are we positioning views based on the left (horizontal)
     *        or top(vertical) edge?
     * @return A view that has been added to the gallery
     */
    private View makeAndAddView(int position, int offset, int x, boolean fromLeftTop)
    {
        View child;

        // Recycled views are reused only while the data is unchanged. They get fresh slot sizes,
        // and the stored extents are widened from their old edges before setUpChild moves them.
        if (!mDataChanged)
        {
            child = mRecycler.get(position);
            if (mIsHorizontalMode)
            {
                if (child != null)
                {
                    setChildLayoutParams(position, child);
                    // Position the view
                    int childLeft = child.getLeft();
                    mRightMost = Math.max(mRightMost, childLeft + child.getMeasuredWidth());
                    mLeftMost = Math.min(mLeftMost, childLeft);
                    setUpChild(child, offset, x, fromLeftTop);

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
                    mBottomMost = Math.max(mBottomMost, childTop + child.getMeasuredHeight());
                    mTopMost = Math.min(mTopMost, childTop);
                    setUpChild(child, offset, x, fromLeftTop);

                    return child;
                }
            }
        }

        // Nothing found in the recycler -- ask the adapter for a view
        child = mAdapter.getView(position, null, this);
        // A fresh adapter view, since no convertView is offered, gets the slot sizes for its
        // position.
        setChildLayoutParams(position, child);

        // keep the dragged item hidden while it is being dragged
        if (mDragItemView != null &&
                ((IViewHolder) mDragItemView.getTag()).getId() ==
                ((IViewHolder) child.getTag()).getId())
        {
            // Rebuilding creates a new view for the dragged item; it becomes the drag view and
            // stays hidden, so the item is not seen twice.
            mDragItemView = child;
            mDragItemView.setVisibility(View.INVISIBLE);
        }

        // Position the view
        setUpChild(child, offset, x, fromLeftTop);
        return child;
    }

    /**
     * Helper for makeAndAddView to set the position of a view and fill out its
     * layout parameters.
     *
     * @param child The view to position
     * @param offset Offset from the selected position
     * @param x Coordinate indicating where this view should be placed.
     * @param fromLeftTop Are we positioning views based on the left(horizontal)
     *        or top(vertical) edge?
     */
    private void setUpChild(View child, int offset, int x, boolean fromLeftTop)
    {
        // Respect layout params that are already in the view. Otherwise make
        // some up...
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        // Views placed from their leading edge are appended, and views placed from their trailing
        // edge are inserted at index 0, keeping child order equal to adapter order. A child is
        // marked selected only at offset 0 from the selected position. It is then measured against
        // the gallery's specs less spinner padding, placed on the cross axis by gravity and on the
        // main axis at x.
        if (lp == null)
        {
            lp = (LayoutParams) generateDefaultLayoutParams();
        }

        addViewInLayout(child, fromLeftTop ? -1 : 0, lp);
        boolean isSelected = offset == 0;
        child.setSelected(isSelected);

        // Get measure specs
        int childHeightSpec = ViewGroup.getChildMeasureSpec(mHeightMeasureSpec,
                mSpinnerPadding.top + mSpinnerPadding.bottom, lp.height);
        int childWidthSpec = ViewGroup.getChildMeasureSpec(mWidthMeasureSpec,
                mSpinnerPadding.left + mSpinnerPadding.right, lp.width);

        // Measure child
        child.measure(childWidthSpec, childHeightSpec);

        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();

        int childLeft;
        int childTop;
        int childRight;
        int childBottom;

        if (mIsHorizontalMode)
        {
            childTop = calculateTop(child, true);
            childBottom = childTop + h;

            if (fromLeftTop)
            {
                childLeft = x;
                childRight = childLeft + w;
            }
            else
            {
                // Here x is the right edge: with x 300 and width 100, the child spans 200 to 300.
                childLeft = x - w;
                childRight = x;
            }
        }
        else
        {
            childLeft = calculateLeft(child, true);

            childRight = childLeft + w;
            if (fromLeftTop)
            {
                childTop = x;
                childBottom = childTop + h;
            }
            else
            {
                childTop = x - h;
                childBottom = x;
            }
        }

        child.layout(childLeft, childTop, childRight, childBottom);
    }

    private void setChildLayoutParams(int position, View child)
    {
        if (child == null)
            return;

        // While a drag has a shrinked position, each child gets one of four main-axis sizes by
        // position: reduced, shrinked, expanded or normal. Extra space goes into the leading
        // padding, so the content sits at the far end of a wide slot; a 287 px expanded slot for
        // 144 px items gets 143 px of left padding. Otherwise every child gets the normal size
        // with leading padding 0. Cross-axis padding is always kept.
        int reducedPos = getReducedPosition();
        int shrinkedPos = getShrinkedPosition();
        int expandedPos = getExpandedPosition();

        int pl = child.getPaddingLeft();
        int pt = child.getPaddingTop();
        int pr = child.getPaddingRight();
        int pb = child.getPaddingBottom();

        if (shrinkedPos != -1)
        { // shrinked sign enable.
            if (position == reducedPos)
            {
                child.setLayoutParams(generateReducedLayoutParams());
                if (mIsHorizontalMode)
                {
                    pl = getReducedWidth() - getLayoutParamsWidth();
                }
                else
                    pt = getReducedHeight() - getLayoutParamsHeight();

                child.setPadding(pl, pt, pr, pb);
            }
            else if (position == shrinkedPos)
            {
                child.setLayoutParams(generateShrinkedLayoutParams());

                if (mIsHorizontalMode)
                    pl = 0;
                else
                    pt = 0;

                child.setPadding(pl, pt, pr, pb);
            }
            else if (position == expandedPos)
            {
                child.setLayoutParams(generateExpandedLayoutParams());
                if (mIsHorizontalMode)
                {
                    pl = getExpandedWidth() - getLayoutParamsWidth();
                }
                else
                {
                    pt = getExpandedHeight() - getLayoutParamsHeight();
                }
                child.setPadding(pl, pt, pr, pb);
            }
            else
            {
                child.setLayoutParams(generateDefaultLayoutParams());
                pl = mIsHorizontalMode ? 0 : pl;
                pt = mIsHorizontalMode ? pt : 0;

                child.setPadding(pl, pt, pr, pb);
            }
        }
        else
        {
            child.setLayoutParams(generateDefaultLayoutParams());
            pl = mIsHorizontalMode ? 0 : pl;
            pt = mIsHorizontalMode ? pt : 0;
            child.setPadding(pl, pt, pr, pb);
        }
    }

    /**
     * Figure out vertical placement based on mGravity
     *
     * @param child Child to place
     * @param duringLayout true during layout, false otherwise.
     * @return Where the top of the child should go
     */
    private int calculateTop(View child, boolean duringLayout)
    {
        // Gravity values other than TOP, CENTER_VERTICAL and BOTTOM leave the top at 0. Centring a
        // 100 px child in a 200 px gallery with 10 px spinner padding on each side gives 10 + 80 /
        // 2 = 50.
        int myHeight = duringLayout ? getMeasuredHeight() : getHeight();
        int childHeight = duringLayout ? child.getMeasuredHeight() : child.getHeight();

        int childTop = 0;
        switch (mGravity)
        {
            case Gravity.TOP:
                childTop = mSpinnerPadding.top;
                break;
            case Gravity.CENTER_VERTICAL:
                int availableSpace = myHeight - mSpinnerPadding.bottom - mSpinnerPadding.top
                        - childHeight;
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
     * @param child Child to place
     * @param duringLayout true during layout, false otherwise.
     * @return Where the left edge of the child should go
     */
    private int calculateLeft(View child, boolean duringLayout)
    {
        // Unlike calculateTop, any value other than LEFT or RIGHT centres the child.
        int myWidth = duringLayout ? getMeasuredWidth() : getWidth();
        int childWidth = duringLayout ? child.getMeasuredWidth() : child.getWidth();

        int childLeft;

        switch (mGravity)
        {
            case Gravity.LEFT:
                childLeft = mSpinnerPadding.left;
                break;
            case Gravity.RIGHT:
                childLeft = myWidth - mSpinnerPadding.right - childWidth;
                break;
            default:
                int availableSpace = myWidth - mSpinnerPadding.right - mSpinnerPadding.left
                        - childWidth;
                childLeft = mSpinnerPadding.left + (availableSpace / 2);
                break;
        }
        return childLeft;
    }

    private void dispatchUnpress()
    {
        // Clears the pressed state on every child and then on the gallery itself.
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            getChildAt(i).setPressed(false);
        }

        setPressed(false);
    }

    private void dispatchPress(View child)
    {
        if (child != null)
        {
            child.setPressed(true);
        }

        setPressed(true);
    }

    /**
     * Notifies the long click listener, or shows the context menu.
     *
     * @param child
     * @param position
     * @param id
     * @return true if long-press action is consumed.
     */
    private boolean dispatchLongPress(View child, int position, long id)
    {
        // The long-click listener, set to this gallery in the constructor, always receives the
        // view and position of the last down touch. The child and position passed in are used only
        // for the context-menu info when the listener declines. Haptic feedback plays only when
        // one of the two handled the press.
        boolean handled = false;

        if (null != mOnItemLongClickListener)
        {
            handled = mOnItemLongClickListener.onItemLongClick(TwoWayGallery.this, mDownTouchView,
                    mDownTouchPosition, id);
        }
        if (!handled)
        {
            mContextMenuInfo = new EnhancerAdapterView.AdapterContextMenuInfo(child, position, id);
            handled = super.showContextMenuForChild(TwoWayGallery.this);
        }

        if (handled)
        {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }

        return handled;
    }

    /**
     * Scrolls to the next or previous item if possible.
     *
     * @param direction either {@link android.view.View#FOCUS_LEFT} or
     *        {@link android.view.View#FOCUS_RIGHT}
     * @return whether selection was moved
     */
    public boolean arrowScroll(int direction)
    {
        // If another child can take focus in that direction, it gets focus and the row scrolls
        // horizontally to show it. Otherwise, when an item lies beyond the focused one, the row
        // scrolls by one focused-child width, and focus is searched again after
        // mAnimationDuration. A sound plays only when something happened.
        boolean handled = false;

        View currentFocused = findFocus();
        if (currentFocused == null)
            return false;

        View nextFocused = FocusFinder.getInstance().findNextFocus(this, currentFocused, direction);

        if (nextFocused != null)
        {
            nextFocused.requestFocus();

            handled = true;
            if (nextFocused.getRight() > getWidth())
            {
                scrollBy(getWidth() - nextFocused.getRight());
            }
            else if (nextFocused.getLeft() < 0)
            {
                scrollBy(0 - nextFocused.getLeft());
            }
        }
        else
        {
            int currentFocusedPosition = getPositionForView(currentFocused);
            // In this branch only FOCUS_LEFT and FOCUS_RIGHT can move; any other direction reports
            // not handled.
            if ((direction == FOCUS_LEFT && currentFocusedPosition > 0)
                    || (direction == FOCUS_RIGHT && currentFocusedPosition < getAdapter().getCount() - 1))
            {
                // Moving left scrolls by +width so earlier items come in; moving right scrolls by
                // -width.
                mFlingRunnable.startUsingDistance(direction == FOCUS_LEFT ? currentFocused
                        .getWidth() : 0 - currentFocused.getWidth());
                postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        View nextFocused = FocusFinder.getInstance().findNextFocus(TwoWayGallery.this,
                                getFocusedChild(), direction);
                        if (nextFocused != null)
                        {
                            nextFocused.requestFocus();
                        }
                    }
                }, mAnimationDuration);
                handled = true;
            }
        }
        if (handled)
            playSoundEffect(SoundEffectConstants.getContantForFocusDirection(direction));
        return handled;
    }

    /**
     * Handles left, right, and clicking
     *
     * @see android.view.View#onKeyDown
     */
    public boolean executeKeyEvent(KeyEvent event)
    {
        // D-pad left and right move focus on key down. Centre and Enter need a down received while
        // the gallery has focus. The matching up then clicks the focused child, shows it pressed
        // for the platform's pressed-state duration and makes it the selection. Every centre or
        // Enter up is reported as handled, even without a matching down.
        boolean handled = false;

        switch (event.getAction())
        {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode())
                {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        handled = arrowScroll(FOCUS_LEFT);
                        break;

                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        handled = arrowScroll(FOCUS_RIGHT);
                        break;

                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        if (hasFocus())
                        {
                            mReceivedInvokeKeyDown = true;
                        }
                        break;
                }
                break;

            case KeyEvent.ACTION_UP:
                switch (event.getKeyCode())
                {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                    {
                        if (mReceivedInvokeKeyDown)
                        {
                            if (mItemCount > 0)
                            {
                                mSelectedChild = getFocusedChild();
                                dispatchPress(mSelectedChild);

                                postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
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

                        // Clear the flag
                        mReceivedInvokeKeyDown = false;

                        handled = true;
                        break;
                    }
                }
                break;
        }

        return handled;
    }

    public void setItemFocusable(boolean b)
    {
        mIsItemFocusable = b;
    }

    private void updateSelectedItemMetadata()
    {
        View oldSelectedChild = mSelectedChild;

        // The child at the selected position becomes the selected child. Nothing else changes when
        // that position is not laid out or the child is already selected. Otherwise the new child
        // is selected and made focusable, takes focus when the gallery has it, and the old one is
        // unselected.
        View child = mSelectedChild = getChildAt(mSelectedPosition - mFirstPosition);
        if (child == null || child == oldSelectedChild)
        {
            return;
        }

        // We unfocus the old child and focus the new one
        child.setSelected(true);
        child.setFocusable(true);

        if (hasFocus() && !child.isFocused())
        {
            child.requestFocus();
        }

        // We unselect the old child
        if (oldSelectedChild != null)
        {
            oldSelectedChild.setSelected(false);
        }
    }

    /**
     * Scrolls so that the last item is not left short of the gallery end.
     */
    private void realign()
    {
        // Closes a gap after the last item. If the last adapter item is laid out and ends short of
        // the gallery end, the row scrolls forward by the gap; a right edge at 650 in 720 px gives
        // scrollBy(70). During a remove, a last item that reaches the end scrolls by the width
        // minus its right edge less one item: 800 px with 144 px items gives 720 - 656 = 64.
        if (getAdapter() == null)
            return;

        int idxFirstPos = getFirstVisiblePosition();
        View lastView = null;
        if (getAdapter().getCount() != 0)
        {
            int idxLastPos = getAdapter().getCount() - 1;
            lastView = getChildAt(idxLastPos - idxFirstPos);
        }

        if (mIsHorizontalMode)
        {
            if (lastView != null && lastView.getRight() < getWidth())
            {
                scrollBy(getWidth() - lastView.getRight());
            }
            else if (lastView != null && lastView.getRight() >= getWidth()
                    && mDragMode == DRAG_MODE_REMOVE)
            {
                scrollBy(getWidth() - (lastView.getRight() - getLayoutParamsWidth()));
            }
        }
        else
        {
            if (lastView != null && lastView.getBottom() < getHeight())
            {
                scrollBy(getHeight() - lastView.getBottom());
            }
            else if (lastView != null && lastView.getBottom() >= getHeight()
                    && mDragMode == DRAG_MODE_REMOVE)
            {
                scrollBy(getHeight() - (lastView.getBottom() - getLayoutParamsHeight()));
            }
        }
    }

    public void setHandler(Handler h)
    {
        mHandler = h;
    }

    public void setItemStartOffset(int offset)
    {
        if (offset >= 0)
        {
            mItemStartOffset = offset;
        }
    }

    void initFlags()
    {
        // Called at drag start and at each drop; mIsSuccessful stays true until onDropCompleted
        // reports otherwise.
        mIsDrop = false;
        mIsRemove = false;
        mIsSuccessful = true;
        mIsDrag = true;
        mDragMode = DRAG_MODE_NONE;
    }

    public void setDragComponent(DragController dragger, PresetStore presetStore,
            TwoWayGalleryMode mode)
    {
        mDragger = dragger;
        mPresetStore = presetStore;
        mMode = mode;
    }

    public void doRemove()
    {
        // Moves the pending selection to follow a removal, then asks the handler to delete; the
        // adapter itself is not changed here. In EFFECTS and FILTER mode mRemoveId is a holder id
        // looked up in the adapter, and in other modes it is already the position.
        int removedPosition = TwoWayGalleryMode.EFFECTS == getMode() ||
                TwoWayGalleryMode.FILTER == getMode() ?
                getPositionById(mRemoveId) : mRemoveId;
        // Removing the selected item keeps the same index, so the next item takes its place,
        // unless it was the last one: with 5 items and item 4 selected and removed, the selection
        // becomes 3. Removing an earlier item shifts the selection down by one.
        if (removedPosition == mNextSelectedPosition)
        {
            if (removedPosition != getAdapter().getCount() - 1)
                setNextSelectedPositionInt(mNextSelectedPosition);
            else
                setNextSelectedPositionInt(mNextSelectedPosition - 1);
        }
        else if (removedPosition < mNextSelectedPosition)
        {
            setNextSelectedPositionInt(mNextSelectedPosition - 1);
        }

        Message msg = mHandler.obtainMessage(MSG_TOUCHUP_MSG_DELETE);
        // arg1 is an id or a position depending on the mode, the same value stored in mRemoveId.
        msg.arg1 = mRemoveId;
        mHandler.sendMessage(msg);
    }

    private void doRearrange()
    {
        // The 1-based slots of the drag and of the drop become 0-based positions, and the pending
        // selection follows the move. The moved item stays selected if it was. An item moved from
        // before the selection to at or after it shifts the selection down, and one moved from
        // after to at or before it shifts it up; moving position 1 to 4 with 3 selected gives 2.
        int from = posToId(mDragItemPos);
        int to = posToId(mToPos);
        final int fromId = (int) getIdByPosition(from);
        final int toId = (int) getIdByPosition(to);

        if (from == mNextSelectedPosition)
        {
            setNextSelectedPositionInt(to);
        }
        else if (from < mNextSelectedPosition && mNextSelectedPosition <= to)
        {
            setNextSelectedPositionInt(mNextSelectedPosition - 1);
        }
        else if (to <= mNextSelectedPosition && mNextSelectedPosition < from)
        {
            setNextSelectedPositionInt(mNextSelectedPosition + 1);
        }

        Message msg = mHandler.obtainMessage(MSG_TOUCHUP_MSG_REARRANGE);

        // EFFECTS and FILTER receive adapter ids; the other modes receive positions.
        if (TwoWayGalleryMode.EFFECTS == getMode() || TwoWayGalleryMode.FILTER == getMode())
        {
            msg.arg1 = fromId;
            msg.arg2 = toId;
        }
        else
        {
            msg.arg1 = from;
            msg.arg2 = to;
        }
        mHandler.sendMessage(msg);
    }

    /**
     * Computes the window location of the slot at the given position.
     */
    private void getLocationFromPos(int pos, int[] loc)
    {
        // Window location of a slot: the first child's location plus one item size for each slot
        // past the first visible one. First visible 2 and slot 5 give two item widths right of the
        // first child. At least one child must exist.
        View child = getChildAt(0);
        child.getLocationInWindow(loc);
        if (mIsHorizontalMode)
        {
            loc[0] += (pos - 1 - getFirstVisiblePosition()) * getLayoutParamsWidth();
        }
        else
        {
            loc[1] += (pos - 1 - getFirstVisiblePosition()) * getLayoutParamsHeight();
        }
    }

    private void doTranslateAnimation(int from, int to, int scrollAmount, boolean isRequiredFill)
    {
        // Slides the items between two slots by scrollAmount using a partial fling. For a backward
        // range the ends are swapped and made 0-based, and the covered items move forward: slots 6
        // to 2 with 100 px items move positions 1 to 5 by +100. A forward range moves positions
        // from - 1 to to - 1 back by the amount.
        if (from > to)
        {
            int temp = from;
            from = to;
            to = temp;
            from -= 1;
            to -= 1;
            partialFling(from, to + 1, scrollAmount, isRequiredFill);
        }
        else
        {
            partialFling(from - 1, to, -scrollAmount, isRequiredFill);
        }

        mReorderFrom = from;
        mReorderTo = to;
    }

    private void doTranslateAnimation(int from, int to, boolean isRequiredFill)
    {
        // The shift is one captured item size along the main axis.
        if (mIsHorizontalMode)
            doTranslateAnimation(from, to, mOriginalWidth, isRequiredFill);
        else
            doTranslateAnimation(from, to, mOriginalHeight, isRequiredFill);
    }

    public void partialFling(int from, int to, int scrollAmount, boolean isRequiredFill)
    {
        // A zero amount starts nothing, so in that case onAnimationEnd is not reached through a
        // partial fling.
        if (scrollAmount != 0)
            mFlingRunnable.startPartialUsingDistance(from, to, scrollAmount, isRequiredFill);
    }

    private int findInsertedPosition(ViewGroup container, int x, int y, int xOffset, int yOffset)
    {
        int pos = 0;

        // While the wave animation runs, the slot is the indicator index already chosen, because
        // child sizes are changing.
        if (this.isWaveRunnableRunning())
        {
            pos = this.getIndicatorIndex();
        }
        else
        {
            if (mIsHorizontalMode)
            {
                pos = findInsertedPositionH(container, x, y, xOffset, yOffset);
            }
            else
            {
                pos = findInsertedPositionV(container, x, y, xOffset, yOffset);
            }

            // the position after the last item is not a drop target in these modes
            if ((mMode == TwoWayGalleryMode.EFFECTS || mMode == TwoWayGalleryMode.FRAMES)
                    && pos == getAdapter().getCount())
                pos -= 1;
            // In TOUCHUP mode with a start offset of 0, slots 1 to 3 are not drop targets and map
            // to slot 4. Just above, EFFECTS and FRAMES fold the slot after the last item back
            // onto the last.
            if (mMode == TwoWayGalleryMode.TOUCHUP)
            {
                if ((pos >= 1 && pos <= 3) && mItemStartOffset == 0)
                    pos = 4;
            }
        }

        return pos;
    }

    private int findInsertedPositionH(ViewGroup container, int x, int y, int xOffset, int yOffset)
    {
        // Returns the 1-based slot under x and stores that slot's bounds in mRectLeft and
        // mRectRight. With no children the result is slot 1. isAdd holds when the shrinked
        // position lies past the data count.
        int count = container.getChildCount();

        int tmpx = x + container.getScrollX();

        if (0 >= count)
        {
            mRectLeft = 0;
            mRectRight = getLayoutParamsWidth();
            return 1;
        }

        int shrinkedPos = getShrinkedPosition();
        int expandedPos = getExpandedPosition();

        boolean isAdd = false;
        boolean isLast = false;
        int dataCount = 0;
        Adapter adapter = getAdapter();
        if (adapter != null)
        {
            dataCount = adapter.getCount();
            isAdd = shrinkedPos > dataCount;
        }

        int last_pos = count - 1;
        // Inside the row, the first visible child whose right edge is at or past x decides the
        // slot. With no shrinked position the slot is simply that item's own. Otherwise the
        // expanded child, which holds the gap, is split at its midpoint, and its right half means
        // the slot after it.
        if (tmpx < container.getChildAt(last_pos).getRight())
        {
            int idxFirstPos = getFirstVisiblePosition();
            int idxLastPos = getLastVisiblePosition();
            for (int i = idxFirstPos; i <= idxLastPos; i++)
            {
                View childView = container.getChildAt(i - idxFirstPos);
                mRectLeft = childView.getLeft();
                mRectRight = childView.getRight();
                if (tmpx <= childView.getRight())
                {
                    int index = ((IViewHolder) childView.getTag()).getId();
                    if (shrinkedPos == -1)
                        return idToPos(index);

                    if (isAdd)
                    {
                        if (i == expandedPos)
                        {
                            if (tmpx <= childView.getLeft() + childView.getWidth() / 2)
                                return idToPos(index);
                            else
                            {
                                mRectLeft += getLayoutParamsWidth();
                                return idToPos(index) + 1;
                            }
                        }
                        else
                        {
                            return (i > expandedPos) ? idToPos(index) + 1 : idToPos(index);
                        }
                    }
                    else if (i == expandedPos
                            && expandedPos < shrinkedPos)
                    {
                        if (tmpx <= childView.getLeft() + childView.getWidth() / 2)
                        {
                            return idToPos(index);
                        }
                        else
                        {
                            mRectLeft += getLayoutParamsWidth();
                            return idToPos(index) + 1;
                        }
                    }
                    else
                    {
                        // For the remaining cases: the expanded child gives slot - 1 on its left
                        // half and its own slot on its right half. A child between the shrinked
                        // and expanded positions gives slot - 1 unless its id is 0. A child after
                        // the expanded one but before the shrinked one gives slot + 1 when its id
                        // is below the data count. All other children give their own slot.
                        return i == expandedPos ?
                                ((tmpx <= childView.getLeft() + childView.getWidth() / 2) ?
                                        idToPos(index) - 1 : idToPos(index))
                                : (i < expandedPos && i > shrinkedPos) ?
                                        ((index > 0) ?
                                                idToPos(index) - 1 : idToPos(index))
                                        : ((i < expandedPos && i < shrinkedPos) ?
                                                idToPos(index)
                                                : ((i > expandedPos && i > shrinkedPos) ?
                                                        idToPos(index)
                                                        : ((i > expandedPos && i < shrinkedPos) ?
                                                                (index < dataCount ?
                                                                        idToPos(index) + 1 : idToPos(index))
                                                                : idToPos(index)
                                                        )
                                                )
                                        );
                    }
                }
            }
            // If no visible child matched, the last child's slot is used, one more when adding.
            View dragViewLast = container.getChildAt(last_pos);
            return isAdd ? idToPos(((IViewHolder) dragViewLast.getTag()).getId()) + 1
                    : idToPos(((IViewHolder) dragViewLast.getTag()).getId());
        }
        else
        {
            // Past the last child, the slot rectangle runs from its right edge to the gallery's
            // right, and the slot is the last child's, one more when adding.
            View dragViewLast = container.getChildAt(last_pos);
            mRectLeft = dragViewLast.getRight();
            mRectRight = getRight();
            return isAdd ? idToPos(((IViewHolder) dragViewLast.getTag()).getId()) + 1
                    : isLast ?
                            idToPos(((IViewHolder) dragViewLast.getTag()).getId()) + 1
                            : idToPos(((IViewHolder) dragViewLast.getTag()).getId());
        }
    }

    private int findInsertedPositionV(ViewGroup container, int x, int y, int xOffset, int yOffset)
    {
        // Vertical twin of findInsertedPositionH, using y, tops, bottoms and heights.
        int count = container.getChildCount();

        int tmpy = y + container.getScrollY();

        if (0 >= count)
        {
            mRectTop = 0;
            mRectBottom = getLayoutParamsHeight();
            return 1;
        }

        int shrinkedPos = getShrinkedPosition();
        int expandedPos = getExpandedPosition();

        boolean isAdd = false;
        boolean isLast = false;
        int dataCount = 0;
        Adapter adapter = getAdapter();
        if (adapter != null)
        {
            dataCount = adapter.getCount();
            isAdd = shrinkedPos > dataCount;
        }

        int last_pos = count - 1;
        if (tmpy < container.getChildAt(last_pos).getBottom())
        {
            int idxFirstPos = getFirstVisiblePosition();
            int idxLastPos = getLastVisiblePosition();
            for (int i = idxFirstPos; i <= idxLastPos; i++)
            {
                View childView = container.getChildAt(i - idxFirstPos);
                mRectTop = childView.getTop();
                mRectBottom = childView.getBottom();
                if (tmpy <= childView.getBottom())
                {
                    int index = ((IViewHolder) childView.getTag()).getId();
                    if (shrinkedPos == -1)
                        return idToPos(index);

                    if (isAdd)
                    {
                        if (i == expandedPos)
                        {
                            if (tmpy <= childView.getTop() + childView.getHeight() / 2)
                                return idToPos(index);
                            else
                            {
                                mRectTop += getLayoutParamsHeight();
                                return idToPos(index) + 1;
                            }
                        }
                        else
                        {
                            return (i > expandedPos) ? idToPos(index) + 1 : idToPos(index);
                        }
                    }
                    else if (i == expandedPos
                            && expandedPos < shrinkedPos)
                    {
                        if (tmpy <= childView.getTop() + childView.getHeight() / 2)
                        {
                            return idToPos(index);
                        }
                        else
                        {
                            mRectTop += getLayoutParamsHeight();
                            return idToPos(index) + 1;
                        }
                    }
                    else
                    {
                        return i == expandedPos ?
                                ((tmpy <= childView.getTop() + childView.getHeight() / 2) ?
                                        idToPos(index) - 1 : idToPos(index))
                                : (i < expandedPos && i > shrinkedPos) ?
                                        ((index > 0) ?
                                                idToPos(index) - 1 : idToPos(index))
                                        : ((i < expandedPos && i < shrinkedPos) ?
                                                idToPos(index)
                                                : ((i > expandedPos && i > shrinkedPos) ?
                                                        idToPos(index)
                                                        : ((i > expandedPos && i < shrinkedPos) ?
                                                                (index < dataCount ?
                                                                        idToPos(index) + 1 : idToPos(index))
                                                                : idToPos(index)
                                                        )
                                                )
                                        );
                    }
                }
            }
            View dragViewLast = container.getChildAt(last_pos);
            return isAdd ? idToPos(((IViewHolder) dragViewLast.getTag()).getId()) + 1
                    : idToPos(((IViewHolder) dragViewLast.getTag()).getId());
        }
        else
        {
            View dragViewLast = container.getChildAt(last_pos);
            mRectTop = dragViewLast.getBottom();
            mRectBottom = getBottom();
            return isAdd ? idToPos(((IViewHolder) dragViewLast.getTag()).getId()) + 1
                    : isLast ?
                            idToPos(((IViewHolder) dragViewLast.getTag()).getId()) + 1
                            : idToPos(((IViewHolder) dragViewLast.getTag()).getId());
        }
    }

    private int idToPos(int index)
    {
        // Turns a holder id into a 1-based slot. In EFFECTS and FILTER the id is looked up in the
        // adapter, and an unknown id maps to slot 1 because the lookup falls back to 0. Elsewhere
        // the id is taken as a 0-based position. An id found at position 4 gives slot 5.
        return TwoWayGalleryMode.EFFECTS == getMode() || TwoWayGalleryMode.FILTER == getMode() ?
                getPositionById(index) + 1 : index + 1;
    }

    private int posToId(int pos)
    {
        // Inverse of idToPos for positions: slot 5 gives position 4.
        return pos - 1;
    }

    private void moveIndicator(int x, int index)
    {
        int cntIndex = index;
        // Slot n sits at position n - 1, hence the extra -1 in the child index. When the slot
        // changes and no wave runs, the expanded position moves: a slot at or before the shrinked
        // position widens the position before it, and a later slot widens its own position. The
        // gap animation then starts.
        View indicator_view = getChildAt(cntIndex - getFirstVisiblePosition() - 1);

        if (indicator_view != null)
        {
            // need update sign index
            if (getIndicatorIndex() != cntIndex
                    && !this.isWaveRunnableRunning())
            {
                int shrinkedPos = getShrinkedPosition();
                if (cntIndex <= shrinkedPos)
                {
                    setExpandedPosition(cntIndex - 1); // shrinked item change;
                    setLastIndicatorIndex(getIndicatorIndex());
                    setIndicatorIndex(cntIndex);
                }
                else
                {
                    setExpandedPosition(cntIndex);
                    setLastIndicatorIndex(getIndicatorIndex());
                    setIndicatorIndex(cntIndex);
                }
                startWaveRunnable();
            }
        }
        // drag item to the gallery tail
        else
        {
            // The slot just past the last item has no child, so the last item is used instead, and
            // its position is widened in both branches.
            if (getAdapter() != null)
            {
                if (cntIndex == getAdapter().getCount() + 1)
                {
                    indicator_view = getChildAt(cntIndex - getFirstVisiblePosition() - 2);
                    if (indicator_view != null
                            && getIndicatorIndex() != cntIndex
                            && !this.isWaveRunnableRunning())
                    {
                        int shrinkedPos = getShrinkedPosition();
                        if (cntIndex <= shrinkedPos)
                        {
                            setExpandedPosition(cntIndex - 1); // shrinked item change;
                            setLastIndicatorIndex(getIndicatorIndex());
                            setIndicatorIndex(cntIndex);
                        }
                        else
                        {
                            setExpandedPosition(cntIndex - 1);
                            setLastIndicatorIndex(getIndicatorIndex());
                            setIndicatorIndex(cntIndex);
                        }
                        startWaveRunnable();
                    }
                }
            }
        }
    }

    public void scrollRight()
    {
        Log.d(TAG, "scrollRight()");
        // Each autoscroll step is half the captured item size, 72 px for 144 px items; initMember
        // makes sure that size is known first.
        initMember();
        scrollBy((int) (mOriginalWidth * RIGHT_SCROLL_SPEED));
    }

    public void scrollLeft()
    {
        Log.d(TAG, "scrollLeft()");
        initMember();
        scrollBy(-(int) (mOriginalWidth * LEFT_SCROLL_SPEED));
    }

    public void scrollBottom()
    {
        Log.d(TAG, "scrollBottom()");
        initMember();
        scrollBy((int) (mOriginalHeight * BOTTOM_SCROLL_SPEED));
    }

    public void scrollTop()
    {
        Log.d(TAG, "scrollTop()");
        initMember();
        scrollBy(-(int) (mOriginalHeight * TOP_SCROLL_SPEED));
    }

    /**
     * Smoothly scrolls the items by the given distance.
     *
     * @param deltaX distance in pixels
     */
    public void scrollBy(int deltaX)
    {
        // Animated over mAnimationDuration by the fling runnable. A zero distance does nothing,
        // and startUsingDistance ignores the request while a partial fling runs. Positive values
        // move items right or down.
        if (deltaX != 0)
        {
            mFlingRunnable.startUsingDistance(deltaX);
        }
    }

    private void initMember()
    {
        // Captures the first child's size only once. It throws when no child exists at that
        // moment, and the size is never read again afterwards.
        if (!mIsInit)
        {
            View c = getChildAt(0);
            if (c == null)
            {
                throw new IllegalArgumentException(
                        "There should be AT LEAST ONE element in the TAB.");
            }
            mOriginalWidth = c.getWidth();
            mOriginalHeight = c.getHeight();
            mIsInit = true;
        }
    }

    private void createGreenIndicator()
    {
        mShowIndicator = true;
        invalidate();
    }

    void setExpandedPosition(int expos)
    {
        // Only while the expanded position is still -1 is the slot size reset to twice an item
        // minus 1 px; later moves keep the current animated size.
        if (mExpandedPos == -1)
        {
            if (mIsHorizontalMode)
                mExpandedWidth = getLayoutParamsWidth() * 2 - 1;
            else
                mExpandedHeight = getLayoutParamsHeight() * 2 - 1;
        }

        mExpandedPos = expos;
    }

    int getExpandedWidth()
    {
        return mExpandedWidth;
    }

    int getExpandedHeight()
    {
        return mExpandedHeight;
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

    void setIndicatorIndex(int in)
    {
        mIndicatorIndex = in;
    }

    int getIndicatorIndex()
    {
        return mIndicatorIndex;
    }

    void setLastIndicatorIndex(int lastin)
    {
        mLastIndicatorIndex = lastin;
    }

    int getReducedWidth()
    {
        return mReducedWidth;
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

    int getLayoutParamsWidth()
    {
        return getLayoutParamsWidth(false);
    }

    private int getLayoutParamsWidth(boolean needCalculate)
    {
        // The width is cached and recomputed only while still 0 or when forced.
        if (mItemWidth == 0 || needCalculate)
            mItemWidth = getItemWidth();

        return mItemWidth;
    }

    /**
     * Item width is the screen width divided by the configured item count.
     */
    private int getItemWidth()
    {
        // The item width is the screen width divided by a float item count read from resources,
        // rounded: a 1080 px screen and a count of 7.5 give 144 px.
        TypedValue ty = new TypedValue();
        switch (mItemType)
        {
            case 1:
                getResources().getValue(
                        R.dimen.enhancer_gallery_item_small_count, ty, true);
                break;
            default:
                getResources().getValue(R.dimen.enhancer_gallery_item_large_count,
                        ty, true);
                break;
        }
        float count = ty.getFloat();
        Point p = PEUtils.getScreenSize(getContext());
        return Math.round(p.x / count);
    }

    int getLayoutParamsHeight()
    {
        // Read from resources on every call, not cached like the width.
        return getResources()
                .getDimensionPixelSize(R.dimen.enhancer_gallery_item_height);
    }

    void startWaveRunnable()
    {
        mWaveRunnable.start();
    }

    boolean isWaveRunnableRunning()
    {
        return mWaveRunnableRunning;
    }

    private int getPositionById(long id)
    {
        // Linear scan of adapter ids. It returns 0 when the id is missing or there is no adapter,
        // which cannot be told apart from a match at position 0.
        final SpinnerAdapter adapter = getAdapter();
        int pos = 0;
        if (adapter != null)
        {
            final int count = adapter.getCount();
            for (int i = 0; i < count; i++)
            {
                if (adapter.getItemId(i) == id)
                {
                    pos = i;
                    break;
                }
            }
        }
        return pos;
    }

    private long getIdByPosition(int pos)
    {
        final SpinnerAdapter adapter = getAdapter();
        // Without an adapter, the position stands in as the id.
        final long id = adapter == null ? pos : adapter.getItemId(pos);
        return id;
    }

    /**
     * set different actions on the item dropped on the given target
     */
    public void doAnimationForDifferentTarget(DropObject target)
    {
        // The target must be an EnhancerFooterButton or null, as the cast requires; null leaves
        // the action at 0, which does nothing.
        EnhancerFooterButton temp = (EnhancerFooterButton) target;
        int action = 0;
        if (temp != null)
            action = temp.getAction();

        switch (action)
        {
            case DROP_ACTION_REMOVE:
                Log.d(TAG, "doAnimationForDifferentTarget() action remove.");

                // set remove action
                mDragMode = DRAG_MODE_REMOVE;
                mAdapter = (BaseAdapter) getAdapter();
                // When the last item is on screen, the gap is closed from the front. If every item
                // is laid out and the row is scrolled past the start padding, the items before the
                // dragged one slide forward by the overhang; otherwise the items after it slide
                // back one item. If only the end is visible, the items before it slide forward one
                // item. With the end off-screen, the items after it slide back one item.
                if (getLastVisiblePosition() == getAdapter().getCount() - 1
                        && getChildCount() <= getAdapter().getCount())
                {
                    if (getChildCount() == getAdapter().getCount())
                    { // if all items are visible, translate near the first item
                        if (mIsHorizontalMode)
                        {
                            if (getChildAt(0).getLeft() < mSpinnerPadding.left)
                            {
                                // The backward range from the dragged slot to 0 covers positions
                                // -1 up to the one before the dragged item; with the first child
                                // 30 px before the padding, they move forward 30 px.
                                doTranslateAnimation(mDragItemPos, 0, mSpinnerPadding.left
                                        - getChildAt(0).getLeft(), true);
                            }
                            else
                            {
                                doTranslateAnimation(mDragItemPos, mAdapter.getCount(), true);
                            }
                        }
                        else
                        {
                            if (getChildAt(0).getTop() < mSpinnerPadding.top)
                            {
                                doTranslateAnimation(mDragItemPos, 0, mSpinnerPadding.top
                                        - getChildAt(0).getTop(), true);
                            }
                            else
                            {
                                doTranslateAnimation(mDragItemPos, mAdapter.getCount(), true);
                            }
                        }
                    }
                    else
                    {
                        // locate to the begin of gallery
                        doTranslateAnimation(mDragItemPos, 0, true);
                    }
                }
                else
                {
                    // translate to last item
                    doTranslateAnimation(mDragItemPos, mAdapter.getCount(), true);
                }
                break;
            case DROP_ACTION_ADJUST:
                Log.d(TAG, "doAnimationForDifferentTarget() action custom.");

                mDragMode = DRAG_MODE_CUSTOM_ACTION;
                Message customMsg = mHandler.obtainMessage(MSG_TOUCHUP_MSG_CUSTOM_ACTION);
                // The custom action only reports the dragged item's holder id to the handler;
                // mDragItemView must still be set here.
                customMsg.arg1 = ((IViewHolder) mDragItemView.getTag()).getId();

                mHandler.sendMessage(customMsg);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        // A configuration change can change the screen width, so the item width is recomputed and
        // a BaseAdapter is told to refresh its views.
        super.onConfigurationChanged(newConfig);

        Adapter adapter = getAdapter();

        getLayoutParamsWidth(true);
        if (adapter instanceof BaseAdapter)
        {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }

    public void setItemType(int itemType)
    {
        // Recomputes the item width and both expanded sizes, for example 287 px for 144 px items.
        mItemType = itemType;
        mExpandedWidth = getLayoutParamsWidth(true) * 2 - 1;
        mExpandedHeight = getLayoutParamsHeight() * 2 - 1;
    }

    /**
     * Every child's tag must implement this, since many paths cast getTag() to it; getId is the id
     * that idToPos turns into a slot.
     */
    public interface IViewHolder
    {
        public int getId();
    }

    /**
     * Animates the expanded slot growing while the reduced slot shrinks.
     */
    private class WaveRunnable implements Runnable
    {
        /**
         * NONE means idle; START_ANIMATION means frames are being posted.
         */
        private final static int NONE = 0;
        private final static int START_ANIMATION = 1;
        /**
         * mMovedDistance is the part already applied to the sizes; mDistance is the full change,
         * one item size minus 1 px.
         */
        private int mMovedDistance;
        private int mMode = NONE;
        private int mDistance = 0;

        private long mStartTime = SystemClock.uptimeMillis();

        public void start()
        {
            // Ends any running wave first, so its sizes land on their final values. It then looks
            // for a visible child wider than 1.5 items, the slot that was expanded, to become the
            // reduced slot. The newly expanded slot starts at one item and grows by w - 1 px while
            // the reduced one shrinks by the same amount: with 144 px items, 144 to 287 and 287 to
            // 144.
            startCommon();
            mReducedPos = -1;
            if (mIsHorizontalMode)
            {
                mReducedWidth = getLayoutParamsWidth();
                mExpandedWidth = getLayoutParamsWidth();
            }
            else
            {
                mReducedHeight = getLayoutParamsHeight();
                mExpandedHeight = getLayoutParamsHeight();
            }
            int firstVisPos = getFirstVisiblePosition();
            int count = getChildCount();
            if (getAdapter() != null)
                count = getAdapter().getCount();
            View v;
            if (mIsHorizontalMode)
            {
                for (int i = firstVisPos; i <= count; i++)
                {
                    v = getChildAt(i - firstVisPos);
                    if (v != null && (v.getWidth() > getLayoutParamsWidth() * 3 / 2))
                    {
                        mReducedPos = i;
                        mReducedWidth = getLayoutParamsWidth() * 2 - 1;
                        break;
                    }
                }
            }
            else
            {
                for (int i = firstVisPos; i <= count; i++)
                {
                    v = getChildAt(i - firstVisPos);
                    if (v != null && v.getHeight() > getLayoutParamsHeight() * 3 / 2)
                    {
                        mReducedPos = i;
                        mReducedHeight = getLayoutParamsHeight() * 2 - 1;
                        break;
                    }
                }
            }

            mStartTime = SystemClock.uptimeMillis();
            mDistance = mIsHorizontalMode ? (getLayoutParamsWidth() - 1) : (getLayoutParamsHeight() - 1);
            mMovedDistance = 0;
            mMode = START_ANIMATION;
            // Hit testing uses the stored indicator index until end clears this flag.
            mWaveRunnableRunning = true;
            post(this);
        }

        private void startCommon()
        {
            if (mMode == START_ANIMATION)
            {
                end();
            }
            TwoWayGallery.this.removeCallbacks(this);
        }

        @Override
        public void run()
        {
            if (mMode == NONE)
            {
                end();
            }
            else
            {
                // Each frame applies the change since the last frame to both sizes and relays out.
                // Once the full distance is reached, end sets the final sizes directly, so no last
                // step is applied.
                int distance = getTargetDistance();
                if (distance == mDistance)
                {
                    end();
                }
                else
                {
                    int step = distance - mMovedDistance;
                    changeWidthHeight(step);
                    mMovedDistance = distance;
                    TwoWayGallery.this.post(this);
                }
            }
        }

        private int getTargetDistance()
        {
            int targetDistance = 0;
            long now = SystemClock.uptimeMillis();
            if (now - mStartTime >= ANIMATION_DURATION)
            {
                targetDistance = mDistance;
            }
            else
            {
                // Linear in time: 100 ms into 200 ms with a 143 px distance gives 71 px.
                targetDistance = (int) ((now - mStartTime) * mDistance / ANIMATION_DURATION);
            }
            return targetDistance;
        }

        private void changeWidthHeight(int step)
        {
            if (mIsHorizontalMode)
            {
                // Expanded plus reduced stays constant, so the rest of the row does not move.
                mExpandedWidth += step;
                mReducedWidth -= step;
            }
            else
            {
                mExpandedHeight += step;
                mReducedHeight -= step;
            }
            TwoWayGallery.this.requestLayout();
        }

        private void end()
        {
            // Stops posting and sets the resting sizes. With the late flag, the shrinked position
            // is cleared and onAnimationEnd runs the pending rearrange or remove; otherwise a
            // relayout shows the final sizes.
            TwoWayGallery.this.removeCallbacks(this);
            if (mIsHorizontalMode)
            {
                mExpandedWidth = getLayoutParamsWidth() * 2 - 1;
                mReducedWidth = getLayoutParamsWidth();
            }
            else
            {
                mExpandedHeight = getLayoutParamsHeight() * 2 - 1;
                mReducedHeight = getLayoutParamsHeight();
            }
            mMode = NONE;
            mWaveRunnableRunning = false;

            if (mLateShrinkedFlag)
            {
                mLateShrinkedFlag = false;
                setShrinkedPosition(-1);
                onAnimationEnd();
            }
            else
                requestLayout();
        }
    }

    /**
     * mScroller decelerates for flings and timed scrolls of the whole row. mPartialScroller runs
     * linearly for 500 ms and moves only positions mFrom to mTo - 1. While a partial fling runs,
     * whole-row flings and distance scrolls are ignored.
     */
    private class FlingRunnable implements Runnable
    {
        /**
         * Adapter position range moved by the current partial fling, end exclusive, and whether
         * the side it opens gets filled.
         */
        private int mFrom;
        private int mTo;
        boolean mIsRequiredFill;
        /**
         * X value reported by the scroller on the previous fling
         */
        private int mLastFlingX;
        /**
         * Y value reported by the scroller on the previous fling
         */
        private int mLastFlingY;

        private boolean mOnFling = false;
        private boolean mIsPartialFling = false;
        /**
         * Tracks the decay of a fling scroll
         */
        private Scroller mScroller;

        private Scroller mPartialScroller;

        public FlingRunnable()
        {
            mScroller = new Scroller(getContext());
            LinearInterpolator interpreter = new LinearInterpolator();
            mPartialScroller = new Scroller(getContext(), interpreter);
        }

        private void startCommon()
        {
            // Remove any pending flings
            removeCallbacks(this);
            mOnFling = true;

            Log.i(TAG, "Fling ");
        }

        public void startUsingVelocity(int initialVelocity)
        {
            if (!mIsPartialFling && initialVelocity != 0)
            {
                startCommon();

                if (mIsHorizontalMode)
                {
                    // For a negative velocity the scroller starts at Integer.MAX_VALUE, so the
                    // position can decrease within the 0 to Integer.MAX_VALUE bounds; mLastFlingX
                    // starts at the same value, so the first delta is 0.
                    int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
                    mLastFlingX = initialX;
                    mScroller.fling(initialX, 0, initialVelocity, 0, 0, Integer.MAX_VALUE, 0,
                            Integer.MAX_VALUE);
                }
                else
                {
                    int initialY = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
                    mLastFlingY = initialY;
                    mScroller.fling(0, initialY, 0, initialVelocity, 0, Integer.MAX_VALUE, 0,
                            Integer.MAX_VALUE);
                }
                post(this);
            }
        }

        public void startUsingDistance(int distance)
        {
            if (!mIsPartialFling && distance != 0)
            {
                startCommon();

                if (mIsHorizontalMode)
                {
                    mLastFlingX = 0;
                    // The scroller runs from 0 to -distance, so the deltas in run, previous minus
                    // current, add up to +distance.
                    mScroller.startScroll(0, 0, -distance, 0, mAnimationDuration);
                }
                else
                {
                    mLastFlingY = 0;
                    mScroller.startScroll(0, 0, 0, -distance, mAnimationDuration);
                }
                post(this);
            }
        }

        public boolean isPartialFling()
        {
            return mIsPartialFling;
        }

        public void stop(boolean scrollIntoSlots)
        {
            removeCallbacks(this);
            // Stopping also tells the drag controller, which receives the same flag.
            endFling(scrollIntoSlots);

            if (mDragger != null)
            {
                mDragger.onStopAnimation(scrollIntoSlots);
            }
        }

        private void endFling(boolean scrollIntoSlots)
        {
            if (mIsPartialFling)
            {
                // The rest of the partial amount is applied at once before the scroller is forced
                // to finish.
                if (mIsForceStop)
                {
                    if (mIsHorizontalMode)
                    {
                        int fullDeltaX = mPartialScroller.getFinalX()
                                - mPartialScroller.getStartX();
                        int deltaX = fullDeltaX
                                + (mPartialScroller.getFinalX() - mPartialScroller.getCurrX());
                        trackMotionScroll(mFrom, mTo, deltaX, mIsRequiredFill);
                    }
                    else
                    {
                        int fullDeltaY = mPartialScroller.getFinalY()
                                - mPartialScroller.getStartY();
                        int deltaY = fullDeltaY
                                + (mPartialScroller.getFinalY() - mPartialScroller.getCurrY());
                        trackMotionScroll(mFrom, mTo, deltaY, mIsRequiredFill);
                    }
                }
                mPartialScroller.forceFinished(true);
            }
            else
            {
                mScroller.forceFinished(true);
            }

            if (mIsPartialFling)
            {
                mIsPartialFling = false;

                // Finishing a partial fling runs the pending drag action, then undoes the advances
                // of mFirstPosition that leading detaches made during the partial move.
                onAnimationEnd();

                if (TwoWayGallery.this.mNeedModify)
                {
                    mFirstPosition -= mDetachCounter;
                    TwoWayGallery.this.mNeedModify = false;
                }
            }
            mIsRequiredFill = false;
            mOnFling = false;
            Log.i(TAG, "Fling end");
        }

        public void startPartialUsingDistance(int from, int to, int distance, boolean isRequiredFill)
        {
            if (distance != 0)
            {
                // Ends the current fling first; if that one was partial, this also runs
                // onAnimationEnd for it before the new move takes over.
                endFling(false);
                mIsPartialFling = true;
                mIsRequiredFill = isRequiredFill;
                startCommon();
                if (mIsHorizontalMode)
                {
                    mLastFlingX = 0;
                    mPartialScroller.startScroll(0, 0, -distance, 0, 500);
                }
                else
                {
                    mLastFlingY = 0;
                    mPartialScroller.startScroll(0, 0, 0, -distance, 500);
                }
                mFrom = from;
                mTo = to;
                mDetachCounter = 0;
                mNeedModify = true;
                post(this);
            }
        }

        @Override
        public void run()
        {
            // An empty gallery ends the fling at once.
            if (mItemCount == 0)
            {
                endFling(true);
                return;
            }

            // The fill methods set this again if they find no children during this frame.
            mShouldStopFling = false;

            final Scroller scroller = mIsPartialFling ?
                    mPartialScroller : mScroller;
            boolean more = scroller.computeScrollOffset();

            if (mIsHorizontalMode)
            {
                final int x = scroller.getCurrX();

                // Flip sign to convert finger direction to list items direction
                int delta = mLastFlingX - x;

                // Pretend that each frame of a fling scroll is a touch scroll
                if (delta > 0)
                {
                    // Moving towards the left. Use first view as mDownTouchPosition
                    mDownTouchPosition = mFirstPosition;
                    // Don't fling more than 1 screen
                    if (!mIsPartialFling)
                    {
                        // Whole-row flings move at most the content width less 1 px per frame;
                        // partial moves are not limited.
                        delta = Math.min(getWidth() - getPaddingLeft() - getPaddingRight() - 1,
                                delta);
                    }
                }
                else
                {
                    // Moving towards the right. Use last view as
                    // mDownTouchPosition
                    int offsetToLast = getChildCount() - 1;
                    mDownTouchPosition = mFirstPosition + offsetToLast;

                    // Don't fling more than 1 screen
                    if (!mIsPartialFling)
                    {
                        delta = Math.max(-(getWidth() - getPaddingRight() - getPaddingLeft() - 1),
                                delta);
                    }
                }
                if (!mIsPartialFling)
                    trackMotionScroll(delta);
                else
                    trackMotionScroll(mFrom, mTo, delta, mIsRequiredFill);

                // Another frame is posted while the scroller has more and no fill asked to stop;
                // otherwise the fling ends.
                if (more && !mShouldStopFling)
                {
                    mLastFlingX = x;
                    post(this);
                }
                else
                {
                    endFling(true);
                }
            }
            else
            {
                final int y = scroller.getCurrY();

                // Flip sign to convert finger direction to list items direction
                int delta = mLastFlingY - y;

                // Pretend that each frame of a fling scroll is a touch scroll
                if (delta > 0)
                {
                    // Moving towards the top. Use first view as mDownTouchPosition
                    mDownTouchPosition = mFirstPosition;

                    // Don't fling more than 1 screen
                    if (!mIsPartialFling)
                    {
                        // Same one-screen limit along the vertical axis, using the content height
                        // less 1 px.
                        delta = Math.min(getHeight() - getPaddingTop() - getPaddingBottom() - 1,
                                delta);
                    }
                }
                else
                {
                    // Moving towards the bottom. Use last view as
                    // mDownTouchPosition
                    int offsetToLast = getChildCount() - 1;
                    mDownTouchPosition = mFirstPosition + offsetToLast;

                    // Don't fling more than 1 screen
                    if (!mIsPartialFling)
                    {
                        delta = Math.max(-(getHeight() - getPaddingBottom() - getPaddingTop() - 1),
                                delta);
                    }
                }

                if (!mIsPartialFling)
                    trackMotionScroll(delta);
                else
                    trackMotionScroll(mFrom, mTo, delta, mIsRequiredFill);

                if (more && !mShouldStopFling)
                {
                    mLastFlingY = y;
                    post(this);
                }
                else
                {
                    endFling(true);
                }
            }
        }
    }

    /**
     * Only constructors; the class lets checkLayoutParams tell this gallery's params apart from
     * others.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams
    {
        public LayoutParams(Context c, AttributeSet attrs)
        {
            super(c, attrs);
        }

        public LayoutParams(int w, int h)
        {
            super(w, h);
        }

        public LayoutParams(ViewGroup.LayoutParams source)
        {
            super(source);
        }
    }

    /**
     * Modes change drag behaviour: EFFECTS and FILTER map holder ids through the adapter, EFFECTS
     * and FRAMES fold the slot after the last item back, TOUCHUP maps early slots to 4, and
     * EFFECTS alone treats the no-effect preset specially. Other values use positions with no
     * extra rules.
     */
    public enum TwoWayGalleryMode
    {
        UNKNOWN,
        EFFECTS,
        FRAMES,
        TOUCHUP,
        TRANSFORM,
        FILTER,
        CROP,
        PRESET
    }
}
