/*
 * Sorts Android key codes so that dialog and view key listeners can consume play, pause and
 * headset-hook presses and let every other key pass on.
 */
package com.htc.videohighlights.fragment.remote;

import android.util.Log;
import android.view.KeyEvent;

public class RemoteController {

    private static String LOG_TAG  = RemoteController.class.getSimpleName();

    public static boolean isMediaKeyCode(int keyCode) {
        boolean flag = true;
        // Four codes return true and any other code returns false.
        switch (keyCode) {
        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        case KeyEvent.KEYCODE_MEDIA_PLAY:
        case KeyEvent.KEYCODE_MEDIA_PAUSE:
        case KeyEvent.KEYCODE_HEADSETHOOK:
            Log.d(LOG_TAG, "KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE");
            break;
        default:
            flag = false;
            break;
        }
        return flag;
    }
}
