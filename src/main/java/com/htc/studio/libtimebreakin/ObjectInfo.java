package com.htc.studio.libtimebreakin;

import android.graphics.Rect;

/**
 * A moving object found in one frame, with its bounds in preview pixels (right and bottom inclusive).
 */
public class ObjectInfo {
	public int frameIndex;
	public int objIndex;
	public Rect boundary = new Rect();
}
