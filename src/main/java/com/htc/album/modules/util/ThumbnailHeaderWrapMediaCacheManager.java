package com.htc.album.modules.util;

import android.content.Context;

import com.htc.opensense2.album.util.GalleryMedia;

/**
 * The thumbnail cache of a grid with a header (index -1, the first item shown large): the
 * header's bitmaps are never dropped to make room for the grid's.
 */
public class ThumbnailHeaderWrapMediaCacheManager<T extends GalleryMedia> extends MediaCacheManager<T> {
    public static final int HEADER_INDEX = -1;

    public ThumbnailHeaderWrapMediaCacheManager(Context context, IBitmapRetrieverListener listener, CacheDataProvider<T> provider) {
        super(context, listener, provider);
    }

    @Override
    protected boolean isEvictable(int index) {
        return index != HEADER_INDEX;
    }
}
