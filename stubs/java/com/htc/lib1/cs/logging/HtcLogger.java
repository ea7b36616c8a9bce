// Stand-in for the HTC common-services logger (com.htc.lib1.cs.logging.HtcLogger): joins its arguments into one log line.
package com.htc.lib1.cs.logging;

import android.util.Log;

public class HtcLogger {
    private final String mTag;

    HtcLogger(String tag) {
        mTag = tag;
    }

    private static String join(Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) {
            line.append(part);
        }
        return line.toString();
    }

    public void verbose(Object... parts) {
        Log.v(mTag, join(parts));
    }

    public void warning(Object... parts) {
        Log.w(mTag, join(parts));
    }
}
