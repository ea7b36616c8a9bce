/*
 * Holds one tag's row id, name and last-modified time string; id defaults to -1.
 */
package com.htc.inteabm.tagdb;

public class TagInfo{
	public long id = -1;
	public String tag_name = null;
	public String last_modified_time = null;
	
	public TagInfo(long _id, String _name, String time){
		id = _id;
		tag_name = _name;
		last_modified_time = time;
	}
	    
}
