/*
 * Adjusts a command bar inside MainActivity. setResouceID stores the bar's view id and the
 * activity, and doCustomize, which needs those values and must run after it, finds the bar and
 * shows the previous and play/pause buttons only when the activity's mViewLocal is true.
 * doShowHideCropBackground works on its own and clears a view's background.
 */
package com.htc.album;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

public class CustomizationCommandBar {

	public static final String LOG_TAG = "CustomizationCommandBar";

	
	private int mResourceID = 0 ;
	private MainActivity mActParent = null ; 
	
	public void setResouceID(int nResourceID, Activity actParent){
		mResourceID = nResourceID;
		// The cast throws ClassCastException here, not later in doCustomize, if the activity is
		// not a MainActivity.
		mActParent = (MainActivity) actParent;
	}
	

	public void doCustomize() {
		mActParent.getResources();
		View viewOptionBar = mActParent.findViewById(mResourceID);
		// A missing bar view, or a missing button inside it, leaves everything unchanged.
		if (viewOptionBar != null) {
			
			ImageView imageView =  null;

			// 0x0209002B: previous_action_button
			// 0x0209002C: play_pause_action_button
			
			imageView =  (ImageView) viewOptionBar.findViewById(0x0209002B);
			if (imageView != null) {
				// INVISIBLE rather than GONE keeps the button's layout space, so the other buttons
				// do not shift.
				if (true == mActParent.mViewLocal)
					imageView.setVisibility(View.VISIBLE);
				else
					imageView.setVisibility(View.INVISIBLE);
			}

			imageView =  (ImageView) viewOptionBar.findViewById(0x0209002C);
			if (imageView != null) {
				if (true == mActParent.mViewLocal)
					imageView.setVisibility(View.VISIBLE);
				else
					imageView.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public static void doShowHideCropBackground(View view) {
		// Always clears the background and never restores one.
		view.setBackgroundDrawable(null);
	}
}
