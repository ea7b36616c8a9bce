/*
 * Abstract photo adapter that leaves data access, picking and removal to subclasses and implements
 * the display settings by forwarding them to mMapper and mViewGetter from AbstractPhotosAdapter.
 * setChildLayoutFlag keeps the mapper, the view getter and mLayoutFlag on the same view mode, and
 * recoverUIFromDeleteMode reads that flag to choose how restored items animate.
 */
package com.htc.album.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;

import com.htc.album.DeleteAnimation;
import com.htc.album.ImageWithCheckBox;
import com.htc.album.LayoutConstants;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class PhotosAdapter<F, T extends View> extends AbstractPhotosAdapter<F, T> {

    /**
     * Copies context, cache size and category into the inherited fields; getCatagory returns this
     * category.
     */
    public PhotosAdapter(Context context, int cacheSize, String catagory) {
        super(context, cacheSize, catagory);
        mContext = context;
        mCacheSize = cacheSize;
        mCatagory = catagory;
    }

    @Override
    public abstract Bitmap getBitmap(int position);

    @Override
    public abstract Uri getUri(int position);

    @Override
    public abstract int getCount();

    @Override
    public abstract void storePickIndex(int index, boolean pick, boolean associate);

    @Override
    public abstract ArrayList<Integer> getPickList();

    @Override
    public abstract boolean isItemPicked(int index);

    @Override
    public abstract void setPickMode(int selectState);

    @Override
    public abstract void removeElements(ArrayList<Integer> removeList);

    @Override
    public abstract void releaseResource();

    @Override
    public void setMaxHeight(int height) {
        mMapper.setMaxHeight(height);
    }

    @Override
    public void setMaxWidth(int width) {
        mMapper.setMaxWidth(width);
    }

    @Override
    public void setDefaultMaxHeight() {
        mMapper.setMaxHeight(LayoutConstants.HEIGHT_FILMSTRIP);
    }

    @Override
    public void setFastPanddingHeight() {
        // Caps the mapper at half the filmstrip height with integer division, e.g. 201 becomes
        // 100.
        mMapper.setMaxHeight(LayoutConstants.HEIGHT_FILMSTRIP / 2);
    }

    public abstract void onConfigChange(int orientation, int newHeight);

    @Override
    public String getCatagory() {
        return mCatagory;
    }

    @Override
    public void setChildLayoutFlag(int layoutFlag, int cacheSize) {
        // All three must change together: the mapper sizes bitmaps, the view getter rebuilds its
        // cache for the new mode and size, and mLayoutFlag selects the delete animation's start
        // value.
        mMapper.setViewMode(layoutFlag);
        mLayoutFlag = layoutFlag;
        mCacheSize = cacheSize;
        mViewGetter.changeViewMode(layoutFlag, cacheSize);
    }

    @Override
    public Bitmap getCachedBitmap(int index) {
        return mViewGetter.getCachedBitmap(index);
    }

    @Override
    public View getCachedView(int index) {
        return mViewGetter.getCachedView(index);
    }

    @Override
    public void recoverUIFromDeleteMode(ArrayList<Integer> indexList,
            HashMap<Integer, ImageWithCheckBox> viewList, AlbumLayoutInterface mRootLayout) {
        // Clears the delete mark on each listed item that is on screen and starts a restore
        // animation on it; off-screen items are skipped, and any null argument makes the call do
        // nothing.
        int start = 0;
        int end = 0;
        if (indexList == null || viewList == null || mRootLayout == null)
            return;

        start = mRootLayout.getFirstVisiblePosition();
        // end is the first position past the last child, so index == end passes the range check;
        // getChildAt yields null there and the null check skips it.
        end = start + mRootLayout.getChildCount();
        for (int i = 0; i < indexList.size(); i++) {
            int index = indexList.get(i) ;
            if (index >= start && index <= end) {
                // The cast requires every child of the layout to be an ImageWithCheckBox.
                ImageWithCheckBox parent = (ImageWithCheckBox) mRootLayout.getChildAt(index - start);
                if (parent != null) {
                    parent.setMakeDelete(false);
                    // layout flag 20 is the filmstrip view
                    float startX = (mLayoutFlag == 20) ? 0.85F : 0.7F;
                    Animation a = new DeleteAnimation(startX,
                            1.0F, 0.5F,
                            1.0F, parent.getWidth() / 2, parent.getHeight() / 2,
                            true, 800, true, true);
                    parent.setAnimation(a);
                }
            }
        }
    }

    @Override
    public void setPrefetchEnable(boolean enabled) {
        mViewGetter.setPrefetchEnable(enabled);
    }

    @Override
    public void touch(int position) {
        mViewGetter.touch(position);
    }
    
}
