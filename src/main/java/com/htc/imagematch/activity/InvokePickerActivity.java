/*
 * Opens the gallery's image picker and, when a photo is chosen, launches visual search with that
 * photo's URI converted by MediaManager. Every other outcome simply finishes, so this screen
 * closes whether or not a photo is picked.
 */
package com.htc.imagematch.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.htc.lib1.mediamanager.MediaManager;

public class InvokePickerActivity extends Activity {
		private static int RESULT_LOAD_IMAGE = 1;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Called before any content is set, because requestWindowFeature must run before then;
			// the screen shows no title bar.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			super.onCreate(savedInstanceState);
			Intent galleryPickerIntent = new Intent(Intent.ACTION_PICK);
			galleryPickerIntent.setType("image/*");
			galleryPickerIntent.setPackage("com.htc.album");
			galleryPickerIntent.putExtra("disable_zoe_conversion", true);
			galleryPickerIntent.putExtra("key_request_cloud_uri", true);
			startActivityForResult(galleryPickerIntent, RESULT_LOAD_IMAGE);
		}
		
		@Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled pick, another request code or a null intent all end the same way, by
            // finishing.
            if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {
                Uri selectedImage = data.getData();
                Intent intent = new Intent("com.htc.studio.LAUNCH_VISUAL_SEARCH");
                intent.setData(MediaManager.convertURI_MPtoMMP(selectedImage));
                startActivity(intent);
                finish();
            } else {
            	finish();
            }
        }
	}
