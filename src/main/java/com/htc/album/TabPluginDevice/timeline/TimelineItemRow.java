/*
 * Shows one timeline span as a list row: a title bar above a single horizontal line of square
 * thumbnail cells, which the user can drag sideways while the title stays in place. bindRow fills
 * the title and the cells. Each cell's bitmap comes from its media, or else from the cache at the
 * index the layout manager gives for that row's slot. onBitmapUpdate and onBitmapReleased later
 * reach a cell through getCellView, which undoes that slot offset. Taps and long presses go back
 * to the scene with the row's list index; reset sets that index to -1, so a recycled row reports
 * nothing until it is bound again.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.album.TabPluginDevice.LocalThumbnailsItem2D;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.TimelineThumbnailItemUtil;
import com.htc.sunny2.widget2d.interfaces.IGridItem2DDataBindListener;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback;

import java.util.ArrayList;

/**
 * A row of the timeline: the span's title (its name, else its date, and its count) above its
 * thumbnails, CELL_COUNT at most in one line that shows the layout manager's columns and scrolls
 * sideways under the title. A tap on the title
 * selects the span (type 2), a tap on a thumbnail the item (getCellSelectType), a long press on the
 * title is reported when the layout manager allows it.
 */
public class TimelineItemRow extends ViewGroup implements ILayoutBinder {
    /** Selection types handed to the scene (IRemoteSelector.onViewSelected). */
    public static final int SELECT_TYPE_ITEM = 1;
    public static final int SELECT_TYPE_TITLE = 2;

    protected final TimelineScene2D mScene;
    protected final TimelineLayoutManager mLayoutManager;
    protected MediaCacheManager<GalleryMedia> mCacheManager;
    protected IStickyMenuCallback mStickyMenuCallback = null;
    private final TextView mTitle;
    /**
     * Cells are only ever added, never removed. showCells hides those past the shown count, so a
     * row reused for a smaller span keeps its extra views.
     */
    private final ArrayList<LocalThumbnailsItem2D> mCells = new ArrayList<LocalThumbnailsItem2D>();
    /**
     * The number of leading cells that are visible, measured and laid out; getCellView treats any
     * later cell as absent.
     */
    private int mShownCells = 0;
    /**
     * The cell width set in onLayout. It stays 0 until the first layout, so a drag before then has
     * no room to scroll.
     */
    private int mCellSize = 0;
    /**
     * The x of the last touch event handled, so each move scrolls by the distance since the
     * previous event rather than since the gesture began.
     */
    private float mLastX = 0;
    private boolean mDragging = false;
    protected int mListIndex = -1;
    protected TimelineCollection mCollection = null;

