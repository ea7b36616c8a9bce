/*
 * Callback for reporting a thumb's new progress, and whether the user set it.
 */
package com.htc.photoenhancer.gif;

interface OnSeekThumbsListener {
	public void onSetProgress(int whichThumb, int progress, int fromuser);
}
