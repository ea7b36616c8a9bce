/*
 * Adapter-backed view group that keeps the position bookkeeping and item callbacks its subclasses
 * build on, while they supply the adapter, the selected view, selection setting and child layout.
 * Selection lives in three position/row-id pairs: the current one, the pending one that the
 * getters report, and the last one told to the listener, which checkSelectionChanged compares so
 * selectionChanged fires only on a real change. An AdapterDataSetObserver caches the adapter's
 * count and requests a layout on each data change, and handleDataChanged pulls both selection
 * pairs back inside the new count.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A view group whose children come from an adapter, with the selection and click bookkeeping
 * the editor's galleries build on: positions, the selected item and its listeners.
 */
public abstract class EnhancerAdapterView<T extends Adapter> extends ViewGroup {
    /**
     * Every selection test here is position >= 0, so this value means nothing is selected.
     */
    public static final int INVALID_POSITION = -1;
    /**
     * Row id given for a negative position or a missing adapter, and the id paired with
     * INVALID_POSITION in every reset.
     */
    public static final long INVALID_ROW_ID = Long.MIN_VALUE;

    /**
     * Called by performItemClick after the click sound, and only when a listener is set.
     */
    public interface OnItemClickListener {
        void onItemClick(EnhancerAdapterView<?> parent, View view, int position, long id);
    }

    /**
     * Registering one through setOnItemLongClickListener also turns on long-clicking for this
     * view.
     */
    public interface OnItemLongClickListener {
        boolean onItemLongClick(EnhancerAdapterView<?> parent, View view, int position, long id);
    }

    /**
     * selectionChanged calls onItemSelected for a position of 0 or more and onNothingSelected for
     * a negative one.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(EnhancerAdapterView<?> parent, View view, int position, long id);
        void onNothingSelected(EnhancerAdapterView<?> parent);
    }

    /** The context menu info of a long-pressed item. */
    public static class AdapterContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public View targetView;
        public int position;
        public long id;

