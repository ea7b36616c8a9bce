/*
 * Extends the 2D grid with an optional header cell and with picking state. Setting a header makes
 * getHeaderCount return 1, so the base grid shifts every adapter position by one and uses the
 * header view for cell 0. Scrolling goes through an internal listener that first tracks whether
 * the header is on screen and then forwards the event to the client's listener. The mode and the
 * set of selected indices live here. They are pushed to the visible cells at once, and to each
 * cell bound later through onItemBound.
 */
package com.htc.sunny2.widget2d.gridview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The thumbnail grid of a collection: a 2D grid with an optional header cell before the first
 * item (the collection's highlight video), and the picking state of its items (mode, selected
 * items) that every cell shows.
 */
public class HeaderGridView extends GridView2D {

    /** Told when the header scrolls onto or off the screen. */
    public interface OnHeaderScrollListener {
        void onHeaderScroll(boolean visible);
    }

    private View mHeader = null;
    private OnHeaderScrollListener mHeaderScrollListener = null;
    private boolean mHeaderVisible = false;
    private IndicatorImage.INDICATOR_MODE mMode = IndicatorImage.INDICATOR_MODE.NORMAL;
    /**
     * Adapter indices (header excluded) of the picked items. Cells that scroll into view read this
     * set in onItemBound, so it holds items that are off screen too.
     */
    private final HashSet<Integer> mSelected = new HashSet<Integer>();
    private boolean mTabSlidingEnabled = true;
    /**
     * The caller's listener, because the base class's listener slot is taken by the constructor's
     * wrapper.
     */
    private OnScrollListener mClientScrollListener = null;

    private com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback mStickyMenuCallback = null;
    private com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl mSceneControl = null;

    /** The sticky menu over the grid (its height keeps the first row clear of it). */
    public void setStickyMenuBarCallback(com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback callback) {
        mStickyMenuCallback = callback;
    }

    public void setSceneDisplayControl(com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl control) {
        mSceneControl = control;
    }

    /** The sticky menu showed or went: the rows are laid out again. */
    public void notifyStickyMenuVisibilityChanged() {
        requestLayout();
        invalidate();
    }

    public HeaderGridView(Context context) {
        super(context);
        // Installed through super because this class's own setOnScrollListener only stores the
        // client listener. Replacing this wrapper would stop the header tracking.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mClientScrollListener != null) mClientScrollListener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // Runs on every scroll callback, but onHeaderScroll fires only when the on-screen
                // state flips.
                updateHeaderVisible();
                if (mClientScrollListener != null) mClientScrollListener.onScroll(view, first, visible, total);
            }
        });
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mClientScrollListener = listener;
    }

    public void setHeader(View header) {
        mHeader = header;
    }

    public void setHeaderScrollListener(OnHeaderScrollListener listener) {
        mHeaderScrollListener = listener;
    }

    @Override
    protected int getHeaderCount() {
        return mHeader == null ? 0 : 1;
    }

    @Override
    protected View getHeaderView() {
        return mHeader;
    }

    public boolean isHeaderViewOnScreen() {
        return mHeader != null && getChildCount() > 0 && super.getFirstVisiblePosition() == 0
                && mHeader.getParent() == this;
    }

    private void updateHeaderVisible() {
        boolean visible = isHeaderViewOnScreen();
        // The stored state starts at false, so the first scroll that shows a header reports true
        // once and later scrolls stay silent until it leaves.
        if (visible != mHeaderVisible) {
            mHeaderVisible = visible;
            if (mHeaderScrollListener != null) mHeaderScrollListener.onHeaderScroll(visible);
        }
    }

    public void enableIntroAnimation() {
        startIntroAnimation();
    }

    public void enableGridViewAnimation(int animation, boolean enabled) {
        enableAnimation(animation, enabled);
    }

    /** While off (picking), a swipe on the grid stays with the grid instead of changing tabs. */
    public void enableTabHorizontalSliding(boolean enabled) {
        mTabSlidingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A parent's disallow flag lasts only for the current gesture, so it is requested again on
        // every ACTION_DOWN while sliding is off. The grid then keeps the horizontal moves that
        // would otherwise switch tabs.
        if (!mTabSlidingEnabled && ev.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(ev);
    }

    /** Normal, or picking items (to delete): every cell shows it. */
    public void setMode(IndicatorImage.INDICATOR_MODE mode) {
        mMode = mode;
        // Leaving picking drops every selection, so returning to picking starts with none
        // selected.
        if (mode == IndicatorImage.INDICATOR_MODE.NORMAL) mSelected.clear();
        // Both bounds are adapter indices from GridView2D with the header excluded. For example,
        // with a header and raw cells 0..7 on screen, this visits indices 0..6.
        for (int i = getFirstVisiblePosition(); i <= getLastVisiblePosition(); i++) {
            ILayoutBinder item = getVisibleItemAt(i);
            if (item instanceof IItemLayoutBinder) {
                ((IItemLayoutBinder) item).setMode(mode);
                ((IItemLayoutBinder) item).setItemSelected(mSelected.contains(i));
            }
        }
    }

    public void setPickerSelected(int index, boolean selected) {
        if (selected) mSelected.add(index);
        else mSelected.remove(index);
        // Null when the item is off screen; the cell then takes its state when it is next bound.
        ILayoutBinder item = getVisibleItemAt(index);
        if (item instanceof IItemLayoutBinder) ((IItemLayoutBinder) item).setItemSelected(selected);
    }

    public void setPickerSelectAll(boolean selectAll) {
        mSelected.clear();
        // Selecting all covers every adapter item, not only the visible ones, so cells bound later
        // also show as selected.
        int count = getSourceAdapter() == null ? 0 : getSourceAdapter().getCount();
        if (selectAll) {
            for (int i = 0; i < count; i++) mSelected.add(i);
        }
        for (int i = getFirstVisiblePosition(); i <= getLastVisiblePosition(); i++) {
            ILayoutBinder item = getVisibleItemAt(i);
            if (item instanceof IItemLayoutBinder) ((IItemLayoutBinder) item).setItemSelected(selectAll);
        }
    }

    public boolean isPickerSelected(int index) {
        return mSelected.contains(index);
    }

    /** The items at these indices are being deleted: they are no longer selected. */
    @Override
    public void setDelPositionsList(ArrayList<Integer> positions) {
        // Deleted indices leave the selection before the base grid handles the deletion.
        if (positions != null) mSelected.removeAll(positions);
        super.setDelPositionsList(positions);
    }

    @Override
    protected void onItemBound(int index, ILayoutBinder item, GalleryMedia media) {
        // Mode and selection are applied before the base method notifies the scene's bind
        // listener, so that listener sees them and may change them.
        if (item instanceof IItemLayoutBinder) {
            ((IItemLayoutBinder) item).setMode(mMode);
            ((IItemLayoutBinder) item).setItemSelected(mSelected.contains(index));
        }
        super.onItemBound(index, item, media);
    }
}
