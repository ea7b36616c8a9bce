package com.htc.sunny2.widget2d.base;

import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

/**
 * A cell of a 2D grid: a layout binder that also takes the bitmap when it arrives, and shows
 * focus, selection and the grid's mode (normal or picking).
 */
public interface IGridItem2D extends ILayoutBinder {
    /** The bitmap of the bound media has arrived (or changed). */
    void onBitmapUpdate(GalleryMedia media, GalleryBitmapDrawable drawable);

    void setFocused(boolean focused);

    void setItemSelected(boolean selected);

    void setMode(IndicatorImage.INDICATOR_MODE mode);

    void setPosition(int position);
}
