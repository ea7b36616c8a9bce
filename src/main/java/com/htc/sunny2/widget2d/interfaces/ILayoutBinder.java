package com.htc.sunny2.widget2d.interfaces;

import android.content.Context;
import android.view.View;

import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;

/**
 * A view item of a 2D grid or list that shows one media item: the grid binds an item to it,
 * hands it its bitmap, and recycles it.
 */
public interface ILayoutBinder {
    /** Shows the item at this position with its bitmap (which may still be null). */
    void bindMedia(Context context, int position, GalleryMedia media, GalleryBitmapDrawable bitmapDrawable);

    /** The item's bitmap was released: drop any reference to it. */
    void onBitmapReleased();

    void removeFromParent();

    View getMainView();

    /** The kind of view, so the grid reuses it only for items of the same kind. */
    int viewIdentity();

    /** Back to the state of a new view, before it is reused. */
    void reset();
}
