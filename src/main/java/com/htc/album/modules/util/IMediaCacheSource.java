package com.htc.album.modules.util;

/**
 * A scene that feeds a thumbnail cache: the cache's data provider under the name the car mode
 * scenes give it.
 */
public interface IMediaCacheSource<T> extends MediaCacheManager.CacheDataProvider<T> {
}
