package com.htc.album.modules.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.htc.album.AlbumUtility.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The GalleryBitmapDrawable keeps bitmap and status during the use of bitmap.
 *
 */

public class GalleryBitmapDrawable extends BitmapDrawable {
    /**
     * Draws and status checks take the read lock and recycling takes the write lock, so a bitmap
     * is never recycled while it is being drawn.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();

    private boolean mProcessing = false;
    private int mQuality = 0;
    /**
     * -1 means unknown until it is set or taken from the bitmap.
     */
    private int mSourceWidth = -1;      // original image
    private int mSourceHeight = -1;
    private int mBitmapWidth = -1;
    private int mBitmapHeight = -1;
    private int mBitmapColorDepth = -1;
    private boolean mCorrupt = false;
    private boolean mTokenExpired = false;
    private boolean mDrm = false;
    private boolean mDrmStateSuccess = true;
    private boolean mGifPlayable = false;
    private boolean mAvailable = false;

    /*
     *	The drawable counts how often it is bound and held.
     *	Once it is neither bound nor held nor processing, and neither corrupt nor token-expired,
     *	it is reset and pushed back to the reuse pool of its cache set; if that fails, the bitmap is recycled.
     */

    /**
     * interface definition for callbacks to be invoked.
     *
     */
    public interface IBitmapDrawableManagerListener {
        public boolean pushReusePool(GalleryBitmapDrawable drawable, int poolID);

        public void decreaseMemoryPoolCounter(GalleryBitmapDrawable drawable, int poolID);
    }

    private IBitmapDrawableManagerListener mBitmapDrawableManagerListener = null;
    private int mCacheSetID = -1;
    private int mBoundCount = 0;
    private int mHeldCount = 0;

    /**
     * Only RGB_565 (16) and ARGB_8888 (32) set a colour depth; other configs keep -1, and a null
     * bitmap keeps every size at -1.
     */
    public GalleryBitmapDrawable(Bitmap bitmap) {
        super(null, bitmap);
        if (bitmap != null) {
            mBitmapWidth = bitmap.getWidth();
            mBitmapHeight = bitmap.getHeight();
            Bitmap.Config config = bitmap.getConfig();
            if (Bitmap.Config.RGB_565 == config) {
                mBitmapColorDepth = 16;
            }
            else if (Bitmap.Config.ARGB_8888 == config) {
                mBitmapColorDepth = 32;
            }
            else {
                Log.w("GalleryBitmapDrawable", "Do not support bitmap config=" + config);
            }
        }
        else {
            Log.w("GalleryBitmapDrawable", "bitmap is null");
        }
    }

    /**
     * set BitmapDrawableManagerListener
     *
     * @param listener the callback that will run
     * @param cacheSetID the cache set id
     */
    public void setBitmapDrawableManagerListener(IBitmapDrawableManagerListener listener, int cacheSetID) {
        this.mBitmapDrawableManagerListener = listener;
        this.mCacheSetID = cacheSetID;
    }

    /**
     * get cache set id
     *
     * @return the cache set id
     */
    public int getCacheSetID() {
        return mCacheSetID;
    }

    /**
     * get BitmapDrawableManagerListener
     * 
     * @return the callback
     */
    public IBitmapDrawableManagerListener getBitmapDrawableManagerListener() {
        return mBitmapDrawableManagerListener;
    }

    /**
     * Set quality to the drawable
     *
     * @param quality quality of the image
     */
    void setQuality(int quality) {
        this.mQuality = quality;
    }

    /**
     * Get quality of the drawable
     *
     * @return quality of the image
     */
    public int getQuality() {
        return mQuality;
    }

    /**
     * Set the original image width and height to the bitmap
     *
     * @param width original image's width
     * @param height original image's height
     */
    void setSourceDimention(int width, int height) {
        this.mSourceWidth = width;
        this.mSourceHeight = height;
    }

    /**
     * Get width of the original image.
     *
     * @return the original image's width
     */
    public int getSourceWidth() {
        // A non-positive value falls back to the bitmap width and is stored; e.g. unset (-1) on a
        // 256-wide bitmap returns 256 from then on.
        if (mSourceWidth > 0) {
            return this.mSourceWidth;
        }
        else {
            // there is no source info . just ask bitmap
            mSourceWidth = mBitmapWidth;
            return this.mSourceWidth;

        }
    }

