/*
 * Keeps reuse pools of GalleryBitmapDrawable objects keyed by pool ID, each built with a fixed
 * width, height, color depth and capacity, and forwards drawables to a memory cache. Drawables
 * come back through pushReusePool and are handed out again by getReuseBitmap. When bitmap counting
 * is on, each pool also gets a counter that tracks how many of its drawables sit in the reuse pool
 * and how many went to the memory cache; the counts are only logged. The pool map and the counter
 * map each have their own read-write lock: structural changes take the write lock, lookups take
 * the read lock, and no method holds both at once. After release both maps are null, and every
 * method then returns early.
 */
package com.htc.album.modules.util;

import android.util.SparseArray;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** 
* a class for reuse bitmap 
*/
public class GalleryBitmapDrawableManager {
	
	/**
	 * SparseArray is not thread-safe, so every access goes through rwlReusePool; it is null after
	 * release.
	 */
	protected SparseArray<GalleryBitmapDrawablePool> mReusePools = null;
	private final ReentrantReadWriteLock rwlReusePool = new ReentrantReadWriteLock();
	private final Lock rlReusePool = rwlReusePool.readLock();
	private final Lock wlReusePool = rwlReusePool.writeLock();
	private MemoryCacheManager mMemoryCache = null;
	
	/**
	 * Created only when counting is enabled, so every counter path checks for null.
	 */
	protected SparseArray<GalleryBitmapDrawableCounter> mCounters = null;	 	
	private final ReentrantReadWriteLock rwlCounters = new ReentrantReadWriteLock();
	private final Lock rlCounters = rwlCounters.readLock();
	private final Lock wlCounters = rwlCounters.writeLock();
	
	
	/**
	 * Decides whether the counter map is created and whether any counter is updated.
	 */
	private static boolean mUseBitmapCounting = false;
	
	public GalleryBitmapDrawableManager(MemoryCacheManager memoryCache, boolean useBitmapCounting) {		
		mMemoryCache = memoryCache;
		mUseBitmapCounting = useBitmapCounting;
		mReusePools = new SparseArray<GalleryBitmapDrawablePool>();
		if (mUseBitmapCounting) {  			
			mCounters = new SparseArray<GalleryBitmapDrawableCounter>();  		
    	}
	}
	   
	/**
	 * Add a specific color depth ReusePool by DefaultCaheCount Number
	 * @param poolID pool id
	 * @param width bitmap width, height bitmap heigth
	 * @param colorDepth bitmap color depth, capacity bitmap count
	 */
	public void addReusePool(int poolID, int width, int height, int colorDepth, int capacity) {
		
		// The write lock is needed because a pool may be inserted.
		wlReusePool.lock();
		try {     		
    		if (null == mReusePools) {
    			return;
    		}		
    		GalleryBitmapDrawablePool pool = mReusePools.get(poolID);
    		// An existing pool ID is left as it is, and returning here also skips the counter put
    		// below, so a duplicate add does not reset that pool's counts.
    		if (pool != null) {
    			return;
    		}    		
    		if (Constants.DEBUG) {
    			Log.d2("GalleryBitmapDrawableManager", "[addReusePool] PoolID:", poolID , " width:", width, " height:", height, " capacity:", capacity);
    		}    		
    		pool = new GalleryBitmapDrawablePool(width, height, colorDepth, capacity);
    		mReusePools.put(poolID, pool);  
		}
		finally {
			wlReusePool.unlock();
		}	    
		
	    // The counter is created only after the pool lock is released, so the two locks are never
	    // nested.
	    if (mUseBitmapCounting) {  	  	    	
	    	wlCounters.lock();
	    	try {	    		
	    		if (null == mCounters) {
	    			return;
	    		}	    			    		
	    		mCounters.put(poolID, new GalleryBitmapDrawableCounter(poolID));  	    		
	    	}
	    	finally {
	    		wlCounters.unlock();
	    	}			
	    }	    	
	}
	
    /**
     * Get a reusebale mBitmap from mReusePools if exist, else null.
     * @param poolID pool id
     * @return obtain a count-- GalleryBitmapDrawable if there exists, else null.
     */
    public GalleryBitmapDrawable getReuseBitmap(int poolID) {
    	    	
    	GalleryBitmapDrawable reuseBitmap = null;
    	
    	// A read lock is enough here because the map itself is not modified.
    	rlReusePool.lock();
    	try {    		
    		if (null == mReusePools) {
    			return null;  // if null = mReusePools, counter will be null, too.			
    		}
    		
    		GalleryBitmapDrawablePool pool = mReusePools.get(poolID);
    		if (pool == null) {
    			return null;
    		}
    		
    		reuseBitmap = pool.getBitmap();
    		
    	}
    	finally {
    		rlReusePool.unlock();
    	}
    	
    	// The counter is decremented only when a drawable was actually handed out.
    	if (mUseBitmapCounting && (null != reuseBitmap)) {    		
    		rlCounters.lock();    		
    		try {        		
        		if (null == mCounters) {
        			return reuseBitmap;
        		}        		
        		GalleryBitmapDrawableCounter counter = mCounters.get(poolID);
        		if (null != counter) {
        			// The map's read lock only keeps the map from changing; the counter serializes
        			// the update with its own write lock.
        			counter.dereaseRuesePoolCount();
        		}       		        		
        	}
        	finally {
        		rlCounters.unlock();
        	}    		       		
    	} 
    	
    	return reuseBitmap;		
    }
    
