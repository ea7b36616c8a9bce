/*
 * Lists timeline spans through HtcListView. It wraps the given adapter so that each row is a
 * TimelineItemRow made by the scene and bound to its span. The cache's bitmap callbacks arrive
 * here, the layout manager maps each cache index to a row and slot, and the bitmap goes only to a
 * row that is on screen. Without a layout manager these lookups return false or null, and each row
 * takes whichever cache is set when it is bound. The list records its scroll state and passes
 * every change on to the scene.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.widget2d.interfaces.IGridItem2DDataBindListener;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback;

/**
 * The timeline's list: one row per span of the scene's adapter, made by the scene
 * (onCreateViewItem) and bound to its span; the thumbnails' bitmaps come from the cache, whose
 * indexes the layout manager maps to rows and cells. The scene hears the scroll state.
 */
public class TimelineView extends HtcListView implements MediaCacheManager.IBitmapRetrieverListener {
    private final TimelineScene2D mScene;
    private TimelineLayoutManager mLayoutManager = null;
    private MediaCacheManager<GalleryMedia> mCacheManager = null;
    private IStickyMenuCallback mStickyMenuCallback = null;
    private ISceneDisplayControl mSceneControl = null;
    private IGridItem2DDataBindListener<IItemLayoutBinder> mBindListener = null;
    private ListAdapter mSourceAdapter = null;
    /**
     * The last state from the scroll listener; it stays idle until the first change.
     */
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

