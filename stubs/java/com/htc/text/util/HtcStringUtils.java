// Stand-in for the HTC platform text utilities (com.htc.text.util): formats times for display.
package com.htc.text.util;

import android.content.Context;
import android.text.format.DateUtils;

public class HtcStringUtils {
    public static final int HUMAN_READABLE_RELATIVE_TIME = 1;

    public static String getTimeStr(Context context, int format, long time) {
        if (format == HUMAN_READABLE_RELATIVE_TIME) {
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        }
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }
}
