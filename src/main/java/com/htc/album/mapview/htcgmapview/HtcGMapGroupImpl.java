/*
 * Makes map groups poolable and reference-counted. All instances share one static ObjectPool that
 * initializePool must create before obtain, recycle or releasePool run. Objects come out of the
 * pool already holding one reference. Recycling drops a reference, and the pool resets and keeps
 * the object only once its count reaches zero.
 */
package com.htc.album.mapview.htcgmapview;

import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.Collection;
import java.util.LinkedList;

class HtcGMapGroupImpl extends HtcGMapGroup implements Poolable<HtcGMapGroupImpl>, Cloneable {
	private static final String TAG = HtcGMapGroupImpl.class.getSimpleName();
	/**
	 * Stays null until initializePool runs.
	 */
	private static ObjectPool<HtcGMapGroupImpl> ms_pool = null;

	private int m_nRefCount = 0;

	
	HtcGMapGroupImpl() {
		super();
	}
	
	@Override
	public HtcGMapGroupImpl newInstance() {
		return new HtcGMapGroupImpl();
	}


	@Override
	public void reset() {
		// Clears the group for reuse. setPressed(false) runs while the drawable is still set, so
		// the original drawable is restored before both references are nulled. Region bounds and
		// m_bSaveDetails are left as they were, and the member list is emptied but kept.
		m_gptFirst = null;
		m_gptHead = null;
		m_nSize = 0;
		m_nRefCount = 0;
		m_nLastFrame = -1;
		m_nLastTime = 0;
		setPressed(false);
		m_drawable = null;
		m_tmp_drawable = null;
		m_nGroupType = 0;
		if(m_groupedPoints != null) m_groupedPoints.clear();
	}

	
	@Override
    protected Object clone() {
		// The copy is made directly rather than from the pool, so it starts with a reference count
		// of 0 and no drawable. The member list is a shallow LinkedList copy that shares the point
		// objects.
		HtcGMapGroupImpl tmpGroup = new HtcGMapGroupImpl();
		
		tmpGroup.m_gptHead = m_gptHead;
		tmpGroup.m_gptFirst = m_gptFirst;
		tmpGroup.m_fRegionTop = m_fRegionTop;
		tmpGroup.m_fRegionBottom = m_fRegionBottom;
		tmpGroup.m_fRegionLeft = m_fRegionLeft;
		tmpGroup.m_fRegionRight = m_fRegionRight;
		tmpGroup.m_nSize = m_nSize;
		tmpGroup.m_bSaveDetails = m_bSaveDetails;
		tmpGroup.m_nGroupType = m_nGroupType;
		if(m_groupedPoints != null) {
			@SuppressWarnings("unchecked")
			LinkedList<HtcGMapGeoPoint> tmpPoints = (LinkedList<HtcGMapGeoPoint>)m_groupedPoints.clone();
			tmpGroup.m_groupedPoints = tmpPoints;
		}
		
		return tmpGroup;
	}
	
	
	@Override
	public void addReference() {
		m_nRefCount++;
	}


	@Override
	public void removeReference() {
		m_nRefCount--;
		// Only logs when the count goes negative; the count is not corrected.
		if(m_nRefCount < 0) Log.e(TAG, "Reference count < 0!!!!");
	}


	@Override
	public boolean isReferenced() {
		return m_nRefCount > 0;
	}


	static void initializePool() {
		if(ms_pool == null) {
			// Creates the pool only once, so repeated calls keep the existing pool and its idle
			// objects.
			ms_pool = new ObjectPool<HtcGMapGroupImpl>(new HtcGMapGroupImpl());
		}
	}

	
	static HtcGMapGroup obtain() {
		return ms_pool.obtain();
	}

	
	/**
	 * Drops one reference; the group returns to the pool only when no references remain.
	 */
	public void recycle() {
		ms_pool.recycle(this);
	}


	static void recycle(Collection<HtcGMapGroupImpl> objCollection) {
		ms_pool.recycle(objCollection);
	}

	
	static void releasePool() {
		ms_pool.releaseAll();
	}
	
	
	static void dumpStatic() {
		if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			Log.i(TAG, String.format("HtcGMapGroupImpl Pool: %d / %d / %d, summary = %d, %d"
					, ms_pool.getPoolSize()
					, ms_pool.getActualMaxPoolSize()
					, ms_pool.getMaxPoolSize()
					, ms_pool.getNewInstanceCount()
					, ms_pool.getReuseCount()
					));
		}
	}

	
	int getRefCount() {
		return m_nRefCount;
	}

}
