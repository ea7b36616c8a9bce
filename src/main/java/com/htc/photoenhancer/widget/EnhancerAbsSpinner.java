/*
 * Base class for a horizontal row of adapter children arranged around a selected position.
 * setAdapter registers an observer, clears the old children and selects the first item. onMeasure
 * sizes the view from the selected child, obtained from the recycle bin or the adapter, plus
 * padding. The bin holds one detached child per adapter position, so layout can reuse views
 * instead of asking the adapter again. Moving the selection calls the subclass's layout with the
 * step size while layout requests are blocked. mBlockLayoutRequests is shared by measuring,
 * selection and requestLayout.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;

/**
 * An adapter view showing a row of items around a selection: measuring from the selected child,
 * padding, a bin of detached children for reuse, and selection by position.
 */
public abstract class EnhancerAbsSpinner extends EnhancerAdapterView<SpinnerAdapter> {
    protected SpinnerAdapter mAdapter;
    /**
     * Both specs are kept from the last onMeasure call.
     */
    protected int mHeightMeasureSpec;
    protected int mWidthMeasureSpec;
    /**
     * While this is true, requestLayout does nothing. It is set around steps that change children
     * during measuring or layout.
     */
    protected boolean mBlockLayoutRequests;
    /**
     * onMeasure uses the larger of the view's own padding and each of these values.
     */
    int mSelectionLeftPadding = 0;
    int mSelectionTopPadding = 0;
    int mSelectionRightPadding = 0;
    int mSelectionBottomPadding = 0;
    protected final Rect mSpinnerPadding = new Rect();
    protected final RecycleBin mRecycler = new RecycleBin();
    /**
     * The observer registered on the current adapter; it is replaced on every setAdapter call.
     */
    private DataSetObserver mDataSetObserver;

    public EnhancerAbsSpinner(Context context) {
        super(context);
        initAbsSpinner();
    }

