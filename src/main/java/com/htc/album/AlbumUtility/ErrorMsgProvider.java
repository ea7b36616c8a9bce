package com.htc.album.AlbumUtility;

import android.content.Context;

import com.htc.album.R;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

/**
 * The message a scene shows when it has nothing to show: why the storage cannot be read, or, when
 * it can, that it holds no media of the kinds asked for.
 */
public class ErrorMsgProvider {

    /** A message to show (a string resource). */
    public static class ErrorMsg {
        private final int mMsg;

        ErrorMsg(int msg) {
            mMsg = msg;
        }

        public int getMsg() {
            return mMsg;
        }
    }

    /**
     * mediaFilter: the media kinds asked for (bits 0-3 images, 4-7 videos); forceUpdate: read the
     * storage state anew.
     */
    public static ErrorMsg getErrorState(Context context, int mediaFilter, boolean forceUpdate) {
        String state = DeviceStorageManager.getExternalStorageState(forceUpdate);
        int msg;
        if (DeviceStorageManager.isStorageMediaShared(state)) {
            msg = R.string.sdcard_busy;
        } else if ("unmounted".equals(state)) {
            msg = R.string.sdcard_ejected;
        } else if ("HtcMemoryChecker_LOW_INTERNAL_MEMORY".equals(state)) {
            msg = R.string.internal_memory_low;
        } else if (DeviceStorageManager.isStorageStateError(state)) {
            msg = R.string.sdcard_error_message;
        } else {
            boolean images = (mediaFilter & 15) != 0;
            boolean videos = (mediaFilter & 240) != 0;
            if (images && !videos) msg = R.string.sdcard_no_content_image;
            else if (videos && !images) msg = R.string.sdcard_no_content_video;
            else msg = R.string.sdcard_no_content_mixed;
        }
        return new ErrorMsg(msg);
    }
}
