/*
 * Serializable holder for one media entry's local path, item type, URL and MIME type. The path,
 * type and name have setters, while the URL and MIME type have only getters in this class.
 */
package com.htc.zero.library.collaborate;

import java.io.Serializable;

public class MediaItem implements Serializable {
	private String name;
	private String mLocalPath;
	private String mServerFileId = null;
	private long mLastModifiedTime = 0;
	
	public String getPath() {
		return mLocalPath;
	}
	
	public void setPath(String localPath) {
		mLocalPath = localPath;
	}
	
	public String getItemType() {
		return mItemType;
	}
	private String mItemType;
	private String mUrl;
	private String mMimeType;
	public void setItemType(String itemType) {
		mItemType = itemType;
	}
	public String getUrl() {
		return mUrl;
	}
	
	public String getMimeType() {
		return mMimeType;
	}
	
	public void setName(String name) {
		this.name = name;
	}
}
