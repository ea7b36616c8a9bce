/*
 * Plain data holder for one tag: its id, its name, a last-modified time kept as a string, and an
 * int field named first.
 */
package com.htc.mediamanager.retriever.tag;

public class TagInfo {
	public long id;
	public String tag_name;
	public int first;
	public String last_modified_time;

	public TagInfo(long id, String tag_name, String last_modified_time, int first) {
		this.id = id;
		this.tag_name = tag_name;
		this.last_modified_time = last_modified_time;
		this.first = first;
	}
	
    /**
     * Same as the four-argument constructor, with first set to 0.
     */
    public TagInfo(long id, String tag_name, String last_modified_time) {
        this.id = id;
        this.tag_name = tag_name;
        this.last_modified_time = last_modified_time;
        this.first = 0;
    }
}