    public EnhancerAbsSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EnhancerAbsSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAbsSpinner();
    }

    private void initAbsSpinner() {
        setFocusable(true);
        // A ViewGroup skips its own drawing by default, so this turns drawing back on.
        setWillNotDraw(false);
    }

    @Override
    public SpinnerAdapter getAdapter() {
        return mAdapter;
    }

    /** Takes a new adapter and lays it out from its first item (or none when it is empty). */
    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        if (mAdapter != null && mDataSetObserver != null) {
            // Unregisters from the old adapter first so that it stops notifying this view.
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        // Clears the old adapter's children and recycled views before the new adapter replaces it.
        resetList();
        mAdapter = adapter;
        mOldSelectedPosition = INVALID_POSITION;
        mOldSelectedRowId = INVALID_ROW_ID;
        if (mAdapter != null) {
            mOldItemCount = mItemCount;
            mItemCount = mAdapter.getCount();
            mDataSetObserver = new AdapterDataSetObserver();
            mAdapter.registerDataSetObserver(mDataSetObserver);
            // Selects the first item, or no item when the adapter is empty.
            int position = mItemCount > 0 ? 0 : INVALID_POSITION;
            setSelectedPositionInt(position);
            setNextSelectedPositionInt(position);
            if (mItemCount == 0) checkSelectionChanged();
        } else {
            checkSelectionChanged();
        }
        requestLayout();
    }

    /** Drops every child and the selection. */
    protected void resetList() {
        mDataChanged = false;
        // removeAllViewsInLayout removes the children without requesting another layout. resetList
        // still ends with invalidate.
        removeAllViewsInLayout();
        // Each view left in the bin is removed as a detached view before the bin is emptied.
        mRecycler.clear();
        mOldSelectedPosition = INVALID_POSITION;
        mOldSelectedRowId = INVALID_ROW_ID;
        setSelectedPositionInt(INVALID_POSITION);
        setNextSelectedPositionInt(INVALID_POSITION);
        invalidate();
    }

    /** Sizes itself from the selected child (made through the adapter when there is no child yet). */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // For example, with a left padding of 4 and a selection padding of 10, the left padding
        // becomes 10.
        mSpinnerPadding.left = Math.max(getPaddingLeft(), mSelectionLeftPadding);
        mSpinnerPadding.top = Math.max(getPaddingTop(), mSelectionTopPadding);
        mSpinnerPadding.right = Math.max(getPaddingRight(), mSelectionRightPadding);
        mSpinnerPadding.bottom = Math.max(getPaddingBottom(), mSelectionBottomPadding);
        // Pending data changes are handled before the selected position is read.
        if (mDataChanged) handleDataChanged();

        int preferredHeight = 0;
        int preferredWidth = 0;
        boolean needsMeasuring = true;
        int selectedPosition = getSelectedItemPosition();
        if (selectedPosition >= 0 && mAdapter != null && selectedPosition < mAdapter.getCount()) {
            // get removes the view from the bin, and it is put back below. A missing view is built
            // by the adapter with no view to reuse.
            View view = mRecycler.get(selectedPosition);
            if (view == null) view = mAdapter.getView(selectedPosition, null, this);
            if (view != null) {
                // Returning the view to the bin lets layout reuse this child instead of building
                // it again.
                mRecycler.put(selectedPosition, view);
                if (view.getLayoutParams() == null) {
                    // setLayoutParams requests a layout, so that request is blocked for the
                    // duration of this step.
                    mBlockLayoutRequests = true;
                    view.setLayoutParams(generateDefaultLayoutParams());
                    mBlockLayoutRequests = false;
                }
                measureChild(view, widthMeasureSpec, heightMeasureSpec);
                // For example, a 100 px tall child with 8 px top and bottom padding gives a
                // preferred height of 116.
                preferredHeight = view.getMeasuredHeight() + mSpinnerPadding.top + mSpinnerPadding.bottom;
                preferredWidth = view.getMeasuredWidth() + mSpinnerPadding.left + mSpinnerPadding.right;
                needsMeasuring = false;
            }
        }
        // With no child, the height is only the padding. The width keeps only the padding when the
        // spec is UNSPECIFIED; otherwise it stays 0 here.
        if (needsMeasuring) {
            preferredHeight = mSpinnerPadding.top + mSpinnerPadding.bottom;
            if (widthMode == MeasureSpec.UNSPECIFIED) {
                preferredWidth = mSpinnerPadding.left + mSpinnerPadding.right;
            }
        }
        preferredHeight = Math.max(preferredHeight, getSuggestedMinimumHeight());
        preferredWidth = Math.max(preferredWidth, getSuggestedMinimumWidth());
        // resolveSizeAndState uses the spec's size under EXACTLY, caps the preferred size under
        // AT_MOST, and uses the preferred size under UNSPECIFIED.
        setMeasuredDimension(resolveSizeAndState(preferredWidth, widthMeasureSpec, 0),
                resolveSizeAndState(preferredHeight, heightMeasureSpec, 0));
        mHeightMeasureSpec = heightMeasureSpec;
        mWidthMeasureSpec = widthMeasureSpec;
    }

    /**
     * Subclasses can override these to measure children differently.
     */
    protected int getChildHeight(View child) {
        return child.getMeasuredHeight();
    }

    protected int getChildWidth(View child) {
        return child.getMeasuredWidth();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // By default a child fills the width and wraps its content vertically.
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Moves every child into the recycle bin, keyed by its adapter position. */
    protected void recycleAllViews() {
        final int childCount = getChildCount();
        // Children are keyed from the first visible position. For example, with first position 5
        // and 3 children, the keys are 5, 6 and 7. The children stay attached to this view.
        final int position = mFirstPosition;
        for (int i = 0; i < childCount; i++) {
            mRecycler.put(position + i, getChildAt(i));
        }
    }

    public void setSelection(int position, boolean animate) {
        // Animation is used only when the target is already a child. With first position 5 and 3
        // children, positions 5 to 7 animate and position 8 jumps.
        boolean shouldAnimate = animate && mFirstPosition <= position && position <= mFirstPosition + getChildCount() - 1;
        setSelectionInt(position, shouldAnimate);
    }

    @Override
    public void setSelection(int position) {
        // Records the new selection and requests a new layout, without changing any children yet.
        setNextSelectedPositionInt(position);
        requestLayout();
        invalidate();
    }

    /** Selects position now and lays the children out again, moving them by the selection's step. */
    public void setSelectionInt(int position, boolean animate) {
        // Requesting the position that is already the old selection does nothing.
        if (position != mOldSelectedPosition) {
            mBlockLayoutRequests = true;
            // For example, moving the selection from 3 to 5 gives a delta of 2.
            int delta = position - mSelectedPosition;
            setNextSelectedPositionInt(position);
            layout(delta, animate);
            mBlockLayoutRequests = false;
        }
    }

    protected abstract void layout(int delta, boolean animate);

    @Override
    public View getSelectedView() {
        if (mItemCount > 0 && mSelectedPosition >= 0) {
            // Converts the adapter position to a child index. For example, selected 7 with first
            // position 5 gives child 2; an index outside the children gives null.
            return getChildAt(mSelectedPosition - mFirstPosition);
        }
        return null;
    }

    /** Layout requests from children are held back while this view places them itself. */
    @Override
    public void requestLayout() {
        if (!mBlockLayoutRequests) super.requestLayout();
    }

    /** The adapter position of the child under the point, or INVALID_POSITION. */
    public int pointToPosition(int x, int y) {
        Rect frame = new Rect();
        // Children are checked from last to first, so where children overlap, the one drawn on top
        // wins. Hidden children are skipped.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                // getHitRect gives the child's bounds in this view's coordinates, so x and y must
                // use the same coordinates.
                child.getHitRect(frame);
                if (frame.contains(x, y)) return mFirstPosition + i;
            }
        }
        return INVALID_POSITION;
    }

    /** Detached children by adapter position, taken back when the same position is shown again. */
    protected class RecycleBin {
        private final SparseArray<View> mScrapHeap = new SparseArray<View>();

        public void put(int position, View v) {
            // Each position holds one view, so putting a view at a position that is already filled
            // replaces the earlier view.
            mScrapHeap.put(position, v);
        }

        public View get(int position) {
            View result = mScrapHeap.get(position);
            // Removing the view on get means the same view is never handed out twice.
            if (result != null) mScrapHeap.delete(position);
            return result;
        }

        public void clear() {
            final SparseArray<View> scrapHeap = mScrapHeap;
            for (int i = 0; i < scrapHeap.size(); i++) {
                View view = scrapHeap.valueAt(i);
                // Each view is removed as a detached view of this group with the animate flag set,
                // and the bin is emptied afterwards.
                if (view != null) removeDetachedView(view, true);
            }
            scrapHeap.clear();
        }
    }
}
