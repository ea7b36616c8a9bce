/*
 * Starts an image crop whose output matches the screen size and writes the result to a private
 * file for use as the lock screen image. On each resume it handles one of two cases. If the
 * launching intent carries an image URI, it crops that image. If there is no URI and
 * CAN_RESET_DEFAULT is false, it opens a picker that is asked to crop. formatIntent fills the crop
 * extras for both cases, and onActivityResult broadcasts a wallpaper change and finishes.
 */
package com.htc.album;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;

public class LockScreen extends Activity {
    private static final String TAG = "LockScreen";
    private static final int REQ_CODE = 123456;
    private Dialog mDialog;

    private boolean exception=false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    protected void onResume() {
	super.onResume();
	Util.memUsageTrace("LockScreen::onResume");

	Uri imageToUse = getIntent().getData();
	if (imageToUse != null) {
		Intent cropImage = new Intent();
		cropImage.setClassName("com.htc.album","com.htc.album.CropImage");
	    cropImage.setData(imageToUse);
	    formatIntent(cropImage, "portrait");
	    if (!exception) startActivityForResult(cropImage, REQ_CODE);
	} else {
		// The extra defaults to true, so with no URI and no extra nothing is launched and the
		// activity stays open.
		boolean canResetDefault = getIntent().getBooleanExtra("CAN_RESET_DEFAULT", true);
		if (!canResetDefault) {
			Intent in = new Intent("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS", null);
			in.setType("image/*");
			in.putExtra("crop", "true");
			formatIntent(in, "portrait");
		    if (!exception) startActivityForResult(in, REQ_CODE);
		}
	}
    }

    @Override
    protected void onPause() {
	super.onPause();
	Util.memUsageTrace("LockScreen::onPause");
    }

    protected void formatIntent(Intent cropImage, String orientation) {
	int dispW, dispH;
	Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	int dw = disp.getWidth();
	int dh = disp.getHeight();
	// Any value other than "landscape" counts as portrait. In portrait the shorter display side
	// becomes the width; in landscape it is the longer side.
	boolean isPortrail = (orientation.equals("landscape")) ? false : true;

	File out = null;
	if (isPortrail) {
	    out = getFileStreamPath("lock_screen_port");
	    if (dh>dw) {
		dispW = dw;
		dispH = dh;
	    } else {
		dispW = dh;
		dispH = dw;
	    }
	} else {
	    out = getFileStreamPath("lock_screen_land");
	    if (dh>dw) {
		dispW = dh;
		dispH = dw;
	    } else {
		dispW = dw;
		dispH = dh;
	    }
	}
	// getFileStreamPath only builds a path, so the files directory is created if it is absent
	// before the crop writes to it.
	if (!out.getParentFile().exists()) {
	    out.getParentFile().mkdirs();
	}
        // add notification bar offset
        dispH -= LayoutConstants.HEIGHT_NOTIFICATION_BAR;
	// The aspect equals the output size, so the crop keeps the screen shape. For example, a
	// 480x800 display in portrait with a notification bar of 45 gives 480x755.
	cropImage.putExtra("outputX", dispW);
	cropImage.putExtra("outputY", dispH);
	cropImage.putExtra("aspectX", dispW);
	cropImage.putExtra("aspectY", dispH);
	cropImage.putExtra("scale", true);
	cropImage.putExtra("noFaceDetection", true);
	cropImage.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out));
	cropImage.putExtra("setLockScreen","from Album");
	Log.v(TAG, "start crop for lock screen for resolution("+dispW+","+dispH+")");
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch (requestCode) {
	case REQ_CODE:
	    if(resultCode == Activity.RESULT_OK){
		Toast.makeText(this, R.string.msg_set_as_lock_scree_done, Toast.LENGTH_LONG).show();
	    }
	}
	// Runs for any request code and result, including a cancelled crop, so the broadcast and
	// finish() happen even when nothing was saved.
	Intent i = new Intent("com.htc.launcher.lockscreen.WallpaperChanged");
 	this.sendBroadcast(i);
 	Log.v(TAG, "Send WallpaperChanged broadcast!");
	finish();
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
}
