/*
 * Holds one analysis result: frame indices, per-frame cluster labels, and a status defaulting to
 * NO_ERROR.
 */
package com.htc.studio.libanalyst;

import java.util.ArrayList;
import java.util.List;

public class FrameInfo {
	public List<Integer> frames = new ArrayList<Integer>();
	public List<Integer> clusteredResult = new ArrayList<Integer>();
    public StudioErrorCode error = StudioErrorCode.NO_ERROR;

	FrameInfo() {
	}
}
