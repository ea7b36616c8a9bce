/*
 * Bundles a media path with a render mode and a duration, all three set once by the constructor.
 */
package com.htc.zero.library.collaborate;

public class PlayList {

	private String path;
	private int renderMode = 0;
	private long duration = 0;

	public PlayList(String path, int renderMode, long duration) {
		this.path = path;
		this.renderMode = renderMode;
		this.duration = duration;
	}

}