    /**
     * Get height of the original image.
     *
     * @return the original image's height
     */
    public int getSourceHeight() {

        if (mSourceHeight > 0) {
            return this.mSourceHeight;
        }
        else {
            // there is no source info . just ask bitmap
            mSourceHeight = mBitmapHeight;
            return this.mSourceHeight;
        }
    }

    /**
     * Get width of the bitmap
     *
     * @return the bitmap width
     */
    public int getBitmapWidth() {
        return mBitmapWidth;
    }

    /**
     * Get height of the bitmap
     *
     * @return the bitmap height
     */
    public int getBitmapHeight() {
        return mBitmapHeight;
    }

    /**
     * Get bit depth of the source
     *
     * @return the bit depth
     */
    public int getBitmapColorDepth() {
        return mBitmapColorDepth;
    }

    /**
     * Set if the image has drm
     *
     * @param drm is the image has drm
     */
    public void setDrm(boolean drm) {
        mDrm = drm;
    }

    /**
     * Get if the image has drm
     *
     * @return has drm or not
     */
    public boolean isDrm() {
        return mDrm;
    }

    /**
     * Set the image status is 'the image has drm' and has got the drm state
     *
     * @param drmStateSuccess has the drm state of the image or not
     */
    public void setDrmStateSuccess(boolean drmStateSuccess) {
        mDrmStateSuccess = drmStateSuccess;
    }

    /**
     * get drm state of the image has drm or not
     *
     * @return the drm state of the image
     */
    public boolean isDrmStateSuccess() {
        return mDrmStateSuccess;
    }

    /**
     * set the image is gif animation image playable or not
     *
     * @param gifPlayable is gif playable
     */
    public void setGifPlayable(boolean gifPlayable) {
        mGifPlayable = gifPlayable;
    }

    /**
     * Get the image status
     *
     * @return is gif playable
     */
    public boolean isGifPlayable() {
        return mGifPlayable;
    }

    /**
     * get bitmap is recycled or not
     *
     * @return is recycled or not
     */
    public boolean isRecycled() {
        final Bitmap bmp = this.getBitmap();
        // A null bitmap reports not recycled.
        return ((bmp != null) && bmp.isRecycled());
    }

    /**
     * Draw the bitmap to canvas unless it has been recycled.
     * 
     * @param canvas The canvas to draw into
     */
    @Override
    public void draw(Canvas canvas) {

        // The lock is held across the recycled check and the draw so releaseBitmap cannot recycle
        // in between; exceptions are logged rather than thrown.
        readLock.lock();
        try {
            // we'd better hold bitmap lock to keep bitmap alive
            final Bitmap b = this.getBitmap();
            if ((b != null) && b.isRecycled()) return;
            super.draw(canvas);
        }
        catch (Exception ex) {
            Log.w("GalleryBitmapDrawable", "[draw] Ex: ", ex);
        }
        finally {
            readLock.unlock();
        }
    }

    /**
     * Draw the bitmap to the specified rectangle on canvas. Note the
     * bitmap is scaled to fit the rectangle. Paint is null.
     * 
     * @param canvas The canvas to draw into
     * @param dstRect The destination rectangle of bitmap scales to fit it.
     */
    public void draw(Canvas canvas, Rect dstRect) {

        readLock.lock();
        try {
            final Bitmap b = this.getBitmap();
            if ((b != null) && b.isRecycled()) return;
            canvas.drawBitmap(b, null, dstRect, null);
        }
        catch (Exception ex) {
            Log.w("GalleryBitmapDrawable", "[draw] Ex: ", ex);
        }
        finally {
            readLock.unlock();
        }
    }

    /**
     * Set the bitmap has bonding or not
     *
     * @param bounded has bonding or not
     */
    public void setBound(boolean bounded) {
        // Calls are expected in true/false pairs; the count is not clamped, and the reuse check
        // treats any count <= 0 as unbound.
        if (bounded) {
            mBoundCount++;
        }
        else {
            mBoundCount--;
        }
        checkReferenceCountAndReuse();
    }

