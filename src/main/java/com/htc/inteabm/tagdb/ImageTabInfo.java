/*
 * Holds one image-to-tag link: a media provider image id and a tag id.
 */
package com.htc.inteabm.tagdb;

public class ImageTabInfo{
	public long media_provider_id = -1;
	public long tag_id = -1;
	
	public ImageTabInfo(long _m, long _t){
		media_provider_id = _m;
		tag_id = _t;
	}
}
