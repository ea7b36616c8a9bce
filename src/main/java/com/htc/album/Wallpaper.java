package com.htc.album;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * The older gallery's wallpaper entry: it hands its request (image, type and extras, as
 * formatIntent fills them) on to the wallpaper screen and finishes with that screen's result.
 */
public class Wallpaper extends Activity {
    private static final String TAG = "Wallpaper";
    private static final int REQ_CODE = 32517;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (icicle != null) return;
        Intent intent = new Intent(this, com.htc.photoenhancer.Wallpaper.class);
        formatIntent(intent);
        try {
            startActivityForResult(intent, REQ_CODE);
        } catch (Exception e) {
            Log.w(TAG, "can not start the wallpaper screen", e);
            finish();
        }
    }

    /** Fills the request: the image and type this screen was started with, and its extras. */
    protected void formatIntent(Intent intent) {
        Intent from = getIntent();
        if (from.getData() != null) intent.setDataAndType(from.getData(), from.getType());
        if (from.getExtras() != null) intent.putExtras(from.getExtras());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE) {
            setResult(resultCode, data);
            finish();
        }
    }
}
