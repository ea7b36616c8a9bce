/*
 * Callback that receives a download status int, with STATUS_ONGOING and STATUS_IDLE as the defined
 * values.
 */
package com.htc.album.onlineItem;

public interface PhotoDownloadStatusListener {
	static final int STATUS_ONGOING = 51;
	static final int STATUS_IDLE = 52;
	
	public void onDownloadStatusChanged(int stauts);
}
