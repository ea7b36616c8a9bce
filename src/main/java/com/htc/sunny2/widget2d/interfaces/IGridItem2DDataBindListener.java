package com.htc.sunny2.widget2d.interfaces;

import com.htc.opensense2.album.util.GalleryMedia;

/**
 * Told each time a grid binds a media item to one of its view items, so the scene can add its own
 * state (selection, mode ...) to the item.
 */
public interface IGridItem2DDataBindListener<T> {
    void onItemBindMediaData(int index, T item, GalleryMedia media);
}
