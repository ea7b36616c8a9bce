/*
 * Drives a cache encode job in time slices through an IteratorCacheManager. onSetup pushes the
 * item with its source type, and each onIterate runs the manager again with a deadline 200 ms
 * ahead. Result codes 1 and 2 keep iteration going and 3 marks failure. release restores the
 * defaults so the task can be reused.
 */
package com.htc.sunny2.common;

import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.sunny2.frameworks.cache.IteratorCacheManager;

public class ItrCacheEncodeTask extends IterationTaskGallery {

	private IteratorCacheManager mIteratorCacheManager = null;
	private int mResultCode = 3;
	private int mSourceType = 17;
	private long mStartTime = 0;
	private boolean mIsSetup = false;
	public ItrCacheEncodeTask() {
		mID = 2;
	}

	@Override
	public boolean onIterate() {
		boolean bIsCompleted = false;
		if( shouldContinue() ) {
			if(mIteratorCacheManager != null) {
				mResultCode = mIteratorCacheManager.executeCacheTask(getTimeLimit());
			}
			bIsCompleted = shouldContinue();
		}
		return bIsCompleted;
	}
	
	@Override
	public void onSetup() {
		if(mIteratorCacheManager != null) {
			
			mIsSetup = true;
			mStartTime = SystemClock.elapsedRealtime();
			mResultCode = mIteratorCacheManager.push(mCacheItem, mSourceType, getTimeLimit());
		}
	}
	
	@Override
	public void onCancel() {
		if( mIteratorCacheManager != null ) {
			
			if(mIsSetup) {
				// Only an item that was pushed in onSetup gets this last run. Its deadline of -1
				// lies before any elapsedRealtime value.
				mIteratorCacheManager.executeCacheTask(-1L);
			}
		}
	}
	
	@Override
	public void onEnd() {
		if (DEBUG) Log.d("ItrCacheEncodeTask", "[ItrCacheEncodeTask][onEnd] Total spent " + 
				(SystemClock.elapsedRealtime() - mStartTime));
	}
	
	private long getTimeLimit() {
		return SystemClock.elapsedRealtime() + 200;
	}
	
	
	private boolean shouldContinue() {
		return (mResultCode == 1 || mResultCode == 2);
	}
	
	public boolean isFailed() {
		return mResultCode == 3;
	}
	
	@Override
	public void release() {
		if(mIteratorCacheManager != null) {
			mResultCode = 3;
		}
		
		mIsSetup = false;
		mSourceType = 17;
		mIteratorCacheManager = null;
		super.release();		
	}
	

	public void setCacheSourceType(int iSourceType) {
		mSourceType = iSourceType;
	}
	
	public void setIteratorCacheManager(IteratorCacheManager iteratorCacheManager) {
		mIteratorCacheManager = iteratorCacheManager;
	}

}
