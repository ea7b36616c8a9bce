package com.htc.opensense2.album.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.HashMap;

/**
 * The texts of the timeline's rows (a span's date), formatted once per time and locale; reset when
 * the locale or the layout changes.
 */
public class TimelineThumbnailItemUtil {
    private static final HashMap<Long, String> sDateTexts = new HashMap<Long, String>();

    /** The date of a span starting at this time, as its row's title shows it. */
    public static synchronized String getDateText(Context context, long time) {
        Long key = Long.valueOf(time);
        String text = sDateTexts.get(key);
        if (text == null && context != null) {
            text = DateUtils.formatDateTime(context, time,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
            sDateTexts.put(key, text);
        }
        return text;
    }

    /** Drops every text (e.g. the locale changed, a new timeline is shown). */
    public static synchronized void resetAllText() {
        sDateTexts.clear();
    }

    /** The layout changed (e.g. a rotation): the texts are formatted again for it. */
    public static synchronized void resetTextLayout() {
        sDateTexts.clear();
    }
}
