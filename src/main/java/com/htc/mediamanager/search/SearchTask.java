/*
 * Searches the service's cached collection list on a background thread. A collection matches when
 * its lowercase name contains the keyword or, for timeline collections, when it fits a date parsed
 * from the keyword. Matches reach the callback in batches that are cut whenever the source type
 * changes or the update period is reached. State callbacks mark the start and end of the search,
 * and completion is reported from onPostExecute or onCancelled. stopTask sets a volatile flag that
 * the loop checks before each collection.
 */
package com.htc.mediamanager.search;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.htc.lib1.mediamanager.Collection;
import com.htc.mediamanager.MMService;
import com.htc.mediamanager.retriever.timeline.TimelineCollection;
import com.htc.mediamanager.retriever.utils.DateTimeManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Searches the service's collections (albums, virtual albums, events, months, years, places,
 * cloud tags, image-match tags) for a keyword: by name, and for timeline collections also by the
 * date the keyword stands for (e.g. "2012", "11/26", "11/26/2012" in the system's date order).
 * Results go to the client in chunks of the update period; the state goes 1 (searching), 2 (done)
 * or 3 (stopped). The tag type of a result is its collection's source type.
 */
public class SearchTask extends AsyncTask<Void, Void, Void> {
    public static final int STATE_SEARCHING = 1;
    public static final int STATE_DONE = 2;
    public static final int STATE_STOPPED = 3;

    public interface ISearchTaskCallback {
        void onSearchTaskStateChange(String identity, int taskId, int state, String keyword);

        void onSearchTaskComplete(String identity, int taskId);

        void onGetSearchResult(String identity, int taskId, int tagType, String keyword, ArrayList<Collection> listCollection);
    }

    /**
     * Shared by all tasks and kept until clearSystemDateFormat is called, so a change of the
     * system date order is not seen before then.
     */
    private static String sSystemDateFormat;
    /**
     * Matches one to three runs of 1 to 4 digits separated by '/', '.' or '-'. For example,
     * "11/26/2012" fills three groups and "2012" fills one.
     */
    private static final Pattern DATE = Pattern.compile("^(\\d{1,4})(?:[/.-](\\d{1,4}))?(?:[/.-](\\d{1,4}))?$");

    private final Context mContext;
    private final int mTaskId;
    private final String mIdentify;
    private final MMService mService;
    private final String mKey;
    /**
     * A batch holds at most this many items. With 20, a batch is sent just before a 21st item
     * would be added.
     */
    private int mUpdatePeriod = 20;
    private ISearchTaskCallback mCallback;
    private volatile boolean mStopped;

    public SearchTask(Context context, int taskId, String identify, MMService service, String key, Bundle extras) {
        mContext = context;
        mTaskId = taskId;
        mIdentify = identify;
        mService = service;
        // A null keyword becomes empty, so doInBackground skips the search and reports done
        // without any results.
        mKey = key == null ? "" : key.trim();
    }

    public static synchronized void clearSystemDateFormat() {
        sSystemDateFormat = null;
    }

    private static synchronized String systemDateFormat(Context context) {
        if (sSystemDateFormat == null) {
            sSystemDateFormat = DateTimeManager.getSystemDateFormat(context);
        }
        return sSystemDateFormat;
    }

    public void setUpdatePeriod(int period) {
        mUpdatePeriod = period;
    }

    public void setSearchTaskCallback(ISearchTaskCallback callback) {
        mCallback = callback;
    }

    public int getTaskId() {
        return mTaskId;
    }

    public void stopTask() {
        mStopped = true;
        // cancel(false) does not interrupt the thread. The flag makes the loop break and makes
        // send drop any pending batch.
        cancel(false);
    }

    /** The dates the keyword may stand for, read in the system's date order; empty when it is no date. */
    SearchDate[] parseDates(String format) {
        Matcher m = DATE.matcher(mKey);
        if (!m.matches()) {
            return new SearchDate[0];
        }
        ArrayList<Integer> parts = new ArrayList<Integer>();
        for (int i = 1; i <= 3; i++) {
            if (m.group(i) != null) {
                parts.add(Integer.parseInt(m.group(i)));
            }
        }
        if (parts.size() == 1) {
            int v = parts.get(0);
            // A lone number is read as a year only when it is above 31. "2012" gives year 2012,
            // while "15" is no date.
            return v > 31 ? new SearchDate[] {new SearchDate(v, 0, 0, format)} : new SearchDate[0];
        }
        // The fields in the system's order, without the ones the keyword leaves out at the end.
        int y = 0, mo = 0, d = 0;
        // Reduces the format to its field order, so "MM/dd/yyyy" becomes "Mdy".
        String order = format.replaceAll("[^yMd]", "").replaceAll("(.)\\1+", "$1");
        if (parts.size() == 2) {
            order = order.replace("y", "");
            if (parts.get(0) > 31 || parts.get(1) > 31) {
                // With two parts the year is dropped, so "11/26" under "Mdy" gives month 11 and
                // day 26. If either part is above 31, the parts are read as month and year in the
                // format's order instead, so "11/2012" gives month 11 and year 2012.
                order = format.indexOf('y') < format.indexOf('M') ? "yM" : "My";
            }
        }
        // Fields that have no matching part stay 0. For example, "11/26/2012" under "Mdy" sets
        // month 11, day 26 and year 2012.
        for (int i = 0; i < parts.size() && i < order.length(); i++) {
            char f = order.charAt(i);
            if (f == 'y') {
                y = parts.get(i);
            } else if (f == 'M') {
                mo = parts.get(i);
            } else {
                d = parts.get(i);
            }
        }
        // Only month and day are range-checked. "26/11/2012" under "Mdy" gives month 26 and so no
        // date, while a 0 field passes.
        if (mo > 12 || d > 31) {
            return new SearchDate[0];
        }
        return new SearchDate[] {new SearchDate(y, mo, d, format)};
    }

    private boolean matches(Collection c, String lowerKey, SearchDate[] dates) {
        String name = c.getName();
        if (name != null && name.toLowerCase(Locale.getDefault()).contains(lowerKey)) {
            return true;
        }
        // A date match applies only to timeline collections that have a date name, and the test
        // itself is left to searchByDate.
        return dates.length > 0 && c instanceof TimelineCollection && c.getDateName() != null
                && ((TimelineCollection) c).searchByDate(dates);
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (mCallback != null) {
            mCallback.onSearchTaskStateChange(mIdentify, mTaskId, STATE_SEARCHING, mKey);
        }
        if (mKey.length() > 0) {
            ArrayList<Collection> all = mService.getSearchCacheCollectionList(mIdentify, true);
            SearchDate[] dates = parseDates(systemDateFormat(mContext));
            String lowerKey = mKey.toLowerCase(Locale.getDefault());
            ArrayList<Collection> chunk = new ArrayList<Collection>();
            // Starts at -1, so the first match triggers a send of the empty batch, and send
            // ignores it.
            int chunkType = -1;
            for (Collection c : all) {
                if (mStopped) {
                    break;
                }
                if (c == null || !matches(c, lowerKey, dates)) {
                    continue;
                }
                // For example, with a period of 20, source types 3, 3, 5 give one batch of two
                // type-3 items, and then a type-5 batch starts. Each batch's type is its items'
                // source type.
                if (chunkType != c.getSourceType() || chunk.size() >= mUpdatePeriod) {
                    send(chunkType, chunk);
                    chunk = new ArrayList<Collection>();
                    chunkType = c.getSourceType();
                }
                chunk.add(c);
            }
            // Sends the last partial batch; after a stop, send drops it.
            send(chunkType, chunk);
        }
        if (mCallback != null) {
            // Reports stopped whenever the flag is set, even if the loop had already finished.
            mCallback.onSearchTaskStateChange(mIdentify, mTaskId, mStopped ? STATE_STOPPED : STATE_DONE, mKey);
        }
        return null;
    }

    private void send(int tagType, ArrayList<Collection> chunk) {
        // Empty batches send nothing, as do batches after a stop or with no callback set.
        if (!chunk.isEmpty() && !mStopped && mCallback != null) {
            mCallback.onGetSearchResult(mIdentify, mTaskId, tagType, mKey, chunk);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mCallback != null) {
            mCallback.onSearchTaskComplete(mIdentify, mTaskId);
        }
    }

    @Override
    protected void onCancelled() {
        if (mCallback != null) {
            mCallback.onSearchTaskComplete(mIdentify, mTaskId);
        }
    }
}