	/**
	 * Push this GalleryBitmapDrawable into mReusePools if available.
	 * @param poolID pool to push into
	 * @return push a count++ into pool or not
	 */
	
    public boolean pushReusePool(GalleryBitmapDrawable reuseBitmap, int poolID) {
    	    	    	    
    	// A released manager, a null drawable or an unknown pool ID returns false, and
    	// GalleryBitmapDrawable.reuse then recycles the bitmap.
    	boolean isSuccess = false;  	
    	rlReusePool.lock();
    	try {
    		if (null == mReusePools) {
    			return false;
    		}    		
    		if (null == reuseBitmap) {
    			return false;
    		}    	
    		GalleryBitmapDrawablePool pool = mReusePools.get(poolID);
    		if (pool == null) {
    			return false;
    		}   		
    		
    		isSuccess = pool.pushBitmap(reuseBitmap);		
    	}
    	finally {
    		rlReusePool.unlock();
    		
    	}
    	
    	// Only drawables that the pool accepted are counted.
    	if (mUseBitmapCounting && isSuccess) {
	    	rlCounters.lock();
	    	try {	
	    		if (null == mCounters) {
	    			return isSuccess;  
	    		}
	    		
	    		GalleryBitmapDrawableCounter drawableCounter = mCounters.get(poolID);   
	    		if (null != drawableCounter) {
	    			drawableCounter.increaseRuesePoolCount();   	
	    		}	    		    	
	    	}
	    	finally {
	    		rlCounters.unlock();
	    	}
    	}    	    	
    	
    	return isSuccess;
    	
     }
    
    /**
	 * Push this GalleryBitmapDrawable into mMemoryCache
	 */ 
    public boolean pushMemoryPool(GalleryBitmapDrawable bitmapDrawable, int quality, String key, boolean useBottomCache) {    

    	// The field is read once, so the null check and the put use the same reference even if
    	// release clears the field meanwhile.
    	MemoryCacheManager memoryCache = mMemoryCache;
    	if (memoryCache == null) {
    		return false;
    	}
    	boolean isSuccess = memoryCache.put(quality, key, bitmapDrawable);
    
    	// Only puts with useBottomCache are counted. The counter is found by the drawable's own
    	// cache-set ID, so a drawable still at the default -1 matches no counter.
    	if(mUseBitmapCounting && isSuccess && useBottomCache) {
    		rlCounters.lock();
	    	
    		try {	    		
    			if (null == mCounters || null == bitmapDrawable) {
    				return isSuccess;  
	    		}	    		
    			GalleryBitmapDrawableCounter drawableCounter = mCounters.get(bitmapDrawable.getCacheSetID());  	    		
	    		if (null != drawableCounter) {	    			
	    			drawableCounter.increaseMemoryPoolCount();	    
	    			drawableCounter.printCount(quality);
	    		} 	    		
	    	}
	    	finally {
	    		rlCounters.unlock();
	    	}
    	}
    	
    	return isSuccess;    	
    }   

    /**
     * clear all resuse bitmaps
     */
    public void clearReuseBitmaps() {
    	
    	// The pools stay registered and only their contents are cleared, unlike release, which
    	// removes the pools entirely.
    	wlReusePool.lock();
    	try {
    		if (mReusePools != null) {    			
        		int poolSize = mReusePools.size();
        		for (int i = 0; i < poolSize; i++) {      			
        			GalleryBitmapDrawablePool pool = mReusePools.valueAt(i);
        			if (pool != null) {
        				pool.clearBitmaps();
        			}                   
        		}     		
        	}
    	} finally {
    		wlReusePool.unlock();
    	}
        
    	// Reuse counts drop to zero to match the emptied pools; memory counts are left unchanged.
    	if (mUseBitmapCounting) {	  	  	    	
	    	wlCounters.lock();
	    	try {	    		
	    		if (null == mCounters) {
	    			return;
	    		}	    			    		
	    		int counterSize = mCounters.size();	    			       		
	    		for (int i = 0; i < counterSize; i++) {	    			
	    			GalleryBitmapDrawableCounter counter = mCounters.valueAt(i);
	    			if (null != counter) {
	    				counter.clearReusePoolCount();
	    				counter.printCount(i);
	    			}	    			
	    		}
	    	}
	    	finally {
	    		wlCounters.unlock();
	    	}			
	    }
    }
 
