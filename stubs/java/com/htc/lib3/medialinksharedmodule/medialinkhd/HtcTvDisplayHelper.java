// Stand-in for the HTC Media Link HD (TV display) helper library: no TV is attached here.
package com.htc.lib3.medialinksharedmodule.medialinkhd;

public class HtcTvDisplayHelper {
    /** Told when a connected TV is ready to play. */
    public static abstract class HtcTvDisplayListener {
        public void onTvReadyToPlay() {
        }
    }
}
