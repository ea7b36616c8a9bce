/*
 * Wraps a DecodePhotoInfo with a selection flag and forwards its coordinates and file size.
 */
package com.htc.album.mapview.locationtab;

public class PhotoInfo {
	private DecodePhotoInfo mDecodePhotoInfo;
	/**
	 * Photos start selected, and each togglePhoto call flips the flag.
	 */
	private boolean mIsSelected = true;

	public PhotoInfo(DecodePhotoInfo info) {
		mDecodePhotoInfo = info;
	}
	
	public DecodePhotoInfo getDecodeInfo() {
		return mDecodePhotoInfo;
	}
	
	public double getLatitude() {
		return mDecodePhotoInfo.getLatitude();
	}
	
	public double getLongitude() {
		return mDecodePhotoInfo.getLongitude();
	}

	public void togglePhoto() {
		mIsSelected = !mIsSelected;
	}

	public boolean isSelected() {
		return mIsSelected;
	}

	public long getFileSize() {
		return mDecodePhotoInfo.getPhotoFileSize();
	}
}
