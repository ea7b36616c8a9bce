/*
 * Carries one cache request and its decode results between the cache layer and decoders, and keeps
 * a small shared pool of bitmaps for reuse, matched by exact size. A caller builds an item with an
 * IO type and an optional bitmap, and decoders fill in the target, cache and source sizes.
 * release() either returns the bitmap to the pool or recycles it, then clears every field so the
 * object can be reused. The pool methods are static and synchronized on the class, so every item
 * shares one pool.
 */
package com.htc.sunny2.common;

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.htc.opensense2.album.sunny.IMediaDataGallery;
import com.htc.sunny2.frameworks.cache.CacheTask;

import java.io.InputStream;
import java.util.ArrayList;

public class CacheItem extends CacheTask {
	public enum IOTYPE {
		PUSH , PULL , REMOVE;
	}

	public IOTYPE mIOType = IOTYPE.PULL;
	public int mTargetWidth = 0; // request width
	public int mTargetHeight = 0; // request height
	public int mCacheWidth = 0; // the really width after decode
	public int mCacheHeight = 0; // the really height after decode
	public int mSourceWidth = 0;
	public int mSourceHeight = 0;
	public int mSourceType = 0;
	public ParcelFileDescriptor mParcelFileDescriptor = null;
	public String mUri = null;
	public InputStream mInputStream = null;
	public boolean enableCropCenter = false;
	public boolean isDecodeSuccess = false;
	public int mTargetQuality = 0;
	int mStatusFlag = 0;
	public String mimeType = null;
	public int mSubIndex = 0;
	public boolean mIsLoadFromExif = false;
	public IMediaDataGallery mMediaItem = null;
	public boolean mIsNeedGetDRMContentStream = false;


	private static final ArrayList<Bitmap> sBitmapPool = new ArrayList<Bitmap>();
	/**
	 * Removes and returns the first pooled bitmap whose width and height both match, so a bitmap
	 * is never handed out twice. Returns null when nothing matches, e.g. an empty pool, or a pool
	 * holding only 100x100 bitmaps when 200x200 is asked for.
	 */
	public static synchronized  Bitmap getCacheBitmap(int width,int height )
	{
		int iCount = sBitmapPool.size();
		
		for(int i = 0 ; i< iCount;++i) {
			Bitmap bitmap = sBitmapPool.get(i);
			if( bitmap!= null && bitmap.getWidth() == width && bitmap.getHeight() == height ) {
				return sBitmapPool.remove(i);
			}
		}
		return null;
	}
	public static synchronized void recycleBitmap(Bitmap bmp)
	{
            if(bmp!= null){
                // keep the pool bounded by recycling the oldest bitmap
                if(sBitmapPool.size() > 16){
                    // The check fires only above 16 entries, so the pool grows to 17. From then on
                    // each add first recycles and drops the oldest entry, keeping the pool at 17.
                    Bitmap tempBmp = sBitmapPool.remove(0) ;
                        tempBmp.recycle();
                }
                sBitmapPool.add(bmp);
            }
	}
	public CacheItem(IOTYPE ioType, int cacheSet, String filePath, long modifyTime , int fileSize , int position,Bitmap bmp) {
		super(cacheSet, filePath, modifyTime , fileSize ,position);
		mIOType = ioType;
		mCacheBmp = bmp;
	}
	public CacheItem(IOTYPE ioType, int cacheSet, String filePath, long modifyTime , int fileSize , int position) {
        this(ioType, cacheSet, filePath, modifyTime , fileSize ,position,null);
    }
	
	public void updateIOType(IOTYPE io_type) {
		mIOType = io_type;
	}
	
	/**
	 * Puts every request and result field back to its constructor default so a released item
	 * carries nothing into its next use.
	 */
	private void reset(){
		mTargetWidth = 0;
		mTargetHeight = 0;
		mCacheWidth = 0;
		mCacheHeight = 0;
		mSourceWidth = 0;
		mSourceHeight = 0;
		mTargetQuality = 0;
		mStatusFlag = 0;
		mimeType = null;
		mSubIndex = 0;
		mCacheBmp = null;
		mIOType = IOTYPE.PULL;
		mSourceType = 0;
		mIsLoadFromExif = false;
		mIsNeedGetDRMContentStream = false;
		mMediaItem = null;
		enableCropCenter = false;
		isDecodeSuccess = false;
		mUri = null;
		mInputStream = null;
		mParcelFileDescriptor = null;
	}
	
	/**
	 * True when any bit of the given mask is set in the status flags; a mask of 0 always yields
	 * false.
	 */
	public boolean isStatus(int statusFlag) {
		return (mStatusFlag & statusFlag) != 0;
	}
	
	protected boolean mIsRelease = false;
	private final Object LOCK = new Object();
	@Override
	public void release() {
		synchronized(LOCK){
			// The flag, checked under LOCK, makes a second release that arrives while one is in
			// progress return at once instead of freeing the bitmap twice.
			if(true == mIsRelease) {
				return;
			}
			mIsRelease = true;
		}
		// Skia-decoded bitmaps go back to the pool instead of being recycled.
		if (this.mCacheBmp != null) {
			if (!mIsSkiaDecodeBitmap){
				mCacheBmp.recycle();
			} else {
				recycleBitmap(mCacheBmp);
				mIsSkiaDecodeBitmap = false;
			}
			this.mCacheBmp = null;
		}
		reset();
		super.release();
		// Clearing the flag after super.release() lets the same item be released again on its next
		// use.
		mIsRelease = false;
	}
}
