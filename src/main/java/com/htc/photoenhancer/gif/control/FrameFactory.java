/*
 * Builds the Frame subclass that matches a frame type, passing the source path, frame index and
 * temp folder to its constructor.
 */
package com.htc.photoenhancer.gif.control;

import android.util.Log;

public class FrameFactory {

    private static String LOG_TAG = FrameFactory.class.getSimpleName();

    public static Frame generateFrame(FrameConstant.FrameType type, String strPath, int nIndex, String strTempFileFolder) {

        Frame frame = null;

        Log.d(LOG_TAG, "[generateFrame]");

        switch (type) {
            case FRAME_TYPE_ZOE:
                frame = new NewZoeFrame(strPath, nIndex, type, strTempFileFolder);
                break;
            case FRAME_TYPE_BURST:
                frame = new BurstFrame(strPath, nIndex, type, strTempFileFolder);
                break;

            // PIC and UNKNOWN land here, so the method returns null for them and callers must
            // handle that.
            default:
                break;
        }

        return frame;
    }
}
