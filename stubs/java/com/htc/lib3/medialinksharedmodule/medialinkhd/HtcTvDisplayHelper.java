// Stand-in for the HTC Media Link HD (TV display) helper library: no TV is attached here.
package com.htc.lib3.medialinksharedmodule.medialinkhd;

import android.content.Context;

public class HtcTvDisplayHelper {
    /** Told when the TV display goes on or off. */
    public interface OnTvStatusChangeListener {
        void onTvStatusChanged(boolean tvOn);
    }

    public HtcTvDisplayHelper() {
    }

    public HtcTvDisplayHelper(Context context, OnTvStatusChangeListener listener) {
    }

    /** No TV is attached here. */
    public static boolean isTvOn(Context context) {
        return false;
    }

    public void release() {
    }

    /** Told when a connected TV is ready to play. */
    public static abstract class HtcTvDisplayListener {
        public void onTvReadyToPlay() {
        }
    }
}
