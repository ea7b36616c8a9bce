/*
 * Keeps a list of spare objects so callers can reuse them instead of allocating new ones. When the
 * list is empty, the factory object's newInstance supplies a fresh object. obtain adds a reference
 * to each object it hands out; recycle removes one and pools the object only once nothing
 * references it. All list access is synchronized, and the usage counters change only while the
 * debug flag is set.
 */
package com.htc.album.mapview.htcgmapview.v2;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.ArrayList;

/**
 * an object pool to re-use objects, you can reduce the times to create new objects
 *
 * usage:
 * 1. create this object.
 * 2. call obtain() to obtain objects from pool
 * 3. call recycle(object) to put objects to pool
 *
 * @param <T> type of the pooled objects
 */
public class ObjectPool<T extends Poolable<T>> {
    /**
     * -1 means the spare list has no cap; otherwise recycle drops an object once the list has
     * reached this size.
     */
    private int s_nMaxPoolSize=-1;
    private T m_objFactory;
    private ArrayList<T> m_listUnusedPool=null;

    private long m_lNewInstanceCount=0;
    private long m_lReuseCount=0;
    private long m_lActualMaxPoolSize=0;

    public ObjectPool(T objFactory) {
        m_listUnusedPool=new ArrayList<T>(64);
        m_objFactory=objFactory;
    }

    public int getMaxPoolSize(){
        return s_nMaxPoolSize;
    }

    public synchronized int getPoolSize() {
        return m_listUnusedPool.size();
    }

    public synchronized void releaseAll(){
        m_listUnusedPool.clear();

        m_lNewInstanceCount=0;
        m_lReuseCount=0;
        m_lActualMaxPoolSize=0;
    }

    public synchronized T obtain(){
        T objReuse;
        if(m_listUnusedPool.isEmpty()) {
            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) ++m_lNewInstanceCount;
            objReuse = m_objFactory.newInstance();

            objReuse.addReference();
            return objReuse;
        }else{
            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) ++m_lReuseCount;
            // Takes from the end, so the most recently recycled object is reused first and the
            // ArrayList needs no shifting.
            int nIndex = m_listUnusedPool.size() - 1;
            objReuse = m_listUnusedPool.remove(nIndex);

            objReuse.addReference();
            return objReuse;
        }
    }

    public synchronized void recycle(T obj){

        obj.removeReference();
        if (obj.isReferenced()) return;
        if (s_nMaxPoolSize == -1 || m_listUnusedPool.size() < s_nMaxPoolSize) {
            obj.reset();
            m_listUnusedPool.add(obj);

            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                if (m_lActualMaxPoolSize < m_listUnusedPool.size())
                    m_lActualMaxPoolSize = m_listUnusedPool.size();
            }
        }
    }

    public long getNewInstanceCount(){
        return m_lNewInstanceCount;
    }

    public long getReuseCount(){
        return m_lReuseCount;
    }

    public long getActualMaxPoolSize(){
        return m_lActualMaxPoolSize;
    }
}
