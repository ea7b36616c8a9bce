package com.htc.album.mapview.locationtab;

import com.htc.album.mapview.util.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide set of photo ids that failed to decode. Duplicates are ignored and ids are never
 * removed, so a mark lasts for the process.
 */
public class CorruptedPhotoManger {
	private static final String TAG = CorruptedPhotoManger.class.getSimpleName();
	private static CorruptedPhotoManger sInstance = new CorruptedPhotoManger();
	private Set<String> mCorruptedPhotoIdList;
	
	/**
	 * Private Constructor
	 */
	private CorruptedPhotoManger() {
		mCorruptedPhotoIdList = new HashSet<String>();
	}
	
	/**
	 * Returns the singleton instance
	 * @return Instance of CorruptedPhotoManger
	 */
	public static CorruptedPhotoManger getInstance() {
		return sInstance;
	}
	
	/**
	 * Mark the photo as corrupted. Photos requested for EXIF are not marked.
	 * @param decodePhotoInfo The DecodePhotoInfo to be mark as corrupted
	 */
	public void addCorruptedPhotoId(DecodePhotoInfo decodePhotoInfo) {
		// EXIF requests are never marked, so a failed EXIF read does not flag the photo for other
		// requests.
		if (decodePhotoInfo.isRequestExif()) {
			Logger.logD(TAG, "no need mark corrupted for exif photo");
		} else {
			Logger.logD(TAG, "mark photo id: " + decodePhotoInfo.getPhotoUniqueId());
			Logger.logD(TAG, "mark photo path: " + decodePhotoInfo.getPhotoFilePath());
			mCorruptedPhotoIdList.add(decodePhotoInfo.getPhotoUniqueId());			
		}
	}	
	
	/**
	 * To query the Set to check if it is corrupted.
	 * @param decodePhotoInfo The DecodePhotoInfo to be checked
	 * @return true, if it is corrupted
	 */
	public boolean isPhotoCorrupted(DecodePhotoInfo decodePhotoInfo) {
		return mCorruptedPhotoIdList.contains(decodePhotoInfo.getPhotoUniqueId());
	}
}
