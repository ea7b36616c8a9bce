/*
 * Geo point that can be pooled through one static ObjectPool shared by every caller.
 * initializePool must run before obtain, recycle, releasePool or dumpStatic, since those use the
 * pool field directly. Its reference methods do nothing and isReferenced returns false, so each
 * recycle hands the point straight back to the pool. reset also does nothing, so the pool leaves a
 * reused point's previous coordinates in place.
 */
package com.htc.album.mapview.htcgmapview.v2;

import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

public class PoolableGeoPoint extends HtcGMapGeoPoint
        implements Poolable<PoolableGeoPoint> {

    private final static String TAG = PoolableGeoPoint.class.getSimpleName();
    private static ObjectPool<PoolableGeoPoint> ms_pool = null;

    PoolableGeoPoint() {
        super(0.0, 0.0);
    }

    // Poolable
    @Override
    public PoolableGeoPoint newInstance() {
        return new PoolableGeoPoint();
    }

    @Override
    public void reset() {
        // do nothing.
    }

    @Override
    public void addReference() {
        // do nothing.
    }

    @Override
    public void removeReference() {
        // do nothing.
    }

    @Override
    public boolean isReferenced() {
        return false;
    }

    public static void initializePool() {
        if (ms_pool == null) {
            // The instance passed in serves only as the factory for newInstance.
            ms_pool = new ObjectPool<PoolableGeoPoint>(new PoolableGeoPoint());
        }
    }

    public static PoolableGeoPoint obtain() {
        return ms_pool.obtain();
    }


    public void recycle() {
        ms_pool.recycle(this);
    }

    public static void releasePool() {
        ms_pool.releaseAll();
    }

    public static void dumpStatic() {
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            Log.i(TAG, String.format("HtcGMapGeoPoint Pool: %d / %d / %d, summary = %d, %d",
                    ms_pool.getPoolSize(), ms_pool.getActualMaxPoolSize(), ms_pool.getMaxPoolSize(),
                    ms_pool.getNewInstanceCount(), ms_pool.getReuseCount()));
        }
    }
}
