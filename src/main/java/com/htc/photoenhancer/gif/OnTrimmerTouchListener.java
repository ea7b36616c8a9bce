/*
 * Callbacks for touch events on a trimmer's start and stop marks, each with a touch time.
 */
package com.htc.photoenhancer.gif;

public interface OnTrimmerTouchListener {

	public boolean onMarkChanged(boolean isStartMark, long touchTime);

	public void onStartMarkTagTouch(boolean isStartMark, long touchTime);

	public void onStopMarkTagTouch(boolean isStartMark, long touchTime);

}