        public AdapterContextMenuInfo(View targetView, int position, long id) {
            this.targetView = targetView;
            this.position = position;
            this.id = id;
        }
    }

    /** Adapter position of the first child view. */
    protected int mFirstPosition = 0;
    /**
     * Current selection; setSelectedPositionInt sets it together with mSelectedRowId so the pair
     * stays consistent.
     */
    protected int mSelectedPosition = INVALID_POSITION;
    protected long mSelectedRowId = INVALID_ROW_ID;
    /**
     * Pending selection, which getSelectedItemPosition and getSelectedItemId report;
     * setNextSelectedPositionInt sets both fields as a pair.
     */
    protected int mNextSelectedPosition = INVALID_POSITION;
    protected long mNextSelectedRowId = INVALID_ROW_ID;
    /**
     * Last selection reported to the listener; checkSelectionChanged compares it with the current
     * pair, and resetOldSelectedPosition clears it.
     */
    protected int mOldSelectedPosition = INVALID_POSITION;
    protected long mOldSelectedRowId = INVALID_ROW_ID;
    /**
     * Item count cached by the data observer; getCount and handleDataChanged read this instead of
     * asking the adapter.
     */
    protected int mItemCount;
    protected int mOldItemCount;
    /**
     * Set by both observer callbacks just before they request a layout.
     */
    protected boolean mDataChanged;
    protected boolean mInLayout = false;
    /** Set when the selection must be found again by row id after a data change. */
    protected boolean mNeedSync = false;
    protected int mLayoutHeight;
    protected OnItemClickListener mOnItemClickListener;
    protected OnItemLongClickListener mOnItemLongClickListener;
    protected OnItemSelectedListener mOnItemSelectedListener;

    public EnhancerAdapterView(Context context) {
        super(context);
    }

    public EnhancerAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancerAdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Places no children here; it only records the height for subclasses.
        mLayoutHeight = getHeight();
    }

    /**
     * The observer's onChanged and selectionChanged call this without a null check, so those paths
     * need an adapter set, while the item getters return null or INVALID_ROW_ID instead.
     */
    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public abstract View getSelectedView();

    public abstract void setSelection(int position);

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public final OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    /** Calls the click listener, if any, after the click sound; true when one was called. */
    public boolean performItemClick(View view, int position, long id) {
        // Without a listener no sound plays, and false tells the caller that the click was not
        // handled.
        if (mOnItemClickListener == null) return false;
        playSoundEffect(SoundEffectConstants.CLICK);
        mOnItemClickListener.onItemClick(this, view, position, id);
        return true;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        // Long presses reach only a long-clickable view, so registering a listener switches that
        // on; passing null later does not switch it off.
        if (!isLongClickable()) setLongClickable(true);
        mOnItemLongClickListener = listener;
    }

    public final OnItemLongClickListener getOnItemLongClickListener() {
        return mOnItemLongClickListener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelectedListener = listener;
    }

    public final OnItemSelectedListener getOnItemSelectedListener() {
        return mOnItemSelectedListener;
    }

    public int getCount() {
        return mItemCount;
    }

    /**
     * Reports the pending position rather than mSelectedPosition; after handleDataChanged both
     * hold the same value.
     */
    public int getSelectedItemPosition() {
        return mNextSelectedPosition;
    }

    public long getSelectedItemId() {
        return mNextSelectedRowId;
    }

    public Object getSelectedItem() {
        T adapter = getAdapter();
        int selection = getSelectedItemPosition();
        // Returns null for no adapter, an empty adapter or a negative selection; with selection 2
        // and five items it returns adapter.getItem(2). The selection is not checked against the
        // count.
        return adapter != null && adapter.getCount() > 0 && selection >= 0 ? adapter.getItem(selection) : null;
    }

    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    public int getLastVisiblePosition() {
        // First position 10 with 4 children gives 13; with no children the result is
        // mFirstPosition - 1.
        return mFirstPosition + getChildCount() - 1;
    }

    /** The adapter position of view or one of its descendants' child of this view; INVALID_POSITION if none. */
    public int getPositionForView(View view) {
        View listItem = view;
        try {
            View v;
            // Climbs from view toward the root until the parent is this view or null; a parent
            // that is a ViewParent but not a View makes the cast throw, which counts as not found.
            while ((v = (View) listItem.getParent()) != null && v != this) {
                listItem = v;
            }
        } catch (ClassCastException e) {
            return INVALID_POSITION;
        }
        // The loop also stops at a null parent, so this test separates views outside this group
        // from its direct children.
        if (listItem.getParent() != this) return INVALID_POSITION;
        int index = indexOfChild(listItem);
        // Adding mFirstPosition turns a child index into an adapter position: index 2 with first
        // position 10 gives 12.
        return index < 0 ? INVALID_POSITION : mFirstPosition + index;
    }

    public Object getItemAtPosition(int position) {
        T adapter = getAdapter();
        // Only negative positions are rejected; a position past the end goes to the adapter
        // unchanged.
        return adapter == null || position < 0 ? null : adapter.getItem(position);
    }

    public long getItemIdAtPosition(int position) {
        T adapter = getAdapter();
        return adapter == null || position < 0 ? INVALID_ROW_ID : adapter.getItemId(position);
    }

    /**
     * The row id comes from getItemIdAtPosition, so INVALID_POSITION yields INVALID_ROW_ID without
     * calling the adapter.
     */
    protected void setSelectedPositionInt(int position) {
        mSelectedPosition = position;
        mSelectedRowId = getItemIdAtPosition(position);
    }

    protected void setNextSelectedPositionInt(int position) {
        mNextSelectedPosition = position;
        mNextSelectedRowId = getItemIdAtPosition(position);
    }

    /** Forgets the last reported selection, so the next check reports the current one again. */
    public void resetOldSelectedPosition() {
        mOldSelectedPosition = INVALID_POSITION;
        mOldSelectedRowId = INVALID_ROW_ID;
    }

    /** Tells the selection listener when the selected position or its row moved since the last call. */
    protected void checkSelectionChanged() {
        // Both position and row id are compared, so the same position showing a different row
        // after a data change is still reported.
        if (mSelectedPosition != mOldSelectedPosition || mSelectedRowId != mOldSelectedRowId) {
            selectionChanged();
            // Recording the pair here means later calls report nothing until the selection moves
            // again.
            mOldSelectedPosition = mSelectedPosition;
            mOldSelectedRowId = mSelectedRowId;
        }
    }

    protected void selectionChanged() {
        if (mOnItemSelectedListener == null) return;
        // Reads the pending position and asks the adapter for its id directly, instead of using
        // mNextSelectedRowId.
        int selection = getSelectedItemPosition();
        if (selection >= 0) {
            mOnItemSelectedListener.onItemSelected(this, getSelectedView(), selection, getAdapter().getItemId(selection));
        } else {
            mOnItemSelectedListener.onNothingSelected(this);
        }
    }

    /** After the adapter's data changed: keeps the selection inside the new item count. */
    protected void handleDataChanged() {
        final int count = mItemCount;
        if (count > 0) {
            int newPos = mNextSelectedPosition;
            // Keeps the pending position when there is one and otherwise falls back to the current
            // one.
            if (newPos < 0) newPos = mSelectedPosition;
            // Clamps to 0..count-1: with 3 items a position of 5 becomes 2, and INVALID_POSITION
            // becomes 0 whenever there is at least one item.
            newPos = Math.min(Math.max(newPos, 0), count - 1);
            // Both pairs get the same position, so current and pending selection agree after a
            // data change.
            setNextSelectedPositionInt(newPos);
            setSelectedPositionInt(newPos);
        } else {
            // With no items both pairs are reset, which selectionChanged reports as nothing
            // selected.
            setNextSelectedPositionInt(INVALID_POSITION);
            setSelectedPositionInt(INVALID_POSITION);
        }
    }

    /** Watches the adapter: a change asks for a new layout with the new count. */
    class AdapterDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            mDataChanged = true;
            mOldItemCount = mItemCount;
            mItemCount = getAdapter().getCount();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            mDataChanged = true;
            mOldItemCount = mItemCount;
            mItemCount = 0;
            // Current and pending selection are cleared but the old pair is kept, so a later
            // checkSelectionChanged sees a difference from a previously valid selection and
            // reports onNothingSelected.
            mSelectedPosition = INVALID_POSITION;
            mSelectedRowId = INVALID_ROW_ID;
            mNextSelectedPosition = INVALID_POSITION;
            mNextSelectedRowId = INVALID_ROW_ID;
            requestLayout();
        }
    }
}
