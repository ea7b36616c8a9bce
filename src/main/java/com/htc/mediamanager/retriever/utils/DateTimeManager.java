package com.htc.mediamanager.retriever.utils;

import android.content.Context;
import android.text.format.DateFormat;

/**
 * The date names of timeline collections, in the order of the system's date format: a day or
 * moment is named "MM/dd/yyyy" (fields in system order), a month "MM/yyyy", a year "yyyy".
 */
public class DateTimeManager {
    private static String sSystemDateFormat;

    /** The system's numeric date format, e.g. "MM/dd/yyyy" or "dd/MM/yyyy". */
    public static synchronized String getSystemDateFormat(Context context) {
        if (sSystemDateFormat == null) {
            sSystemDateFormat = readSystemDateFormat(context);
        }
        return sSystemDateFormat;
    }

    private static String readSystemDateFormat(Context context) {
        char[] order = DateFormat.getDateFormatOrder(context);
        StringBuilder sb = new StringBuilder();
        for (char c : order) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(c == 'y' ? "yyyy" : c == 'M' ? "MM" : "dd");
        }
        return sb.toString();
    }

    /** True when the system's date format differs from the one the names were made with. */
    public static synchronized boolean isSystemDateChanged(Context context) {
        return sSystemDateFormat != null && !sSystemDateFormat.equals(readSystemDateFormat(context));
    }

    /** The next name is made with the system's current format. */
    public static synchronized void resetEventDateFormater() {
        sSystemDateFormat = null;
    }

    /** The month and year fields of the system format, in its order: "MM/yyyy" or "yyyy/MM". */
    public static String getEventDateFormat_month(String systemDateFormat) {
        if (systemDateFormat != null && systemDateFormat.indexOf('y') < systemDateFormat.indexOf('M')) {
            return "yyyy/MM";
        }
        return "MM/yyyy";
    }

    /** level: 0 moment, 1 day, 2 month, 3 year. */
    public static String getEventDateString(Context context, long time, int level) {
        String format = getSystemDateFormat(context);
        if (level == 2) {
            format = getEventDateFormat_month(format);
        } else if (level == 3) {
            format = "yyyy";
        }
        return DateFormat.format(format, time).toString();
    }
}
