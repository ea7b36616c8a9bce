/*
 * Trampoline activity with no title bar that opens the image picker of one gallery package and
 * forwards the chosen image to the visual search action. The picked URI is converted by
 * MediaManager before launch. The activity finishes on every path, including a missing gallery, a
 * cancelled pick or no data.
 */
package com.htc.inteabm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.htc.lib1.mediamanager.MediaManager;

public class InvokePickerActivity extends Activity{
	
    final static private String GalleryPackageName = "com.htc.album";
    public static final String LAUNCH_ACTION = "com.htc.studio.LAUNCH_VISUAL_SEARCH";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Window features must be requested before any content is set, hence before
	    // super.onCreate.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
	       Intent intent = new Intent(Intent.ACTION_PICK);
	        intent.setType("image/*");
	        intent.setPackage(GalleryPackageName);
	        intent.putExtra("disable_zoe_conversion", true);
	        try {
	            // If that gallery package is not installed, the activity simply closes.
	            this.startActivityForResult(intent, RESULT_LOAD_IMAGE);
	        } catch (ActivityNotFoundException e) {
	            finish();
	        }
	}
	
	
	private static int RESULT_LOAD_IMAGE = 1;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick, another request code or null data ends without launching search.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
				&& data != null) {
			Uri selectImageUri = data.getData();
			Intent intent = new Intent(LAUNCH_ACTION);
			intent.setData(MediaManager
					.convertURI_MPtoMMP(selectImageUri));
			startActivity(intent);
			finish();

		} else {
			finish();
		}
	}
}
