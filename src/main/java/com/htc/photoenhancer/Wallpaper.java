/*
 * Activity that forwards a set-as-wallpaper request to another screen and finishes with that
 * screen's result. With image data it opens WallpaperPreviewer for DRM content and CropImage
 * otherwise; without data it opens an album picker in crop mode. Both paths use request code
 * 32516, and a successful result makes onDestroy show a done toast.
 */
package com.htc.photoenhancer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.htc.lib1.cc.widget.ActionBarContainer;

public class Wallpaper extends BaseActivity {

    private static final String Log_TAG = Wallpaper.class.getSimpleName();
    private boolean mShowDoneMsg = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        Uri imageToUse = intent.getData();
        Intent newIntent = new Intent();

        Bundle b = intent.getExtras();
        // Logs every extra for diagnosis; the loop runs only when extras exist.
        Log.v(Log_TAG, "extras are: " + b + " imageToUse=" + imageToUse);
        if ( b!=null ){
            for (String key: b.keySet()){
                Log.v(Log_TAG, key+" >>> "+b.get(key));
            }
        }

        if (imageToUse != null) {
            // The drm_content extra picks the target screen; when it is missing, the image is
            // treated as non-DRM.
            boolean isDrmContent = intent.getBooleanExtra("drm_content", false);
            if ( isDrmContent ) {
                newIntent.setClass(this, WallpaperPreviewer.class);
            } else {
                newIntent.setClass(this, CropImage.class);
            }
            // The original MIME type travels with the image URI.
            newIntent.setDataAndType(imageToUse, intent.getType());
        } else {
            newIntent.setAction("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS");
            newIntent.setType("image/*");
            newIntent.putExtra("crop", "true");
            newIntent.putExtra("show_drm_settable", true);
        }
        // cropType takes the same value as the request code in both branches.
        newIntent.putExtra("cropType", 32516);
        try {
            startActivityForResult(newIntent, 32516);
        } catch (Exception ex) {
            Log.v(Log_TAG, "startActivityForResult exception, msg = " + ex.getMessage());
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void setupActionBarInternal(ActionBarContainer bar) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored. Only the result code, not the returned data, is passed
        // back to the caller.
        if (requestCode == 32516) {
            if (resultCode == RESULT_OK) {
                // The toast waits for onDestroy because the activity finishes right after this.
                mShowDoneMsg = true;
            }
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mShowDoneMsg) {
            Toast.makeText(this, R.string.msg_set_as_wallpaper_done, Toast.LENGTH_LONG).show();
        }
    }
}
