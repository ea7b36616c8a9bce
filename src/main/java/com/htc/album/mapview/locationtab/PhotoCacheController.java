/*
 * Looks up a decoded photo first in the shared BitmapLruCache memory cache and then in this
 * controller's own ImageFileLRUCache file cache. It reports which source answered through a
 * PhotoCacheRetrieveResult. After a lookup, callers can pass the result to updateByRetrieveStatus
 * to copy a hit into the other cache, or call updateBothCaches after a fresh decode. Memory access
 * goes through the singleton, so other instances share it, while each controller holds its own
 * file cache object.
 */
package com.htc.album.mapview.locationtab;

import android.content.Context;
import android.graphics.Bitmap;

import com.htc.album.mapview.util.Logger;

public class PhotoCacheController {
	private final static String TAG = PhotoCacheController.class.getSimpleName();
	private ImageFileLRUCache mImageFileCache = new ImageFileLRUCache();

	public PhotoCacheController() {
	}

	/**
	 * If memory cache got -> get from memory cache else -> get from file cache
	 * else -> no memory and file cache -> need decode
	 */
	public PhotoCacheRetrieveResult retrieve(Context context, DecodePhotoInfo decodePhotoInfo) {
		DecodeBitmap decodeBitmap = getPhotoMemoryCache(decodePhotoInfo);
		PhotoCacheRetrieveResult retrieveResult;
		if (decodeBitmap != null){
			Logger.logD(TAG, "memory cache got");
			// A memory hit keeps its exif flag in the status, so the caller can check whether an
			// exif bitmap is enough for this request.
			if (decodeBitmap.isExif) {
				retrieveResult = PhotoCacheRetrieveResult.exifMemoryCacheGot(decodeBitmap);
			} else {
				retrieveResult = PhotoCacheRetrieveResult.memoryCacheGot(decodeBitmap);
			}
		} else{
			Bitmap bitmap = mImageFileCache.queryPhotoFileCache(context, decodePhotoInfo);
			if (bitmap != null){
				Logger.logD(TAG, "file cache got");
				// Bitmaps from the file cache are wrapped as non-exif, because updateBothCaches
				// never writes exif bitmaps there.
				retrieveResult = PhotoCacheRetrieveResult.fileCacheGot(DecodeBitmap.create(bitmap, false));
			} else{
				retrieveResult = PhotoCacheRetrieveResult.noMemoryCacheNorFileCache();
			}
		}
		return retrieveResult;
	}

	private DecodeBitmap getPhotoMemoryCache(DecodePhotoInfo decodePhotoInfo) {
		return BitmapLruCache.getInstance().getPhotoMemoryCache(decodePhotoInfo);
	}

	void updateBothCaches(Context context, DecodePhotoInfo decodePhotoInfo, DecodeBitmap decodeBitmap) {
		Logger.logD(TAG, "update both cache");
		if (decodeBitmap == null){
			Logger.logD(TAG, "can't update null decode bitmap");
			return;
		}

		Logger.logD(TAG, "update memory cache");
		// The memory cache takes every non-null bitmap, exif or not, and is written before the
		// file cache.
		updatePhotoMemoryCache(decodePhotoInfo, decodeBitmap);

		Logger.logD(TAG, "update file cache");
		if (decodeBitmap.isExif){
			Logger.logD(TAG, "no need to update exif bitmap to file cache");
		} else{
			mImageFileCache.updatePhotoFileCache(context, decodePhotoInfo, decodeBitmap.bitmap);
		}
	}

	/**
	 * Copies a hit into the cache that missed: a memory hit is written to the file cache, and a
	 * file hit to the memory cache. Exif memory hits and misses change nothing. Both handled
	 * statuses come from retrieve with a non-null bitmap.
	 */
	void updateByRetrieveStatus(Context context, DecodePhotoInfo decodePhotoInfo, PhotoCacheRetrieveResult result) {
		switch (result.status){
			case MEMORY_CACHE_GOT:
				Logger.logD(TAG, "update memory cache by file cache");
				mImageFileCache.updatePhotoFileCache(context, decodePhotoInfo, result.decodeBitmap.bitmap);
				break;
			case FILE_CACHE_GOT:
				Logger.logD(TAG, "update file cache by memory cache");
				updatePhotoMemoryCache(decodePhotoInfo, result.decodeBitmap);
				break;
            default:;
		}
	}

	private void updatePhotoMemoryCache(DecodePhotoInfo decodePhotoInfo, DecodeBitmap decodeBitmap) {
		BitmapLruCache.getInstance().updatePhotoMemoryCache(decodePhotoInfo, decodeBitmap);
	}
}