    /**
     * Set the bitmap has been put in pool or not
     *
     * @param held has been put in pool or not
     */
    public void setHeld(boolean held) {
        if (held) {
            mHeldCount++;
        }
        else {
            mHeldCount--;
        }
        IBitmapDrawableManagerListener listeners = this.mBitmapDrawableManagerListener;
        // The memory pool counter drops only when the last hold goes, and only for a drawable that
        // is neither corrupt nor processing.
        if (!held && mHeldCount == 0) {
            if ((!mCorrupt) && (!mProcessing) && (listeners != null)) {
                listeners.decreaseMemoryPoolCounter(this, mCacheSetID);
            }
        }
        checkReferenceCountAndReuse();
    }

    public void setProcessing(boolean bProcessing) {
        mProcessing = bProcessing;
        checkReferenceCountAndReuse();
    }

    private void checkReferenceCountAndReuse() {
        // Corrupt or token-expired drawables are never reused or recycled through reference
        // counting.
        if (mCorrupt || mTokenExpired) {
            return;
        }
        // Reuse needs all three to be released and a live bitmap; a null or recycled bitmap is
        // only logged.
        if ((mBoundCount <= 0) && (mHeldCount <= 0) && !mProcessing) {
            boolean bCanReuse = false;
            readLock.lock();
            try {
                // bitmap status is normal
                final Bitmap bmp = getBitmap();
                if ((bmp != null) && !bmp.isRecycled()) {
                    bCanReuse = true;
                }
                else {
                    Log.w("GalleryBitmapDrawable", "[checkReferenceCountAndReuse] NG: bitmap is abnormal!");
                }
            }
            finally {
                readLock.unlock();
            }
            // reuse runs after the read lock is released because it may reach releaseBitmap, which
            // takes the write lock; ReentrantReadWriteLock cannot upgrade a held read lock.
            if (bCanReuse) {
                reuse();
            }
        }
    }

    public void reuse() {
        IBitmapDrawableManagerListener listeners = this.mBitmapDrawableManagerListener;
        int poolID = mCacheSetID;

        // With no listener or pool id 0 the drawable keeps its bitmap and state.
        if ((listeners == null) || (poolID == 0)) {
            //leave it to GC
            return;
        }

        // clear drawable status, ready to reuse
        this.reset();

        // reset runs before the push, so a pooled drawable carries no counts, listener or cache
        // set. Because reset also clears the corrupt and expired flags, a failed push always
        // recycles the bitmap.
        boolean bSuccess = listeners.pushReusePool(this, poolID);
        if (!bSuccess) {
            // release bitmap directly if not success
            release();
        }
    }

    void release() {
        releaseBitmap();
    }

    private void releaseBitmap() {
        // Corrupt or token-expired drawables keep their bitmap here.
        if (!mCorrupt && !mTokenExpired) {
            writeLock.lock();
            try {
                final Bitmap bmp = this.getBitmap();
                if ((bmp != null) && !bmp.isRecycled()) {
                    bmp.recycle();
                }
                mAvailable = false;
            }
            finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * Clears the listener and sets the cache set to -1, so the drawable must be registered again
     * before it can return to a pool; the bitmap and its sizes are kept.
     */
    private void reset() {
        this.mProcessing = false;
        this.mQuality = 0;
        this.mCorrupt = false;
        this.mTokenExpired = false;
        this.mDrm = false;
        this.mDrmStateSuccess = true;
        this.mGifPlayable = false;
        this.mBoundCount = 0;
        this.mHeldCount = 0;
        this.mCacheSetID = -1;
        this.mBitmapDrawableManagerListener = null;
        setAvailable(false);
    }    
    
    public boolean isAvailable () {    	    	
    	readLock.lock();
    	try {      	
            return mAvailable ;
        } finally {
        	readLock.unlock();
        }
    }
    
    public void setAvailable (boolean available) {    	 
    	writeLock.lock();    		
    	try {    		
    		this.mAvailable = available;   	
    	} finally {
    		writeLock.unlock();  
    	}
    }
    
    public void setCorrupt(boolean corrupt) {    	    	
    	this.mCorrupt = corrupt;   	
    }    
    
    public boolean isCorrupt() {    	
    	return this.mCorrupt;   	
    }        
    
    public void setTokenExpired(boolean expired) {
    	this.mTokenExpired = expired;
    }
    
    public boolean isTokenExpired() {
    	return this.mTokenExpired;
    }

}
