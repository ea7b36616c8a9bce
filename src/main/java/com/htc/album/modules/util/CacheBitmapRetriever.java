/*
 * Loads a bitmap for a CacheTask on a background worker. It looks up the task's cache-set
 * settings, gets a target drawable from the bitmap getter, tries the file cache, and falls back to
 * decodeFromSource. After a successful run, onPostProcessInBackground may queue the result for
 * writing to the file cache. The read and write flags only narrow during a run, and a cache hit
 * turns writing off, so only freshly decoded bitmaps are written back. decodeFromSource returns
 * null here, so without an override only cache hits succeed.
 */
package com.htc.album.modules.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.htc.album.AlbumUtility.Log;
import com.htc.sunny2.frameworks.cache.CacheClientMgr;
import com.htc.sunny2.frameworks.cache.CacheTask;
import com.htc.sunny2.frameworks.cache.IteratorFileCacheManager;

import java.lang.ref.WeakReference;

public class CacheBitmapRetriever extends TaskWorker<CacheTask> {

	/**
	 * Starts true and is ANDed with the cache-set settings, so during a run it can only change
	 * from true to false.
	 */
	protected boolean mReadFromCache = true;
	protected boolean mWriteToCache = true;
	/**
	 * Held weakly; cache-client calls are skipped once the context has been collected.
	 */
	protected WeakReference<Context> mRefContext = null;
	protected MediaCacheManager.IBitmapGetter mBitmapGetter = null;
	protected MediaCacheManager.IMediaContentGetter mMediaContentGetter = null;

	protected CacheBitmapRetriever() {

	}

	public CacheBitmapRetriever(Context context, CacheTask p_task, TaskListener<CacheTask> p_listener) {
		super(p_listener);
		mTask = p_task;
		mRefContext = new WeakReference<Context>(context);
	}

	protected void setMediaContentGetter(MediaCacheManager.IMediaContentGetter mediaGetter) {
		mMediaContentGetter = mediaGetter;
	}

	protected void setBitmapGetter(MediaCacheManager.IBitmapGetter bmpGetter) {
		mBitmapGetter = bmpGetter;
	}

	// result codes: 0 succeeded, 1 cancelled, 2 failed
	@Override
	protected int runTaskInBackground() {

		// Failure by default, which is also what is returned when no cache-set info exists for
		// mCustomCacheSetID.
		int ret = 2;
		Bitmap bmp = null;
		if (isCancelled()) {
			return 1;
		}
		final MediaCacheManager.CacheSetInfo csi = MediaCacheManager.getCacheSetInfo(mTask.mCustomCacheSetID);
		if (csi != null) {
			if (mBitmapGetter == null) {
				Log.w("CacheBitmapRetriever", "[runTaskInBackground] BitmapGetter is null");
				return ret;
			}

			// A drawable already attached to the task is kept; otherwise one is obtained with the
			// cache set's width, height and color depth.
			if (mTask.mBitmapDrawable == null) {
				mTask.mBitmapDrawable = mBitmapGetter.getBitmap(csi.mFileCacheSetID, csi.mWidth, csi.mHeight, csi.mColorDepth);
			}
			if (mTask.mBitmapDrawable == null) {
				Log.w("CacheBitmapRetriever", "[runTaskInBackground] mBitmapDrawable is null");
				return ret;
			}

			mReadFromCache = mReadFromCache && csi.mEnableReadFileCache;
			if (mReadFromCache) {
				bmp = decodeFromCache();
			}
			// Writing is decided only on this path, so a bitmap that came from the cache is never
			// rewritten.
			if (!isCancelled() && bmp == null) {
				mWriteToCache = mWriteToCache && csi.mEnableWriteFileCache;
				bmp = decodeFromSource(csi);
			}
			// Cancellation is checked last and wins over a decoded bitmap, which is then not
			// stored on the task.
			if (isCancelled()) {
				ret = 1;
			}
			else if (bmp == null) {
				ret = 2;
			}
			else {
				ret = 0;
				mTask.mCacheBmp = bmp;
			}
		}
		return ret;
	}

	@Override
	protected void onPostProcessInBackground() {

		if ((mResult == 0) && mWriteToCache && !isCancelled()) {
			final GalleryBitmapDrawable bmpDrawable = mTask.mBitmapDrawable;
			if (bmpDrawable != null) {
				// Marking the drawable as processing keeps it from being pushed back to its reuse
				// pool or recycled while its bitmap is being written.
				bmpDrawable.setProcessing(true);
				if (bmpDrawable.isRecycled()) {
					return;
				}
			}
			IteratorFileCacheManager p_iterator = new IteratorFileCacheManager(mTask.mFactor);
			p_iterator.push(mTask, 0);
			// Failures from the cache client are swallowed, so the processing flag below is still
			// cleared.
			try {
				Context p_context = mRefContext.get();
				if (p_context != null) {
					CacheClientMgr.GetMgr().asynAddCache(mTask.mFilePath, mTask.mCacheOutputPath, mTask.mCacheSet, mTask.mFileCacheSize, p_context);
				}
			} catch (Exception e) {
			}
			if (bmpDrawable != null) {
				bmpDrawable.setProcessing(false);
			}
		}
	}

	// handle file cache
	protected Bitmap decodeFromCache() {

		Bitmap bmp = null;
		IteratorFileCacheManager p_iterator = new IteratorFileCacheManager(mTask.mFactor);
		// Only a pull result of 4 counts as a hit. On a hit the cache entry is refreshed, the EXIF
		// path is disabled, writing is turned off, and the bitmap is taken from mTask.mCacheBmp.
		if (p_iterator.pull(mTask, 0) == 4) {
			try {
				Context p_context = mRefContext.get();
				if (p_context != null) {
					CacheClientMgr.GetMgr().asynUpdateCache(mTask.mFilePath, mTask.mCacheOutputPath, mTask.mCacheSet, p_context);
				}
			} catch (Exception e) {
			}
			mTask.mLoadFromExif = false;
			mWriteToCache = false;
			bmp = mTask.mCacheBmp;
		}
		return bmp;
	}

	protected Bitmap decodeFromSource(MediaCacheManager.CacheSetInfo csi) {
		return null;
	}

	@Override
	public String getTaskID() {
		// The ID is the cache set followed by the file path; with no task it is null.
		return mTask == null ? null : mTask.mCacheSet + mTask.mFilePath;
	}

	@Override
	public void release() {
		// The getters are dropped after the base release.
		super.release();
		mBitmapGetter = null;
		mMediaContentGetter = null;
	}
}
