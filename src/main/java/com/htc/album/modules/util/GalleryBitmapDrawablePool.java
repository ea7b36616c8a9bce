/*
 * Keeps a bounded queue of reusable GalleryBitmapDrawable objects that all share one width, height
 * and color depth, fixed at construction. pushBitmap admits only matching, non-duplicate drawables
 * while room remains, and getBitmap hands them back in first-in first-out order, or null when none
 * is stored. A read-write lock guards the queue reference: quick emptiness and capacity checks
 * take the read lock, while polling, offering and teardown take the write lock. clearBitmaps
 * empties the pool but keeps it usable; release empties it and drops the queue, after which
 * getBitmap returns null and pushBitmap returns false.
 */
package com.htc.album.modules.util;

import com.htc.album.AlbumUtility.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GalleryBitmapDrawablePool {
	private int mCapacity = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	private int mColorDepth = -1;

	LinkedBlockingQueue<GalleryBitmapDrawable> mBitmapPool = null;
	private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
	private final Lock readLock = readWriteLock.readLock();
	private final Lock writeLock = readWriteLock.writeLock();

	public GalleryBitmapDrawablePool(int width, int height, int colorDepth, int capacity) {
		mWidth = width;
		mHeight = height;
		mColorDepth = colorDepth;
		mCapacity = capacity;
		// LinkedBlockingQueue rejects a capacity of zero or less with IllegalArgumentException, so
		// capacity must be at least 1.
		mBitmapPool = new LinkedBlockingQueue<GalleryBitmapDrawable>(mCapacity);
	}
	
	public void clearBitmaps() {
		Log.d("GalleryBitmapDrawablePool", "clearBitmaps");
		
		writeLock.lock();
		try {
			if (mBitmapPool == null)
				return;
			
			int size = mBitmapPool.size();
			// The size is read once, so the loop polls at most the items present when it started;
			// an early return still reaches the finally block, which clears whatever remains.
			for (int counter = 0; counter < size; counter++) {
				GalleryBitmapDrawable bitmapDrawable = mBitmapPool.poll();
				if (bitmapDrawable == null) {
					return;
				}
				bitmapDrawable.release();
			}
		} catch (Exception e) {
			Log.w("GalleryBitmapDrawablePool", "[clearBitmaps] error:" + e.getMessage());
		} finally {
			if (mBitmapPool != null){
				mBitmapPool.clear();
			}
			writeLock.unlock();
		}
	}

	public void release() {
		Log.d("GalleryBitmapDrawablePool", "release");
		
		writeLock.lock();
		try {
			if (mBitmapPool == null)
				return;
			
			int size = mBitmapPool.size();
			for (int counter = 0; counter < size; counter++) {
				GalleryBitmapDrawable bitmapDrawable = mBitmapPool.poll();
				if (bitmapDrawable == null) {
					return;
				}
				bitmapDrawable.release();
			}
		} catch (Exception e) {
			Log.w("GalleryBitmapDrawablePool", "[release] error:" + e.getMessage());
		} finally {
			if (mBitmapPool != null){
				mBitmapPool.clear();
				// Nulling the queue turns every later call into a no-op, so a released pool cannot
				// be refilled.
				mBitmapPool = null; 
			}
			writeLock.unlock();
		}
	}

	public GalleryBitmapDrawable getBitmap() {
		readLock.lock();
		try {
			if (mBitmapPool == null)
				return null;

			if (mBitmapPool.size() <= 0) {
				return null;
			}
		} finally {
			readLock.unlock();
		}
		
		GalleryBitmapDrawable bitmapDrawable = null;
		// The queue may have been emptied or released between the two lock sections, so the null
		// check repeats and poll may still return null.
		writeLock.lock();
		try {
			if (mBitmapPool == null)
				return null;
			
			bitmapDrawable = mBitmapPool.poll();
		} catch (Exception e) {
			Log.w("GalleryBitmapDrawablePool", "[getBitmap] error:" + e.getMessage());
		} finally {
			writeLock.unlock();
		}
		return bitmapDrawable;
	}

	public boolean pushBitmap(GalleryBitmapDrawable bitmapDrawable) {
		if (bitmapDrawable == null)
			return false;

		boolean ret = false;
		if (bitmapDrawable.getBitmapWidth() != mWidth || bitmapDrawable.getBitmapHeight() != mHeight) {
			Log.w("GalleryBitmapDrawablePool", "pushBitmap: push fail, size not match");
			return ret;
		} else if (bitmapDrawable.getBitmapColorDepth() != mColorDepth) {
			Log.w("GalleryBitmapDrawablePool", "pushBitmap: push fail, color depth not match");
			return ret;
		}

		readLock.lock();
		try {
			if (mBitmapPool == null)
				return false;

			// A full pool or an instance already queued, compared by equals, is refused; offer
			// below also returns false if the queue fills between the two lock sections.
			if (mBitmapPool.size() >= mCapacity) {
				return false;
			} else if (mBitmapPool.contains(bitmapDrawable)) {
				return false;
			}
		} finally {
			readLock.unlock();
		}
		
		writeLock.lock();
		try {
			if (mBitmapPool == null)
				return false;
			
			ret = mBitmapPool.offer(bitmapDrawable);
		} catch (Exception e) {
			Log.w("GalleryBitmapDrawablePool", "[pushBitmap] error:" + e.getMessage());
		} finally {
			writeLock.unlock();
		}
		return ret;
	}
}
