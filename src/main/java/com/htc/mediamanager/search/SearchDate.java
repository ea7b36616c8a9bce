package com.htc.mediamanager.search;

/**
 * A date a search keyword may stand for: year, month (1-12) and day, each 0 when the keyword does
 * not give it, and the system date format the keyword was read with.
 */
public class SearchDate {
    private final int mYear;
    private final int mMonth;
    private final int mDay;
    private final String mSystemDateFormat;

    public SearchDate(int year, int month, int day, String systemDateFormat) {
        mYear = year;
        mMonth = month;
        mDay = day;
        mSystemDateFormat = systemDateFormat;
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDay() {
        return mDay;
    }

    public String getSystemDateFormat() {
        return mSystemDateFormat;
    }
}
