package com.htc.zeroediting.ui;

import android.os.Handler;

/**
 * Sends and cancels the plain "what" messages of the player's UI handler.
 */
public class MessageFactory {

    public static void sendMessageDelay(int what, Handler handler, long delayMs) {
        if (handler != null) {
            handler.sendMessageDelayed(handler.obtainMessage(what), delayMs);
        }
    }

    public static void removeMessage(int what, Handler handler) {
        if (handler != null) {
            handler.removeMessages(what);
        }
    }
}
