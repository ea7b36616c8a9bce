/*
 * Returns a constant package name; nothing in the body throws the declared exception.
 */
package com.htc.videohighlights.resources;

public class PackageResourceHelper {
	public static String getPackageName() throws ClassNotFoundException {
		return "com.htc.album";
	}
}
