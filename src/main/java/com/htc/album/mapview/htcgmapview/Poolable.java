/*
 * Contract ObjectPool relies on: prototype factory, reset before reuse, and reference counting.
 */
package com.htc.album.mapview.htcgmapview;

public interface Poolable<T> {
	public T newInstance();
	public void reset();
	public void addReference();
	public void removeReference();
	public boolean isReferenced();
}
