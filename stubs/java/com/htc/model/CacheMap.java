// Stand-in for the HTC data model library (com.htc.model): a map that keeps at most its capacity of entries, dropping the least recently used.
package com.htc.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class CacheMap<K, V> extends LinkedHashMap<K, V> {
    private final int mCapacity;

    public CacheMap(int capacity) {
        super(16, 0.75f, true);
        mCapacity = capacity;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > mCapacity;
    }
}
