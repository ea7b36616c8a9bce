/*
 * Handler that passes native engine events on to an AutoKEngine's OnInfoListener, on the looper
 * chosen by the engine. Only message 16 reaches the listener; any other value is logged and
 * dropped.
 */
package com.htc.duallensservice.dualEngine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.htc.duallensservice.log.AutoKLog;

class EventHandler extends Handler {
    private AutoKEngine mDepthMapEngine;
    final AutoKEngine engine;
    /**
     * AutoKEngine passes the same instance for both engine arguments, so engine and
     * mDepthMapEngine name one object.
     */
    public EventHandler(AutoKEngine engine,AutoKEngine mediaPlayer, Looper looper) {
        super(looper);
        this.engine = engine;
        mDepthMapEngine = mediaPlayer;
    }

    @Override
    public void handleMessage(Message msg) {
        // A zero native context makes the handler drop the message before the switch, whatever its
        // type.
        if (mDepthMapEngine.mNativeContext == 0) {
            AutoKLog.w("AutoKEngine_JAVA", "mDepthMapEngine went away with unhandled events");
            return;
        }
        switch (msg.what) {
            case 16:// DEPTH_MAP_CALCULATION_DONE
                AutoKLog.d("AutoKEngine_JAVA","msg.what is DEPTH_MAP_CALCULATION_DONE "+ msg.arg1);
                if (engine.mOnInfoListener != null) {
                    AutoKLog.d("AutoKEngine_JAVA",
                            "DEPTH_MAP_CALCULATION_DONE");
                    // msg.obj is cast to String, so any other non-null object raises
                    // ClassCastException; arg1 goes to the listener unchanged.
                    engine.mOnInfoListener.onInfo(mDepthMapEngine, 16,msg.arg1, (String) msg.obj);
                }
                break;
            default:
                AutoKLog.w("AutoKEngine_JAVA", "Unknown message type " + msg.what);
        }
    }
}