    public TimelineView(Context context, TimelineScene2D scene) {
        super(context);
        mScene = scene;
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrollState = scrollState;
                mScene.onScrollStateChanged(scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /** The cache the rows' thumbnails come from (null: none); the list hears its bitmaps. */
    public void setCacheManagerReference(MediaCacheManager<GalleryMedia> cacheManager) {
        // The old cache stops reporting to this list only when a different cache replaces it.
        if (mCacheManager != null && mCacheManager != cacheManager) mCacheManager.setOnBitmapRetrieverListener(null);
        mCacheManager = cacheManager;
        if (cacheManager != null) cacheManager.setOnBitmapRetrieverListener(this);
        // Rows already on screen get the new cache too; rows bound later get it in getView.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TimelineItemRow) ((TimelineItemRow) child).setCacheManager(cacheManager);
        }
    }

    public void setStickyMenuBarCallback(IStickyMenuCallback callback) {
        mStickyMenuCallback = callback;
    }

    public void setSceneDisplayControl(ISceneDisplayControl control) {
        mSceneControl = control;
    }

    public void setTimelineLayoutManagerReference(TimelineLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    /** The list shows scenes of this control. */
    public void attach(ISceneDisplayControl control, ISunnyScene scene) {
        mSceneControl = control;
    }

    public void setBindMediaDataListener(IGridItem2DDataBindListener<IItemLayoutBinder> listener) {
        mBindListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mSourceAdapter = adapter;
        // The list only sees the wrapper, while the given adapter still supplies the count, items
        // and ids.
        super.setAdapter(adapter == null ? null : new RowAdapter(adapter));
    }

    /** The row in focus: the first one on screen below the sticky menu. */
    public int getFocusItemIndex() {
        int index = getFirstVisiblePosition();
        if (mStickyMenuCallback != null && mStickyMenuCallback.getVisibility() == VISIBLE) {
            View first = getChildAt(0);
            // A first row whose bottom is at or above the menu's height is hidden under the sticky
            // menu, so the next row takes focus. E.g. a menu height of 120 and a bottom of 100
            // move the index on by one.
            if (first != null && first.getBottom() <= mStickyMenuCallback.getMenuHeight()) index++;
        }
        return index;
    }

    public int getScrollState() {
        return mScrollState;
    }

    /** The fast scroller is measured again (the rows' heights changed). */
    public void setFastScrollerDirty() {
        if (isFastScrollEnabled()) {
            // Turning fast scroll off and on again makes the list rebuild its fast scroller.
            setFastScrollEnabled(false);
            setFastScrollEnabled(true);
        }
    }

    /** Whether the row of a cache index is on screen. */
    public boolean inVisibleRange(int cacheIndex) {
        if (mLayoutManager == null) return false;
        // Each row takes TOTAL_CELL_COUNT cache slots. In portrait (9 slots), cache index 40 is in
        // row 4.
        int row = mLayoutManager.convertToListItemIndex(cacheIndex);
        return row >= getFirstVisiblePosition() && row <= getLastVisiblePosition();
    }

    /** Whether a slot of a row is decoded with the row on screen: all its cells, those scrolled to sideways too. */
    public boolean inThumbnailContainerInitialRange(int listItemIndex, int thumbnailIndex) {
        // With no layout manager every slot counts as in range.
        return mLayoutManager == null || thumbnailIndex < mLayoutManager.CELL_COUNT;
    }

    private TimelineItemRow getVisibleRow(int listItemIndex) {
        // The children are only the rows on screen, so the list position is shifted by the first
        // visible position. A row off screen gives null or a view that is not a row.
        View child = getChildAt(listItemIndex - getFirstVisiblePosition());
        return child instanceof TimelineItemRow ? (TimelineItemRow) child : null;
    }

    /** The view of a cache index when its row is on screen: its thumbnail, or the row for its header slot. */
    public View getVisibleChildViewAt(int cacheIndex) {
        if (mLayoutManager == null) return null;
        TimelineItemRow row = getVisibleRow(mLayoutManager.convertToListItemIndex(cacheIndex));
        if (row == null) return null;
        int slot = mLayoutManager.convertToThumbnailIndex(cacheIndex);
        // A header slot maps to the whole row; any other slot maps to its thumbnail cell.
        return slot < mLayoutManager.getHeaderCount() ? row : row.getCellView(slot);
    }

    @Override
    public void onBitmapUpdate(int index, GalleryBitmapDrawable drawable, int width, int height, int quality) {
        if (mLayoutManager == null) return;
        TimelineItemRow row = getVisibleRow(mLayoutManager.convertToListItemIndex(index));
        // Bitmaps for rows that are off screen are neither stored nor shown here.
        if (row == null) return;
        GalleryMedia media = mScene.getMediaAt(index);
        // The drawable is kept on the media, so a later bindRow of this row takes it from there
        // before asking the cache.
        if (media != null) media.setGalleryBitmapDrawableState(drawable);
        row.onBitmapUpdate(mLayoutManager.convertToThumbnailIndex(index), media, drawable);
    }

    @Override
    public void onBitmapReleased(int index, int quality) {
        if (mLayoutManager == null) return;
        TimelineItemRow row = getVisibleRow(mLayoutManager.convertToListItemIndex(index));
        if (row != null) row.onBitmapReleased(mLayoutManager.convertToThumbnailIndex(index));
    }

    /** Makes the rows through the scene and binds each to its span. */
    private class RowAdapter extends BaseAdapter {
        private final ListAdapter mSource;

        RowAdapter(ListAdapter source) {
            mSource = source;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers are registered on both the wrapper and the source, so the source's change
            // notices reach the list directly.
            super.registerDataSetObserver(observer);
            mSource.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            mSource.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mSource.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mSource.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mSource.getItemId(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TimelineItemRow row;
            if (convertView instanceof TimelineItemRow) {
                row = (TimelineItemRow) convertView;
                // A recycled row is reset before it is bound to another span.
                row.reset();
            } else {
                ILayoutBinder item = mScene.onCreateViewItem(position, 0);
                // When the scene makes anything other than a row, that item's view is returned
                // unbound, or an empty View if the item is null.
                if (!(item instanceof TimelineItemRow)) return item == null ? new View(getContext()) : item.getMainView();
                row = (TimelineItemRow) item;
            }
            // The cache is set on every bind, so a reused row always uses the current one.
            row.setCacheManager(mCacheManager);
            Object span = mSource.getItem(position);
            // An item that is not a TimelineCollection binds as a blank row.
            row.bindRow(position, span instanceof TimelineCollection ? (TimelineCollection) span : null, mBindListener);
            return row;
        }
    }
}
