/*
 * Marks a component that is handed a DiskLruCache to store data in.
 */
package com.htc.media.aggregator.service;

import com.jakewharton.disklrucache.DiskLruCache;

public interface DiskCacheUser {
    public void setDiskCache(DiskLruCache cache);
}
