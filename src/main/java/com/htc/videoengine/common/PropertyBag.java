/*
 * Stores objects under int keys in a SparseArray and keeps the most recently set or found key and
 * value in a one-entry cache, which is checked before each lookup. A private sentinel, NOT_FOUND,
 * marks both a miss and an empty cache. Each method that changes the map also updates or
 * invalidates the cache, and every typed getter goes through getProperty.
 */
package com.htc.videoengine.common;

import android.util.SparseArray;

import com.htc.videoengine.interfaces.IPropertyBag;

public class PropertyBag implements IPropertyBag {

	private final SparseArray<Object> mHash;

	public PropertyBag() {
		mHash = new SparseArray<Object>(0);
	}

	public PropertyBag(int initialCapacity) {
		mHash = new SparseArray<Object>(initialCapacity);
	}

	public PropertyBag(PropertyBag contentValues) {
		mHash = contentValues.mHash.clone();
		mCacheKey = contentValues.mCacheKey;
		mCache = contentValues.mCache;
	}

	public synchronized Object getProperty(int key) throws NotFoundException {
		Object obj;
		// Checking mCache against NOT_FOUND stops the initial key 0 from matching before anything
		// has been cached.
		if (mCacheKey == key && mCache != NOT_FOUND) {
			obj = mCache;
		} else {
			obj = mHash.get(key, NOT_FOUND);
		}

		if (obj == NOT_FOUND) {
			throw new NotFoundException();
		}

		mCacheKey = key;
		mCache = obj;

		return obj;
	}

	public synchronized Object getProperty(int key, Object def) {
		Object obj;
		if (mCacheKey == key && mCache != NOT_FOUND) {
			obj = mCache;
		} else {
			obj = mHash.get(key, NOT_FOUND);
		}

		if (obj != NOT_FOUND) {
			mCacheKey = key;
			mCache = obj;
			return obj;
		}

		return def;
	}

	public synchronized void setProperty(int key, Object value) {
		// SparseArray.append replaces the value of an existing key, so setting a key twice keeps
		// only the newer value.
		mHash.append(key, value);
		mCacheKey = key;
		mCache = value;
	}

	public synchronized void removeProperty(int key) {
		mHash.remove(key);
		if (mCacheKey == key)
			mCache = NOT_FOUND;
	}

	public synchronized void clearProperty() {
		mHash.clear();
		mCacheKey = 0;
		mCache = NOT_FOUND;
	}

	/**
	 * Throws ClassCastException when the stored value has another type, for example an Integer
	 * read through getLong.
	 */
	public synchronized int getInt(int key) throws NotFoundException {
		Object value = getProperty(key);
		return (Integer) value;
	}

	public synchronized long getLong(int key) throws NotFoundException {
		Object value = getProperty(key);
		return (Long) value;
	}

	public synchronized boolean getBoolean(int key) throws NotFoundException {
		Object value = getProperty(key);
		return (Boolean) value;
	}

	public synchronized String getString(int key) throws NotFoundException {
		Object value = getProperty(key);
		return (String) value;
	}

	public Object getObject(int key) throws NotFoundException {
		Object value = getProperty(key);
		return value;
	}

	/**
	 * The default is boxed to match the typed cast, so a missing key returns def, while a present
	 * value of another type still throws ClassCastException.
	 */
	public synchronized int getInt(int key, int def) {
		Object value = getProperty(key, def);
		return (Integer) value;
	}

	public synchronized long getLong(int key, long def) {
		Object value = getProperty(key, def);
		return (Long) value;
	}

	public synchronized boolean getBoolean(int key, boolean def) {
		Object value = getProperty(key, def);
		return (Boolean) value;
	}

	public synchronized String getString(int key, String def) {
		String value = (String) getProperty(key, def);
		return value;
	}

	public Object getObject(int key, Object def) {
		Object value = getProperty(key, def);
		return value;
	}

	// Internal cache variables
	int mCacheKey = 0;
	Object mCache = NOT_FOUND;

	private static final Object NOT_FOUND = new Object();
}
