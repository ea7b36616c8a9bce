/*
 * Walks a fixed array by index, turning an element into the target type through the DataMapper
 * only when retrieve is asked for its position. Valid positions run from 0 to length-1. With a
 * null or empty array, count is 0 and position stays -1, so hasNext and hasPrevious are false and
 * every move is rejected. Cache lookups use the inherited cacheMap.
 */
package com.htc.album.util;

import com.htc.model.ContinuousFetchIterator;
import com.htc.model.DataMapper;

/**
 * An array-based ContinuousFetchIterator.
 */
public class ArrayContinuousIterator<F, T> extends ContinuousFetchIterator<F, T> {

    private int position = -1;
    private F[] array = null;
    private DataMapper<F, T> mapper = null;

    public ArrayContinuousIterator(int cacheCapacity, F[] elementArray, DataMapper<F, T> mapper) {
        super(cacheCapacity);
        this.array = elementArray;
        this.mapper = mapper;
        if (this.array != null && this.array.length > 0)
            this.position = 0;
    }
    
    protected boolean isPositionInRange(int pos) {
        return (array != null && pos >= 0 && pos < array.length);
    }
    
    protected int getLastPosition() {
        return array == null ? -1 : (array.length - 1);
    }
    
    protected int getStartPosition() {
        return array == null ? -1 : 0;
    }
    
    public String getKey(int pos)
    {
        if(!isPositionInRange(pos))
            return null;
        // Position 7 gives the key "7"; out-of-range positions give null.
        return pos+"";
    }
    
    public boolean isInCache(int pos)
    {
        return (cacheMap.get(getKey(pos)) != null);
    }

    @Override
    protected T retrieve(int pos) {
        if(!isPositionInRange(pos))
            return null;
        return mapper.transform(array[pos]);
    }

    @Override
    public DataMapper<F, T> getMapper() {
        return mapper;
    }

    @Override
    public void setMapper(DataMapper<F, T> mapper) {
        this.mapper = mapper;
    }

    @Override
    public int count() {
        return (array == null ? 0 : array.length);
    }

    @Override
    public int currentPosition() {
        return this.position;
    }

    @Override
    public boolean hasNext() {
        // False on the last index, so with five elements hasNext is true only at positions 0 to 3.
        return isPositionInRange(this.position) && this.position < getLastPosition();
    }

    @Override
    public boolean hasPrevious() {
        return isPositionInRange(this.position) && this.position > getStartPosition();
    }

    @Override
    public boolean move(int k) {
        // The move is relative and all-or-nothing: in a five-element array, move(2) from 2 lands
        // on 4, while move(2) from 4 would reach 6, so it returns false and leaves position at 4.
        if(!isPositionInRange(this.position+k))
            return false;
        this.position += k;
        return true;
    }

    @Override
    public boolean moveTo(int newPos) {
        if(!isPositionInRange(newPos))
            return false;
        this.position = newPos;
        return true;
    }

}
