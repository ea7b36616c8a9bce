package com.htc.album.mapview.locationtab;

import android.graphics.Bitmap;

/**
 * This is the container that contains bitmap and is exif photo flag. 
 */
public class DecodeBitmap {
	public final Bitmap bitmap;
	public final boolean isExif;
	
	private DecodeBitmap(Bitmap bitmap, boolean isExif) {
		this.bitmap = bitmap;
		this.isExif = isExif;
	}
	
	/**
	 * To create a new instance of DecodeBitmap
	 * @param bitmap The decoding bitmap
	 * @param isExif The request type of bitmap
	 * @return A new instance of DecodeBitmap
	 */
	public static DecodeBitmap create(Bitmap bitmap, boolean isExif) {
		return new DecodeBitmap(bitmap, isExif);
	}
	
	/**
	 * To check if the bitmap is corrupted
	 * @param decodeBitmap the object to be checked
	 * @return true, if it is corrupted
	 */
	public static boolean isCorrupted(DecodeBitmap decodeBitmap) {
		// A null wrapper and a null bitmap both count as corrupted, whether or not the request was
		// EXIF.
		return (decodeBitmap == null || decodeBitmap.bitmap == null);
	}
}
