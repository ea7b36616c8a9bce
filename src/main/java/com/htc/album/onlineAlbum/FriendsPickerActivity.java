package com.htc.album.onlineAlbum;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

/**
 * Older screen of the friends picker. Its handler takes the cancel that the back key on its loading dialog
 * posts (message 28, see the dialog's key listener) and closes the screen.
 */
public class FriendsPickerActivity extends Activity {
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 28) finish();
        }
    };
}
