/*
 * Dialog key handling that forwards the back key to the owning activity's handler as message 28
 * and leaves all other keys unhandled.
 */
package com.htc.album.onlineAlbum;

import android.content.DialogInterface;
import android.view.KeyEvent;

class OnlineAlbumsActivityKeyListener implements DialogInterface.OnKeyListener {

    final OnlineAlbumsActivity activity;

    OnlineAlbumsActivityKeyListener(OnlineAlbumsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean bReturn = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back is consumed on both down and up, but the message is sent only on up, so one
                // press sends it once.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    activity.mHandler.sendEmptyMessage(28);
                }
                bReturn = true;
                break;
            default:
                break;
        }
        return bReturn;
    }
}
