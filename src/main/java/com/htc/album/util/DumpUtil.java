package com.htc.album.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * Posts dump requests to the dump thread, optionally delayed.
 */
public class DumpUtil {
    private static final int DUMP = 0x0F;
    private static final String TAG = "DumpUtil";

    /**
     * Called on the dump thread when a requested dump is due.
     */
    public interface DumpCallback {
        void dump();
    }

    /**
     * Bound to the TaskDumpThread looper, so dump() runs on that thread, not on the caller's
     * thread.
     */
    private static Handler mHandler = new Handler(TaskDumpThread.sInstance().getLooper()) {
        public void handleMessage(Message msg) {
            if(msg.what == DUMP) {
                if(msg.obj != null) {
                    DumpCallback cb = (DumpCallback)msg.obj;
                    cb.dump();
                }
            }
        }
    };

    /**
     * @param cb callback for dump
     * @param delayMillis can be zero if means you want to trigger dump immediately
     */
    public static void delayDumpState(DumpCallback cb, long delayMillis) {
        Log.d(TAG, "dump requested delayed for " + delayMillis);
		Message msg = Message.obtain(mHandler, DUMP);
		// The callback is kept as msg.obj so removeRequest can cancel pending dumps for that same
		// callback object.
		msg.obj = cb;
        mHandler.sendMessageDelayed(msg, delayMillis);
    }

    public static void removeRequest(DumpCallback cb) {
        Log.d(TAG, "remove request of DumpState");
        mHandler.removeMessages(DUMP, cb);
    }
}
