package com.htc.sunny2.widget2d.base;

import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;

/**
 * A cell of a 2D grid: an item that also takes its bitmap when it arrives and knows its position.
 */
public interface IGridItem2D extends IItemLayoutBinder {
    /** The bitmap of the bound media has arrived (or changed). */
    void onBitmapUpdate(GalleryMedia media, GalleryBitmapDrawable drawable);

    void setPosition(int position);
}
