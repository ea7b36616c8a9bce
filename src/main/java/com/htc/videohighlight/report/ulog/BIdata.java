package com.htc.videohighlight.report.ulog;

import android.util.Log;

/**
 * Usage counters of one highlight editing session, reported to the log when the editor closes.
 */
public class BIdata {
    public static int total = 0;
    public static int remix = 0;
    public static int select_music = 0;
    public static int trim = 0;
    public static int chronological = 0;
    public static int video_audio = 0;

    public static void report() {
        Log.i("BIdata", "total=" + total + ", remix=" + remix + ", select_music=" + select_music + ", trim=" + trim
                + ", chronological=" + chronological + ", video_audio=" + video_audio);
    }
}
