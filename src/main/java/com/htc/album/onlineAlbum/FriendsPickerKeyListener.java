/*
 * Dialog key listener bound to a FriendsPickerActivity; when the back key is released it sends
 * message 28 to that activity's mHandler, and it leaves all other keys to the dialog.
 */
package com.htc.album.onlineAlbum;

import android.content.DialogInterface;
import android.view.KeyEvent;

// Back key on the dialog is forwarded to the activity's handler as a cancel.
class FriendsPickerKeyListener implements DialogInterface.OnKeyListener {
    final FriendsPickerActivity activity;

    FriendsPickerKeyListener(FriendsPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean processed = false;
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    activity.mHandler.sendEmptyMessage(28);
                }
                // Back counts as handled on both press and release, so the dialog's own back
                // handling never runs; only the release sends the message.
                processed = true;
                break;

            default:
                break;
        }
        return processed;
    }

}
