// Stand-in for the HTC usage-profile logger (lib1.upm).
package com.htc.lib1.upm;

import android.content.Context;
import android.util.Log;
import java.util.Arrays;

public class HtcUPManager {
    private static HtcUPManager sInstance;

    public static synchronized HtcUPManager getInstance(Context context) {
        if (sInstance == null) sInstance = new HtcUPManager();
        return sInstance;
    }

    /** Debug logging: this stand-in logs no writes either way. */
    public void enableDebugLog(boolean enable) {
    }

    /** Usage-profile logging: written to the log on this host. */
    public void write(String app, String category, String action, String[] tags, String[] values) {
        Log.i("HtcUPManager", app + "/" + category + "/" + action + " " + Arrays.toString(tags) + "=" + Arrays.toString(values));
    }

    /** One labelled value of a category. */
    public void write(String app, String category, String action, String label, int value) {
        Log.i("HtcUPManager", app + "/" + category + "/" + action + " " + label + "=" + value);
    }
}
