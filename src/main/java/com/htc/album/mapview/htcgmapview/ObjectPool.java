/*
 * Keeps a stack of unused Poolable objects and makes new ones from a prototype's newInstance when
 * the stack is empty. obtain and recycle work together through reference counts: every obtained
 * object gains a reference, and recycle drops one and pools the object only when the count reaches
 * zero. For example, an object obtained once and given a second reference by another holder stays
 * out of the pool after the first recycle and is reset and pooled after the second. Statistics are
 * counted only when the debug flag is on.
 */
package com.htc.album.mapview.htcgmapview;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.ArrayList;
import java.util.Collection;

public class ObjectPool<T extends Poolable<T>> {
	/**
	 * -1 means unbounded; the class has no setter, so the pool has no size limit.
	 */
	private int m_nMaxPoolSize = -1;
	private ArrayList<T> m_listUnusedPool = null;
	private T m_objFactory;
	
	private long m_lNewInstanceCount = 0;
	private long m_lReuseCount = 0;
	private long m_lActualMaxPoolSize = 0;

	public ObjectPool(T objFactory) {
		m_listUnusedPool = new ArrayList<T>(64);
		m_objFactory = objFactory;
	}

	public int getMaxPoolSize() {
		return m_nMaxPoolSize;
	}

	public synchronized int getPoolSize() {
		return m_listUnusedPool.size();
	}

	public synchronized void releaseAll() {
		m_listUnusedPool.clear();
		m_lNewInstanceCount = 0;
		m_lReuseCount = 0;
		m_lActualMaxPoolSize = 0;
	}
	
	public synchronized T obtain() {
		T obj;
		
		if(m_listUnusedPool.isEmpty()) {
			if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) m_lNewInstanceCount++;
			obj = m_objFactory.newInstance();
			obj.addReference();
		} else {
			if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) m_lReuseCount++;
			// Taking from the end avoids shifting elements and reuses the most recently recycled
			// object first.
			obj = m_listUnusedPool.remove(m_listUnusedPool.size() - 1);
			obj.addReference();
		}
		
		return obj;
	}

	public synchronized void recycle(T obj) {
		obj.removeReference();
		if(!obj.isReferenced()) {
			// When the pool is full, an unreferenced object is dropped without being reset.
			if(m_nMaxPoolSize == -1 || m_listUnusedPool.size() < m_nMaxPoolSize) {
				obj.reset();
				m_listUnusedPool.add(obj);
				if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag && m_lActualMaxPoolSize < m_listUnusedPool.size()) m_lActualMaxPoolSize = m_listUnusedPool.size();
			}
		}
	}

	public synchronized void recycle(Collection<T> objCollection) {
		for(T obj : objCollection) {
			obj.removeReference();
			if(obj.isReferenced()) continue;
			if(m_nMaxPoolSize != -1 && m_listUnusedPool.size() >= m_nMaxPoolSize) continue;
			obj.reset();
			m_listUnusedPool.add(obj);
		}
		if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag && m_lActualMaxPoolSize < m_listUnusedPool.size()) m_lActualMaxPoolSize = m_listUnusedPool.size();
		
		// The caller's collection is emptied after recycling, so its contents cannot be recycled
		// twice through it.
		objCollection.clear();
	}


	
	public long getNewInstanceCount() {
		return m_lNewInstanceCount;
	}

	public long getReuseCount() {
		return m_lReuseCount;
	}

	public long getActualMaxPoolSize() {
		return m_lActualMaxPoolSize;
	}

}
