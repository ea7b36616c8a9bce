/*
 * Intercepts the Back key on a dialog and, when the key is released, posts message 28 to the
 * activity's handler.
 */
package com.htc.album.onlineAlbum;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {
    final ServiceViewActivity activity;

    BackKeyListener(ServiceViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (event.getAction() == KeyEvent.ACTION_UP) {
                activity.mHandler.sendEmptyMessage(28);
            }
            // Returning true for both the press and the release consumes Back, so the dialog does
            // not act on it itself.
            return true;

        default:
            return false;
        }

    }
}
