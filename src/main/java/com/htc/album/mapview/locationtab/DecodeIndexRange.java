package com.htc.album.mapview.locationtab;

/**
 * Range of visible item indexes (first, last), checked by isInRange().
 */
public class DecodeIndexRange {
	/**
	 * volatile so a range set on one thread is seen by others. The defaults admit every
	 * non-negative index until updateRange is called.
	 */
	private volatile int mFirstVisibleIndex = 0;
	private volatile int mLastVisibleIndex = Integer.MAX_VALUE;
	/**
	 * Assign The first and last visible item to mFirstVisibleIndex
	 * and mLastVisibleIndex.
	 * @param first The first visible item
	 * @param visibleCount visible item count
	 */
	public void updateRange(int first, int visibleCount) {
		mFirstVisibleIndex = first + 0;
		// isInRange treats the last index as inclusive, so first 10 with count 5 admits 10 to 14.
		mLastVisibleIndex = first + visibleCount - 1;
	}
	
	/**
	 * Reset range to 0 and Integer.MAX_VALUE.
	 */
	public void resetRange() {
		mFirstVisibleIndex = 0;
		mLastVisibleIndex = Integer.MAX_VALUE;
	}
	
	/**
	 * To check whether the input index is between mFirstVisibleIndex 
	 * and mLastVisibleIndex 
	 * @param index The index to be checked
	 * @return True, if it is between the first/last item of index
	 */
	public boolean isInRange(int index) {
		return (index >= mFirstVisibleIndex && index <= mLastVisibleIndex);
	}

	@Override
	public boolean equals(Object o) {
		boolean result =false;
		
		if (o instanceof DecodeIndexRange) {
			DecodeIndexRange another = (DecodeIndexRange)o;
			if (this.mFirstVisibleIndex == another.mFirstVisibleIndex &&
				this.mLastVisibleIndex == another.mLastVisibleIndex) {
				result = true;
			}
		}
		
		return result;
	}	
}
