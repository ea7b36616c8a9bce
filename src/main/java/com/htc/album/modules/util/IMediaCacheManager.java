package com.htc.album.modules.util;

import java.util.ArrayList;

/**
 * The thumbnail cache a scene asks for the bitmaps of its items: it decodes them ahead of the
 * visible position (low quality level 1, high quality level 2) and hands each to its listener.
 */
public interface IMediaCacheManager {
    void addCacheSet(int cacheSetId);

    void setCacheSetSize(int cacheSetId, int size);

    void setLQPoolSize(int size);

    void setHQPoolSize(int size);

    void setMaxDecodeLevel(int level);

    void catchAccessTokenExpiredError(boolean enable);

    void setOnBitmapRetrieverListener(MediaCacheManager.IBitmapRetrieverListener listener);

    void startPrecacheAt(int index, boolean force);

    GalleryBitmapDrawable getBitmap(int index);

    void refresh(int index, boolean force);

    void refresh(String path, boolean force);

    boolean removeCache(String path);

    ArrayList<Integer> getIndexMap(String path);

    void resetIndexTable();

    void pause();

    void resume();

    void release();
}
