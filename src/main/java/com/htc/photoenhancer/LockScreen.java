/*
 * Handles a request to set the lock-screen image. With an image URI in the intent it opens the
 * crop screen on that image; with no URI and the reset flag false it opens an album picker that
 * crops. Both requests use code 32517. On success, onActivityResult shows a confirmation toast and
 * sends a wallpaper-changed broadcast, and the activity finishes whatever the result.
 */
package com.htc.photoenhancer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.htc.lib1.cc.widget.ActionBarContainer;

public class LockScreen extends BaseActivity {

    private boolean exception = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.v("LockScreen", "LockScreen onCreate");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Uri imageToUse = getIntent().getData();
        Log.v("LockScreen", "LockScreen onResume: imageToUse=" + imageToUse);
        if (imageToUse != null) {
            Intent intent = new Intent();
            intent.setClassName(this, "com.htc.photoenhancer.CropImage");
            intent.setData(imageToUse);
            intent.putExtra("cropType", 32517);
            if (!exception)
                startActivityForResult(intent, 32517);
        } else {
            // The flag defaults to true when absent; in that case, with no URI, nothing is
            // launched and the activity stays open.
            boolean canResetDefault = getIntent().getBooleanExtra("CAN_RESET_DEFAULT", true);
            if (!canResetDefault) {
                Intent intent = new Intent("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS", null);
                intent.setType("image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("cropType", 32517);
                if (!exception)
                    startActivityForResult(intent, 32517);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 32517 && resultCode == RESULT_OK) {
            Toast.makeText(this, R.string.msg_set_as_lock_scree_done, Toast.LENGTH_LONG).show();
            Intent i = new Intent("com.htc.launcher.lockscreen.WallpaperChanged");
            this.sendBroadcast(i);
            Log.v("LockScreen", "Send WallpaperChanged broadcast!");
        }
        // Finishes after any result, including a cancel or another request code, so the activity
        // closes once the launched screen returns.
        finish();
    }

    @Override
    protected void setupActionBarInternal(ActionBarContainer actionBarContainer) {
    }

}
