/*
 * Stores one playlist entry's path, render mode, duration, and start and end times, all set by the
 * constructor and read by no accessor here.
 */
package com.htc.zero.library.collaborate;

public class PlayListItem {
	private String path;
	private int renderMode;
	private int duration;
	private int startTime = 0;
	private int endTime = 0;
	public PlayListItem(String path, int renderMode, int duration, int startTime, int endTime) {
		this.path = path;
		this.renderMode = renderMode;
		this.duration = duration;
		this.startTime = startTime;
		this.endTime = endTime;
		
	}
	
}
