/*
 * Grid cell for car-mode event lists that paints either a bound gallery bitmap or a fallback
 * category icon over a square area. bindMedia and the release and reset callbacks all go through
 * setGalleryBitmapDrawable, which tracks which drawable is bound and whether a redraw is pending.
 * onLayout sizes the shared square rect, and dispatchDraw then uses it for whichever drawable it
 * paints.
 */
package com.htc.album.addons.carmode;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AbsListView;

import com.htc.album.DrawableResources;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.lib1.cc.widget.HtcGridItem;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.sunny2.widget2d.base.IGridItem2D;

public class GridItem4CarModeEvent2D extends HtcGridItem implements IGridItem2D {

    protected Drawable mDrawableBackground = null;
    protected GalleryBitmapDrawable mDrawableImage = null;
    protected Rect mRect = new Rect();
    /**
     * Records that the image changed since the last invalidate, so a change made with invalidation
     * off is still redrawn by a later call that asks for it.
     */
    private boolean mImageDirty = false;

    public GridItem4CarModeEvent2D(Context context) {
        super(context);
        setAutomotiveMode(true);
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        Resources resources = context.getResources();
        mDrawableBackground = resources.getDrawable(DrawableResources.automotive_icon_category_photo);
    }

    @Override
    public void bindMedia(Context context, int position, GalleryMedia media, GalleryBitmapDrawable galleryBitmapDrawable) {
        // A null media leaves the current drawable in place.
        if(media != null){
            setGalleryBitmapDrawable(galleryBitmapDrawable, true);
        }
    }

        public void setGalleryBitmapDrawable(GalleryBitmapDrawable drawable, boolean isInvalidate) {
            GalleryBitmapDrawable oldDrawable = mDrawableImage;
            // Only a different instance changes the bound flags. The new one is marked bound
            // before the old one is unbound, so passing the same drawable again changes nothing.
            if (mDrawableImage != drawable) {
                mImageDirty = true;
                mDrawableImage = drawable;
                if (mDrawableImage != null) {
                    mDrawableImage.setBound(true);
                }
                if (oldDrawable != null) {
                    oldDrawable.setBound(false);
                }
            }
            // Example: reset() clears the image with isInvalidate false, which leaves the dirty
            // flag set; the next bindMedia with a new drawable then invalidates once and clears
            // the flag.
            if (isInvalidate && mImageDirty) {
                mImageDirty = false;
                invalidate();
            }
        }

    /**
     * Not used implementation
     */

    @Override
    public void removeFromParent() {

    }

    @Override
    public View getMainView() {
        // Replace by this object
        return this;
    }

    @Override
    public int viewIdentity() {
        return -1;
    }

    @Override
    public void onBitmapUpdate(GalleryMedia media, GalleryBitmapDrawable drawable) {

    }

    @Override
    public void onBitmapReleased() {
        setGalleryBitmapDrawable(null, false);
    }
    @Override
    public void reset() {
        setGalleryBitmapDrawable(null, false);
    }

    @Override
    public void setFocused(boolean focused) {

    }

    @Override
    public void setItemSelected(boolean selected) {

    }

    @Override
    public void setMode(IndicatorImage.INDICATOR_MODE mode) {

    }

    @Override
    public void setPosition(int position) {

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mRect != null) {
            // Width sets both sides, so the painted area is a square anchored at the top-left
            // corner; with left 0 and right 200 it becomes 0,0,200,200 whatever the cell's height.
            final int size = right - left;
            mRect.set(0, 0, size, size);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the image or icon is painted over them.
        super.dispatchDraw(canvas);
        if (canvas != null) {
            // A missing, corrupt or token-expired drawable falls back to the category icon.
            if ((mDrawableImage == null)  || mDrawableImage.isCorrupt() || mDrawableImage.isTokenExpired()) {
                if (mDrawableBackground != null) {
                    mDrawableBackground.setBounds(mRect);
                    mDrawableBackground.draw(canvas);
                }
            } else {
                mDrawableImage.draw(canvas, mRect);
            }
        }
    }
}
