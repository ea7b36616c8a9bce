package com.htc.opensense2.album.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

/**
 * Dates and times as the user's system settings format them.
 */
public class DateTimeManager {

    /** The date and time of the moment (milliseconds), in the system's date and time formats. */
    public static String getDateTimeString(Context context, long timeMillis) {
        Date date = new Date(timeMillis);
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }
}
