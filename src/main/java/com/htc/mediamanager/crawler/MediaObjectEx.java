/*
 * Extends MediaObject with folder fields read by the local query: bucket id and name, v_folder,
 * c_album and the filter value. It also holds two values set after construction, a duplicate
 * marker and the first dedup hash. The constructor passes every other argument to MediaObject and
 * keeps the folder fields. The duplicate marker and hash start at 0 and change only through their
 * setters.
 */
package com.htc.mediamanager.crawler;

import com.htc.lib1.mediamanager.MediaObject;

public class MediaObjectEx extends MediaObject {
	private String mBucketId;
    private String mBucketDisplayName;
    private String mVfoler;
    private String mCAlbum;
    private int mHtcFilter;
    private int mDuplicate;
    private long mDupHash1;
    
	public MediaObjectEx(
            long id, int favorite, int htcType, int mediaType, int degreeRotated, long date, long fileSize, String dataPath,
            String mimeType, int serviceType, String thumbnalPath, int width, int height, float latitude, float longitude, String title,
            String displayName, long duration, String HtcDocId, String bucketId, String bucketDisplayName, String vfoler, String cAlbum,
            int htcFilter, long dbDateTaken, long dbDateModify, long dbDateAdded, long dbDateUser
            ) {
        super(id, favorite, htcType, mediaType, degreeRotated, date, fileSize, dataPath,
                mimeType, serviceType, thumbnalPath, width, height, latitude, longitude, title,
                displayName, duration, HtcDocId, dbDateTaken, dbDateModify, dbDateAdded, dbDateUser
                );

        mBucketId = bucketId;
        mBucketDisplayName = bucketDisplayName;
        mVfoler = vfoler;
        mCAlbum = cAlbum;
        // mDuplicate and mDupHash1 are left at 0 here. LocalMediaLoader sets the hash right after
        // building each object.
        mHtcFilter = htcFilter;
    }
	public String getBucketId() {
        return mBucketId;
    }

        public String getBucketDisplayName() {
        return mBucketDisplayName;
    }

        public String getVfoler() {
        return mVfoler;
    }

        public String getCAlbum() {
        return mCAlbum;
    }

    public void setDateFromLocalTime(boolean isDateFromLocalTime) {
    	// Writes a field inherited from MediaObject that this constructor does not set.
    	mIsDateFromLocalTime = isDateFromLocalTime;
    }        
	
	/**
	 * 
	 * @return 0 when not set yet
	 */
	public int getDuplicateValue(){
		return mDuplicate;
	}
	
	public void setDuplicateValue(int dup){
		mDuplicate = dup;
	}
	
	public long getDupHash1(){
	    return mDupHash1;
	}
	
	public void setDupHash1(long val){
	    mDupHash1 = val;
	}
}
