package com.htc.album.mapview.htcgmapview.v2;

/**
 * Poolable interface,
 * @param <T> Concrete class will be used in ObjectPool
 */
public interface Poolable<T> {
    /**
     * Contract for ObjectPool: reference counting decides when an object may be reused, and
     * newInstance creates fresh objects.
     */
    void reset();
    void addReference();
    boolean isReferenced();
    void removeReference();
    T newInstance();
}
