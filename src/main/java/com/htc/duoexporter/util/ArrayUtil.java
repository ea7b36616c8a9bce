/*
 * Tests whether a string equals any element of an array; a null array or null value gives false.
 */
package com.htc.duoexporter.util;

public class ArrayUtil {
	
	public static boolean isInArray(final String value, final String[] arr) {
		
		boolean ret = false;
		if (arr != null && value != null) {
			for(final String v : arr) {
				if (v.equals(value)) {
					ret = true;
					break;
				}
			}
		}

		return ret;
	}
}