    public TimelineItemRow(Context context, TimelineScene2D scene, TimelineLayoutManager layoutManager,
            MediaCacheManager<GalleryMedia> cacheManager) {
        super(context);
        mScene = scene;
        mLayoutManager = layoutManager;
        mCacheManager = cacheManager;
        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setBackgroundColor(Color.rgb(0x30, 0x30, 0x30));
        // Padding of 8 dp converted to pixels, e.g. 16 px at density 2.
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        mTitle.setPadding(pad, pad, pad, pad);
        mTitle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index check means a reset, unbound row sends no selection.
                if (mListIndex >= 0) mScene.onViewSelected(mListIndex, -1, SELECT_TYPE_TITLE);
            }
        });
        mTitle.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unhandled when the row is unbound, when
                // there is no layout manager, or when the layout manager has the feature off.
                if (mListIndex < 0 || mLayoutManager == null || !mLayoutManager.isLongPressSeparatorEnabled()) return false;
                mScene.onViewLongPressed(mListIndex, -1, SELECT_TYPE_TITLE);
                return true;
            }
        });
        addView(mTitle);
    }

    public void setStickyMenuCallback(IStickyMenuCallback callback) {
        mStickyMenuCallback = callback;
    }

    public void setCacheManager(MediaCacheManager<GalleryMedia> cacheManager) {
        mCacheManager = cacheManager;
    }

    /** The selection type of a tap on a thumbnail. */
    protected int getCellSelectType() {
        return SELECT_TYPE_ITEM;
    }

    public TimelineCollection getCollection() {
        return mCollection;
    }

    /** Shows the span at this row index: its title and its thumbnails (bitmaps from the cache). */
    public void bindRow(int listIndex, TimelineCollection collection, IGridItem2DDataBindListener<IItemLayoutBinder> bindListener) {
        mListIndex = listIndex;
        mCollection = collection;
        // A null span clears the title and hides every cell, but the row still keeps the list
        // index it was given.
        if (collection == null) {
            mTitle.setText("");
            showCells(0);
            return;
        }
        String name = collection.getDisplayName();
        // A span without a name falls back to its date text, so the title reads as that date
        // followed by the photo count in brackets.
        if (name == null || name.length() == 0) name = TimelineThumbnailItemUtil.getDateText(getContext(), collection.getTime());
        mTitle.setText(name + "  (" + collection.getPhotoCount() + ")");
        // A row never shows more than CELL_COUNT cells, however many thumbnails the scene reports.
        int count = Math.min(mScene.getThumbnailCount(collection), mLayoutManager.CELL_COUNT);
        showCells(count);
        for (int i = 0; i < count; i++) {
            // Cell i maps to slot headerCount + i, because slot 0 of each row is the header. In
            // portrait (TOTAL_CELL_COUNT 9), row 2's first cell reads cache index 2*9+1 = 19.
            int cacheIndex = mLayoutManager.convertToMediaCacheIndex(listIndex, mLayoutManager.getHeaderCount() + i);
            GalleryMedia media = mScene.getMediaAt(cacheIndex);
            // A bitmap already stored on the media wins; the cache is asked only when there is
            // none.
            GalleryBitmapDrawable drawable = media == null ? null : media.getGalleryBitmapDrawableState();
            if (drawable == null && mCacheManager != null) {
                drawable = mCacheManager.getBitmap(cacheIndex);
            }
            LocalThumbnailsItem2D cell = mCells.get(i);
            // The cell is reset before binding so nothing of the span it showed before remains.
            cell.reset();
            cell.bindMedia(getContext(), cacheIndex, media, drawable);
            // The listener hears about each cell after it is bound, with the same cache index the
            // cell used.
            if (bindListener != null) bindListener.onItemBindMediaData(cacheIndex, cell, media);
        }
    }

    private void showCells(int count) {
        while (mCells.size() < count) {
            final LocalThumbnailsItem2D cell = new LocalThumbnailsItem2D(getContext());
            // Captured once per cell: the cell's position in the line, which is what a tap reports
            // as the item index.
            final int cellIndex = mCells.size();
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListIndex >= 0) mScene.onViewSelected(mListIndex, cellIndex, getCellSelectType());
                }
            });
            mCells.add(cell);
            addView(cell);
        }
        for (int i = 0; i < mCells.size(); i++) {
            mCells.get(i).setVisibility(i < count ? VISIBLE : GONE);
        }
        mShownCells = count;
        // The row's height depends on whether any cell is shown, so a new layout pass is
        // requested.
        requestLayout();
    }

    /** The thumbnail view of a slot of the row (the header slot has none), or null. */
    public View getCellView(int thumbnailIndex) {
        // Turns a row slot back into a cell number: with one header slot, slot 1 is cell 0. Slot
        // 0, and any slot past the shown cells, gives null.
        int cell = thumbnailIndex - mLayoutManager.getHeaderCount();
        return (cell < 0 || cell >= mShownCells) ? null : mCells.get(cell);
    }

    /** A bitmap of the row's slot arrived from the cache. */
    public void onBitmapUpdate(int thumbnailIndex, GalleryMedia media, GalleryBitmapDrawable drawable) {
        View cell = getCellView(thumbnailIndex);
        if (cell instanceof LocalThumbnailsItem2D) ((LocalThumbnailsItem2D) cell).onBitmapUpdate(media, drawable);
    }

    public void onBitmapReleased(int thumbnailIndex) {
        View cell = getCellView(thumbnailIndex);
        if (cell instanceof LocalThumbnailsItem2D) ((LocalThumbnailsItem2D) cell).onBitmapReleased();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The title takes the full width and whatever height its text needs.
        mTitle.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Cells are square and one column wide; the max keeps a zero column count from dividing by
        // zero. E.g. a width of 1080 with 4 columns gives 270 px cells.
        int columns = Math.max(1, mLayoutManager.getColumns());
        int cellSize = width / columns;
        int cellSpec = MeasureSpec.makeMeasureSpec(cellSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < mShownCells; i++) mCells.get(i).measure(cellSpec, cellSpec);
        // The height is the title plus one line of cells. All cells sit in that single line, and
        // those beyond the width are reached by dragging.
        setMeasuredDimension(width, mTitle.getMeasuredHeight() + (mShownCells > 0 ? cellSize : 0));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int titleHeight = mTitle.getMeasuredHeight();
        mTitle.layout(0, 0, r - l, titleHeight);
        int columns = Math.max(1, mLayoutManager.getColumns());
        // Recomputed here from the final width; trackSidewaysDrag reads this value to bound
        // scrolling.
        mCellSize = (r - l) / columns;
        for (int i = 0; i < mShownCells; i++) {
            mCells.get(i).layout(i * mCellSize, titleHeight, (i + 1) * mCellSize, titleHeight + mCellSize);
        }
    }

    /** The title stays in place while the thumbnails scroll. */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Moving the title by the scroll offset cancels the scroll for it, so the title keeps
        // covering the visible width.
        mTitle.setTranslationX(l);
    }

    /** A sideways drag is the row's: it scrolls the thumbnails instead of tapping one. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a drag starts this returns true, so the tapped cell gets a cancel instead of a
        // click and the row takes the rest of the gesture.
        return trackSidewaysDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackSidewaysDrag(ev);
        // Always true, so the row keeps getting the gesture's later events.
        return true;
    }

    private boolean trackSidewaysDrag(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new gesture starts out undecided between a tap and a drag.
                mLastX = ev.getX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = mLastX - ev.getX();
                // Only movement beyond the system touch slop counts as a drag, so small jitter
                // stays a tap.
                if (!mDragging && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    mDragging = true;
                    // Once the row owns the gesture, this stops the list from taking it as a
                    // vertical scroll.
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mDragging) {
                    // The scroll range is the line's width minus the row's width, floored at 0.
                    // E.g. 8 cells of 270 px in a 1080 px row allow 1080 px of scroll.
                    int max = Math.max(0, mShownCells * mCellSize - getWidth());
                    // dx is positive when the finger moves left, which scrolls toward later cells;
                    // the result is clamped to the range 0..max.
                    scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) dx)), 0);
                    mLastX = ev.getX();
                }
                break;
            default:
                // Up, cancel and any other action end the drag.
                mDragging = false;
                break;
        }
        return mDragging;
    }

    // ILayoutBinder: the row is bound by bindRow; these keep the binder's contract for the row.

    @Override
    public void bindMedia(Context context, int position, GalleryMedia media, GalleryBitmapDrawable bitmapDrawable) {
    }

    @Override
    public void onBitmapReleased() {
        // Releases the bitmaps of all cells, including hidden ones.
        for (LocalThumbnailsItem2D cell : mCells) cell.onBitmapReleased();
    }

    @Override
    public void removeFromParent() {
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
    }

    @Override
    public View getMainView() {
        return this;
    }

    @Override
    public int viewIdentity() {
        return 0;
    }

    @Override
    public void reset() {
        // This only unbinds the row; the cells, the title text and the scroll offset stay as they
        // are until the next bindRow.
        mListIndex = -1;
        mCollection = null;
    }
}
