/*
 * Logs the elapsed milliseconds between successive check() calls. Each line is indented by a
 * nesting depth kept in a static counter, which all instances share and which the Meter.class lock
 * guards.
 */
package com.htc.album;

import android.util.Log;

public class Meter {
    private static String TAG="Meter";
    private long mStart;
    private static int mCounter = 0;
    private String subTag = " ";
    private boolean mLog;
    private boolean mOdd = true;

    public Meter(String tag) {
        this(tag, true);
    }

    public Meter(String tag, boolean log) {
        mStart = 0;
        synchronized (Meter.class) {
            mCounter++;
        }
        mLog = log;
        if (tag.length() > 0) subTag = tag;
    }

    protected void finalize() throws Throwable { 
        super.finalize(); 
        synchronized (Meter.class) {
            mCounter--;
            if (mCounter < 2) mCounter = 0;
        }
    } 

    public void check() {
        if (mLog) {
            int depth;
            synchronized (Meter.class) {
                // Alternate calls raise and then lower the shared depth, so a start/stop pair
                // indents nested meters. The first call only records the start time.
                if (mOdd) mCounter++;
                else mCounter--;
                depth = mCounter;
            }
            mOdd = !mOdd;
            long cur = System.currentTimeMillis();
            if (mStart == 0) {
                mStart = cur;
            } else {
                String count = " ";
                // Two spaces per depth level; for example, depth 3 adds six spaces after the
                // leading one.
                for (int i = 0; i < depth; i++) {
                    count += "  ";
                }
                Log.d(TAG, " "+count+subTag+" escaped : "+(cur-mStart)+" ms");
                mStart = cur;
            }
        }
    }
}
