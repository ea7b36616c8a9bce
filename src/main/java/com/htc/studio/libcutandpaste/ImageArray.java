/*
 * Holds the cut-out RGBA pixels, size and bounding box filled by GetCutImage.
 */
package com.htc.studio.libcutandpaste;

public class ImageArray {
	/**
	 * Stays null unless both dimensions are positive; otherwise imgW*imgH*4 bytes.
	 */
	public byte[] imgByte;
	public int imgH;
	public int imgW;
	public int bBoxH;
	public int bBoxW;
	public int bBoxX0;
	public int bBoxY0;
}
