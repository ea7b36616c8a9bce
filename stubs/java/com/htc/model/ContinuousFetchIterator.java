// Stand-in for the HTC data model library (com.htc.model): a movable position over a data set whose items are fetched through a DataMapper, with a cache of fetched items by key.
package com.htc.model;

public abstract class ContinuousFetchIterator<F, T> {
    protected CacheMap<String, T> cacheMap;

    public ContinuousFetchIterator(int cacheCapacity) {
        cacheMap = new CacheMap<String, T>(cacheCapacity);
    }

    protected abstract T retrieve(int pos);

    public abstract DataMapper<F, T> getMapper();

    public abstract void setMapper(DataMapper<F, T> mapper);

    public abstract int count();

    public abstract int currentPosition();

    public abstract boolean hasNext();

    public abstract boolean hasPrevious();

    public abstract boolean move(int k);

    public abstract boolean moveTo(int newPos);
}