    public void release() {      
        
    	// The field is nulled before the pools are released, so callers waiting on the lock then
    	// find no pools and return early.
    	wlReusePool.lock();
    	try {    		
    		SparseArray<GalleryBitmapDrawablePool> pools = mReusePools;
    		mReusePools = null; 
    		if(pools != null) {    			
    			int poolSize = pools.size();
    			for (int i = 0; i < poolSize; i++) {          			
    				GalleryBitmapDrawablePool pool = pools.valueAt(i); 
    				if (null != pool){
    					pool.release();
    				}    		
    			}    			
    			pools.clear();
    		}    		
    	}
    	finally {
    		wlReusePool.unlock();
    	}
    	
    	// This runs even when counting is disabled; the null check covers the map that was never
    	// created.
    	wlCounters.lock();
    	try {
    		if (null != mCounters) {    			
    			mCounters.clear();
    			mCounters = null;    			
    		}
    	}
    	finally {
    		wlCounters.unlock();
    	}
    	
    	// Set without a lock; pushMemoryPool copies the field into a local first.
    	mMemoryCache = null;
    }
    
    
    
    
    /*package*/class GalleryBitmapDrawableCounter {
    	
    	private int mPoolID = -1;     
        private int mInRuesePoolCount = 0;
        private int mInMemoryPoolCount = 0;  
    	
        /**
         * Each count has its own lock, so reuse and memory updates do not block each other.
         */
        private final ReentrantReadWriteLock rwlReuse = new ReentrantReadWriteLock();
        private final ReentrantReadWriteLock rwlMemory = new ReentrantReadWriteLock();
        
    	private final Lock rlReuse = rwlReuse.readLock();
    	private final Lock wlReuse = rwlReuse.writeLock();
    	
    	private final Lock rlMemory = rwlMemory.readLock();
    	private final Lock wlMemory = rwlMemory.writeLock();  	
    	
    	GalleryBitmapDrawableCounter(int poolID) {
    		mPoolID = poolID;
    	}
    	
        public void increaseRuesePoolCount() {
        	
        	wlReuse.lock();
        	try {
        	   mInRuesePoolCount++;
            			
               if (Constants.DEBUG) { 
       		    Log.d2("GalleryBitmapDrawableCounter", "[increaseRuesePoolCount] PoolID:", mPoolID, " mInRuesePoolCount:", mInRuesePoolCount);        			      		    				    		    
               }
        	}
        	finally {
        		wlReuse.unlock();
        	}           
        }
         
        /**
         * The decrement is unconditional, so the count is not held at zero.
         */
        public void dereaseRuesePoolCount() {
        	
        	wlReuse.lock();
        	try {
        		mInRuesePoolCount--;
            			
               if (Constants.DEBUG) { 
               	Log.d2("GalleryBitmapDrawableCounter", "[dereaseRuesePoolCount] PoolID:", mPoolID, " dereaseRuesePoolCount:", mInRuesePoolCount);        			      		    				    		    
               }
        	}
        	finally {
        		wlReuse.unlock();
        	}                
        }
        
        /**
         * Called from clearReuseBitmaps so that the count matches the emptied pool.
         */
        public void clearReusePoolCount() {
        	
        	wlReuse.lock();
        	try {
        		mInRuesePoolCount = 0;
            			
               if (Constants.DEBUG) { 
               	Log.d2("GalleryBitmapDrawableCounter", "[clearReusePoolCount] PoolID:", mPoolID, " mInRuesePoolCount:", mInRuesePoolCount);        			      		    				    		    
               }
        	}
        	finally {
        		wlReuse.unlock();
        	}                
        }
        
        public void increaseMemoryPoolCount() {
        	
        	wlMemory.lock();
        	try {
        		mInMemoryPoolCount++;
            					
              if (Constants.DEBUG) { 
               	Log.d2("GalleryBitmapDrawableCounter", "[increaseMemoryPoolCount] PoolID:", mPoolID, " mInMemoryPoolCount:", mInMemoryPoolCount);        			      		    				    		    
              }  
        	}
        	finally {
        		wlMemory.unlock();
        	}        		                    
        }
        
        /**
         * Both read locks are taken so the total comes from one consistent snapshot; for example 3
         * in memory and 2 in reuse logs Total 5. It logs even when DEBUG is off.
         */
        public void printCount(int quality) {
        	
        	rlReuse.lock();
        	rlMemory.lock();
        	try {        		
        		Log.d2("GalleryBitmapDrawableCounter", "[printCount] PoolID:", mPoolID, " quality:", quality, " Total:", mInMemoryPoolCount + mInRuesePoolCount, " memory:", mInMemoryPoolCount, " reuse:", mInRuesePoolCount);        			      		    				    		    
             
        	}
        	finally {
        		rlReuse.unlock();
        		rlMemory.unlock();
        	}        		                
        }
    }    
}
