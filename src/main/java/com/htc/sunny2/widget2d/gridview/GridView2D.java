package com.htc.sunny2.widget2d.gridview;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.album.modules.util.IMediaCacheManager;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.lib1.cc.widget.HtcGridView;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.widget2d.base.IGridItem2D;
import com.htc.sunny2.widget2d.interfaces.IGridItem2DDataBindListener;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinderPrototype;
import com.htc.sunny2.widget2d.interfaces.IListViewLayoutBinder;
import com.htc.sunny2.widget2d.interfaces.IViewHook;

/**
 * The grid of a 2D scene. It shows the scene's adapter through view items that the scene makes
 * (its ILayoutBinderPrototype): each cell binds the adapter's media item with its bitmap from the
 * scene's cache (asking the cache to decode the items from there on when it has none yet), the
 * scene is told of each bind, and bitmaps that arrive later go to the cell that shows their item.
 */
public class GridView2D extends HtcGridView implements MediaCacheManager.IBitmapRetrieverListener, IListViewLayoutBinder,
        GridViewBase, IViewHook {
    private ILayoutBinderPrototype mLayoutBinder = null;
    private IGridItem2DDataBindListener<ILayoutBinder> mBindListener = null;
    private ListAdapter mSourceAdapter = null;
    private ISceneDisplayControl mSceneControl = null;
    private IMediaCacheManager mCacheManager = null;
    private final boolean mAutomotive;

    public GridView2D(Context context) {
        this(context, false);
    }

    /** automotive: the grid of the car-mode screens. */
    public GridView2D(Context context, boolean automotive) {
        super(context);
        mAutomotive = automotive;
        setNumColumns(automotive ? 2 : 3);
        setStretchMode(STRETCH_COLUMN_WIDTH);
    }

    public boolean isAutomotive() {
        return mAutomotive;
    }

    public void setLayoutBinder(ILayoutBinderPrototype binder) {
        mLayoutBinder = binder;
    }

    @SuppressWarnings("unchecked")
    public <T> void setBindMediaDataListener(IGridItem2DDataBindListener<T> listener) {
        mBindListener = (IGridItem2DDataBindListener<ILayoutBinder>) listener;
    }

    /** The cache the cells' bitmaps come from (null: none). */
    public void setCacheManagerReference(IMediaCacheManager cacheManager) {
        mCacheManager = cacheManager;
    }

    /** The grid shows scenes of this control; detach lets them go. */
    public void attach(ISceneDisplayControl control, ISunnyScene scene) {
        mSceneControl = control;
    }

    public void detach() {
        setAdapter(null);
        mSceneControl = null;
        mCacheManager = null;
    }

    protected ISceneDisplayControl getSceneControl() {
        return mSceneControl;
    }

    /** Cells before the adapter's first item (a header). */
    protected int getHeaderCount() {
        return 0;
    }

    /** The view of the header cell; only asked when getHeaderCount() is not 0. */
    protected View getHeaderView() {
        return null;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mSourceAdapter = adapter;
        super.setAdapter(adapter == null ? null : new BinderAdapter());
    }

    /** The scene's adapter (not the one that makes the cells). */
    public ListAdapter getSourceAdapter() {
        return mSourceAdapter;
    }

    @Override
    public void setOnItemClickListener(final OnItemClickListener listener) {
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int index = position - getHeaderCount();
                if (index >= 0) listener.onItemClick(parent, view, index, id);
            }
        });
    }

    /** The first and last adapter items on screen (a header cell is not one). */
    @Override
    public int getFirstVisiblePosition() {
        return Math.max(0, super.getFirstVisiblePosition() - getHeaderCount());
    }

    @Override
    public int getLastVisiblePosition() {
        return super.getLastVisiblePosition() - getHeaderCount();
    }

    @Override
    public void setSelection(int index) {
        super.setSelection(index + getHeaderCount());
    }

    /** Told of the grid's scrolling (null: no one). */
    public void setOnLayoutScrollListener(OnScrollListener listener) {
        setOnScrollListener(listener);
    }

    private ISizeChangedLayoutListener mSizeChangedLayoutListener = null;

    @Override
    public void setOnSizeChangedLayoutListener(ISizeChangedLayoutListener listener) {
        mSizeChangedLayoutListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mSizeChangedLayoutListener != null && w > 0 && h > 0) mSizeChangedLayoutListener.onLayoutReady();
    }

    public void onConfigMainViewLayout(int numColumns) {
        onConfigMainViewLayout(null, numColumns);
    }

    /** The orientation changed: the grid takes the new number of columns. */
    public void onConfigMainViewLayout(Configuration newConfig, int numColumns) {
        setNumColumns(numColumns);
        requestLayout();
    }

    /** The view item that shows the adapter's item at this index, when it is on screen. */
    public ILayoutBinder getVisibleItemAt(int index) {
        View child = getChildAt(index + getHeaderCount() - super.getFirstVisiblePosition());
        Object tag = child == null ? null : child.getTag(com.htc.album.R.id.grid_item_binder);
        return tag instanceof ILayoutBinder ? (ILayoutBinder) tag : null;
    }

    public View getVisibleChildViewAt(int index) {
        ILayoutBinder item = getVisibleItemAt(index);
        return item == null ? null : item.getMainView();
    }

    /** The bitmap of the item at this index arrived: the cell that shows it takes it. */
    @Override
    public void onBitmapUpdate(int index, GalleryBitmapDrawable drawable, int width, int height, int quality) {
        ILayoutBinder item = getVisibleItemAt(index);
        if (item == null) return;
        GalleryMedia media = getMedia(index);
        if (media != null) media.setGalleryBitmapDrawableState(drawable);
        if (item instanceof IGridItem2D) {
            ((IGridItem2D) item).onBitmapUpdate(media, drawable);
        } else {
            item.bindMedia(getContext(), index, media, drawable);
        }
    }

    /** The bitmap of the item at this index was released: its cell drops it. */
    @Override
    public void onBitmapReleased(int index, int quality) {
        ILayoutBinder item = getVisibleItemAt(index);
        if (item != null) item.onBitmapReleased();
    }

    protected GalleryMedia getMedia(int index) {
        ListAdapter source = mSourceAdapter;
        if (source == null || index < 0 || index >= source.getCount()) return null;
        Object item = source.getItem(index);
        return item instanceof GalleryMedia ? (GalleryMedia) item : null;
    }

    /** A cell was bound to its item; a subclass adds the grid's own state. */
    protected void onItemBound(int index, ILayoutBinder item, GalleryMedia media) {
        if (mBindListener != null) mBindListener.onItemBindMediaData(index, item, media);
    }

    /** Makes the grid's cells from the scene's items through the scene's view items. */
    private class BinderAdapter extends BaseAdapter {
        /** The grid's observers also hear the scene's adapter, so a change of its data redraws the cells. */
        private final ListAdapter mSource = mSourceAdapter;

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            if (mSource != null) mSource.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            if (mSource != null) mSource.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            ListAdapter source = mSourceAdapter;
            return source == null ? 0 : source.getCount() + getHeaderCount();
        }

        @Override
        public Object getItem(int position) {
            int index = position - getHeaderCount();
            return index < 0 || mSourceAdapter == null ? null : mSourceAdapter.getItem(index);
        }

        @Override
        public long getItemId(int position) {
            int index = position - getHeaderCount();
            return index < 0 || mSourceAdapter == null ? -1 : mSourceAdapter.getItemId(index);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position < getHeaderCount() ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int index = position - getHeaderCount();
            if (index < 0) return getHeaderView();
            if (mLayoutBinder == null) return mSourceAdapter.getView(index, convertView, parent);
            Object tag = convertView == null ? null : convertView.getTag(com.htc.album.R.id.grid_item_binder);
            ILayoutBinder item;
            if (tag instanceof ILayoutBinder) {
                item = (ILayoutBinder) tag;
                item.reset();
            } else {
                item = mLayoutBinder.onCreateViewItem(index, 0);
                item.getMainView().setTag(com.htc.album.R.id.grid_item_binder, item);
            }
            GalleryMedia media = getMedia(index);
            if (item instanceof IGridItem2D) ((IGridItem2D) item).setPosition(index);
            GalleryBitmapDrawable drawable = media == null ? null : media.getGalleryBitmapDrawableState();
            if (drawable == null && mCacheManager != null) {
                drawable = mCacheManager.getBitmap(index);
                if (drawable == null) mCacheManager.startPrecacheAt(index, false);
            }
            item.bindMedia(getContext(), index, media, drawable);
            onItemBound(index, item, media);
            return item.getMainView();
        }
    }
}
