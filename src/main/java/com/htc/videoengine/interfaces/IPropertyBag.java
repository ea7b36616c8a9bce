/*
 * Integer-keyed property store whose typed getters take a default value; NotFoundException is
 * declared here, but no method in this interface declares that it throws it.
 */
package com.htc.videoengine.interfaces;

public interface IPropertyBag {
	public class NotFoundException extends Exception {
    }

	Object getObject(int key, Object _default);
	long getLong(int key, long _default);
	boolean getBoolean(int key, boolean _default);
	void setProperty(int key, Object value);
	void removeProperty(int key);
}
