/*
 * A list row that holds two item cells side by side, or just the first when marked as a single
 * item. bind creates the two cells through createItemView and adds them as children. Measure and
 * layout then place the first cell on the left half and the second on the right half, split by the
 * common grid spacing. Calls for binding media, positions and bitmap release go to the cell at the
 * given index (0 left, 1 right). removeAllViews drops the cell list, after which bind must run
 * again before the cells are used.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.smart.ListViewItem;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.interfaces.aj;

import java.util.ArrayList;

public abstract class ListViewItemRowBase extends ViewGroup implements com.htc.sunny2.widget2d.a.h {
    private static final String TAG = "ListViewItemRowBase";

    /**
     * When true, the second cell is neither measured nor laid out.
     */
    private boolean mIsSingleItem = false;
    /**
     * Gap in pixels between the two cells; it stays 0 unless initDefaultComponents ran.
     */
    private int mCommonSpacing = 0;
    protected ArrayList<ListViewItem> mCellList = null;
    protected aj mScene = null;

    public ListViewItemRowBase(Context context) {
        super(context);
    }

    /**
     * Only this constructor stores the scene and sets the haptic and spacing settings; the
     * one-argument form leaves mCommonSpacing at 0.
     */
    public ListViewItemRowBase(Context context, aj caller) {
        this(context);
        mScene = caller;
        initDefaultComponents();
    }

    protected void initDefaultComponents() {
        setHapticFeedbackEnabled(false);
        mCommonSpacing = LayoutConstants.getCommonGridSpacing(getContext());
    }
    
    @Override
    public void setSingleItem(boolean isSingleItem) {
        if(isSingleItem) {
            // Hides the right cell; a later cover-media bindMedia on that cell makes it visible
            // again, while mIsSingleItem still keeps it out of measure and layout.
            ListViewItem item = mCellList.get(1);
            if(item != null && GONE != item.getVisibility()) {
                item.setVisibility(GONE);
            }
        }
        mIsSingleItem = isSingleItem;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mCellList != null) {
            Context context = getContext();
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Each cell is measured exactly to the landscape item size, and the row takes the full
            // given width and the item height; onLayout then places the cells by the row's width,
            // not by these measured widths.
            int itemWidth = LayoutConstants.getParamsListItemWidthLand(context);
            int itemHeight = LayoutConstants.getParamsListItemHeightLand(context);
            setMeasuredDimension(width, itemHeight);
            int itemWidthSpec = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY);
            int itemHeightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
            ListViewItem item = null;
            item = mCellList.get(0);
            if (item != null) {
                item.measure(itemWidthSpec, itemHeightSpec);
            }
            
            if(!mIsSingleItem) {
                item = mCellList.get(1);
                if (item != null) {
                    item.measure(itemWidthSpec, itemHeightSpec);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mCellList != null) {
            int width = r - l;
            int height = b - t;
            // Worked example: width 1000 and spacing 20 give halfWidth 490 and a right cell
            // starting at 510, leaving a 20-pixel gap; with width 1001 the right cell also starts
            // at 510 but ends at 1001, one pixel wider than the left.
            int halfWidth = (width - mCommonSpacing) / 2;
            ListViewItem item = null;

            item = mCellList.get(0);
            if (item != null) {
                item.layout(0, 0, halfWidth, height);
            }

            if(!mIsSingleItem) {
                item = mCellList.get(1);
                if (item != null) {
                    item.layout((width + mCommonSpacing) / 2, 0, width, height);
                }
            }
        }
    }

    public ListViewItem getItem(int position) {
        ListViewItem res = null;
        if (mCellList != null && position >= 0 && position < mCellList.size()) {
            res = mCellList.get(position);
        }
        return res;
    }

    public void bind(int mode) {
        // Always two cells, added in index order 0 then 1; a fresh list replaces any earlier one.
        mCellList = new ArrayList<ListViewItem>(2);
        for (int i = 0; i < 2; i++) {
            ListViewItem item = createItemView(mode);
            mCellList.add(item);
            addView(item);
        }
    }

    /**
     * The base supplies no cell for any mode; the cell views come from an override of this method.
     */
    protected ListViewItem createItemView(int mode) {
        return null;
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        // After this, the forwarding methods that check for a null list skip their work until bind
        // runs again.
        if (mCellList != null) {
            mCellList.clear();
            mCellList = null;
        }
    }

    @Override
    public void bindMedia(Context context, int position, GalleryMedia galleryMedia,
            GalleryBitmapDrawable shareDrawable) {
        // position selects a cell (0 left, 1 right), and the same position is passed on to that
        // cell.
        if (mCellList != null && position < mCellList.size()) {
            ListViewItem item = mCellList.get(position);
            if (item != null) {
                item.bindMedia(context, position, galleryMedia, shareDrawable);
            } else {
                Log.w(TAG, "[ListViewItemRowBase] : bindMedia fail, item is null");
            }
        }
    }

    @Override
    public void reset() {
        for (ListViewItem item : mCellList) {
            if (item != null) {
                item.reset();
            }
        }
    }

    @Override
    public void removeFromParent() {
        for (ListViewItem item : mCellList) {
            if (item != null) {
                item.removeFromParent();
            }
        }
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
    public void onBitmapReleasedAt(int position) {
        if (mCellList != null) {
            ListViewItem item = mCellList.get(position);
            if (item != null) {
                item.onBitmapReleased();
            } else {
                Log.w(TAG, "[ListViewItemRowBase] : onBitmapReleased fail, item is null");
            }
        }
    }

    @Override
    public void onBitmapReleased() {
        for (ListViewItem item : mCellList) {
            if (item != null) {
                item.onBitmapReleased();
            }
        }
    }

    @Override
    public void setSubPosition(int position, int absolutePosition) {
        if (mCellList != null) {
            ListViewItem item = mCellList.get(position);
            if (item != null) {
                item.setPosition(absolutePosition);
            } else {
                Log.w(TAG, "[ListViewItemRowBase] : setPosition fail, item is null");
            }
        }
    }

    @Override
    public View getSubView(int position) {
        View view = null;
        if (mCellList != null) {
            ListViewItem item = mCellList.get(position);
            if (item != null) {
                view = item.getMainView();
            }
        }
        return view;
    }

}
