package com.htc.studio.libtimebreakin;

import java.util.ArrayList;
import java.util.List;

/**
 * The frames TimeBreakin selects as candidates, ascending, and the error of the selection.
 */
public class FrameInfo {
	public List<Integer> frames = new ArrayList<Integer>();
	public StudioErrorCode error = StudioErrorCode.NO_ERROR;
}
