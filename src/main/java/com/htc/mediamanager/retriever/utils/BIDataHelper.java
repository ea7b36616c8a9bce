/*
 * Holds collection, photo and video counts, which start at -1 and are replaced by the
 * constructor's values through update, which later calls may repeat.
 */
package com.htc.mediamanager.retriever.utils;

public class BIDataHelper {
	int mCollectionCount = -1;
    int mPhotoCount = -1;
    int mVideoCount = -1;

	public BIDataHelper(int collectionCount, int photoCount, int videoCount) {
		super();
		update(collectionCount, photoCount, videoCount);
	}
	public void update(int collectionCount, int photoCount, int videoCount) {
		mCollectionCount = collectionCount;
		mPhotoCount = photoCount;
		mVideoCount = videoCount;
	}
	public void writeToSystem() {
	}

}
