/*
 * Fixed-size ring buffer of longs: add overwrites the oldest slot once size values are stored,
 * getCurrent returns the latest value (0 before any add), and getPrevious reads offset slots back,
 * wrapping around.
 */
package com.htc.zeroediting.detector;

public class PresnetationTimeUsWindow {
	private long[] longs;
	int index = -1;
	int size = 0;
	int count = 0;
	
	public PresnetationTimeUsWindow(int size) {
		this.size = size;
		longs = new long[size];
	}
	
	public void add(long symbol) {
		index++;
		if (index >= size) {
			index = 0;
		}
		longs[index] = symbol;
		count++;
	}
	
	public long getPrevious(int offset) {
	    if (offset > size) {
	        throw new IllegalArgumentException("offset must be <= size");
	    }
	    int longIndex = index - offset;
	    if (longIndex < 0) {
	        longIndex += size;
	    }
		return longs[longIndex];
	}
	
	public void clear() {
		for (int i = 0; i < size; i ++) {
			longs[i] = 0;
		}
	}
	
	public long getCurrent() {
	    return ((index >= 0) && (index < size)) ? longs[index] : 0;
	}
}
