/*
 * Identifies JPEG start-of-frame markers within the 0xFFC0–0xFFCF range.
 */
package com.htc.photoenhancer.utility.exif;

/**
 * JpegHeader tells the tags in the JPEG file header.
 */
class JpegHeader {
	/**
	 * Excludes 0xFFC4, 0xFFC8 and 0xFFCC. The signed comparisons hold because every code in the
	 * range is negative as a short.
	 */
	public static final boolean isSofMarker(short marker) {
		return (marker >= JpegHeader.TAG_M_SOF0 && marker <= JpegHeader.TAG_M_SOF15
				&& marker != JpegHeader.TAG_M_DHT && marker != JpegHeader.TAG_M_JPG && marker != JpegHeader.TAG_M_DAC);

	}

	// Jpeg segment markers:
	public static final short TAG_M_SOF0 = (short) 0xFFC0;
	public static final short TAG_M_SOF15 = (short) 0xFFCF;
	public static final short TAG_M_DHT = (short) 0xFFC4;
	public static final short TAG_M_JPG = (short) 0xFFC8;
	public static final short TAG_M_DAC = (short) 0xFFCC;
}
