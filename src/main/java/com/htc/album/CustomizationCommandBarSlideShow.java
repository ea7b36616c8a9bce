/*
 * Supplies fixed framework button ids for the slideshow bar. setResource only stores a root view
 * and doCustomize does nothing, so the id getters can be called in any order.
 */
package com.htc.album;

import android.view.View;

// SlideShow layout
public class CustomizationCommandBarSlideShow {

	public static final String LOG_TAG = "CustomizationCommandBarSlideShow";

	/**
	 * Assigned only through setResource and null until then.
	 */
	View mViewRoot = null ;
	
	
	public void setResource(View viewRoot){
		mViewRoot = viewRoot;
	}
	
	public int getResourceId_Back(){
		int id;
        id = 0x0209002A; // back_action_button of com.htc.resource
		return id;
	}
	public int getResourceId_Previous(){
		int id;
        id = 0x0209002B; // previous_action_button of com.htc.resource
		return id;
	}
	
	public int getResourceId_PlayPause(){
		int id;
        id = 0x0209002C; // play_pause_action_button of com.htc.resource
		return id;
	}

	public int getResourceId_Next(){
		int id;
        id = 0x02090038; // next_action_button of com.htc.resource
		return id;
	}

	public void doCustomize() {
	}
}
