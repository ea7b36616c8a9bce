/*
 * Records labelled time stamps after an instance is created and logs the gaps between them.
 * addTimeStamp appends a label and System.nanoTime to two parallel lists. printTime walks them in
 * order, each line showing the milliseconds since the previous stamp, or since creation for the
 * first. getGlobal lazily makes a shared instance, and resetGlobal drops it.
 */
package com.htc.zeroediting;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Time stamps along a named task (the global one spans the highlight screen's start); printTime
 * logs each step's time since the previous one.
 */
public class ZeroPerformance {
    private static final Logger LOG = Logger.getLogger(ZeroPerformance.class.getName());
    private static ZeroPerformance sGlobal;

    private final String mName;
    private final long mStart = System.nanoTime();
    private final List<String> mLabels = new ArrayList<String>();
    private final List<Long> mTimes = new ArrayList<Long>();

    public ZeroPerformance(String name) {
        mName = name;
    }

    public static synchronized ZeroPerformance getGlobal() {
        if (sGlobal == null) {
            sGlobal = new ZeroPerformance("global");
        }
        return sGlobal;
    }

    public static synchronized void resetGlobal() {
        sGlobal = null;
    }

    public synchronized void addTimeStamp(String label) {
        mLabels.add(label);
        mTimes.add(System.nanoTime());
    }

    public synchronized void printTime() {
        long previous = mStart;
        StringBuilder sb = new StringBuilder(mName);
        for (int i = 0; i < mLabels.size(); i++) {
            // Integer division truncates: a 2.9 ms gap prints as 2 ms.
            sb.append('\n').append(mLabels.get(i)).append(": ").append((mTimes.get(i) - previous) / 1000000).append(" ms");
            previous = mTimes.get(i);
        }
        LOG.info(sb.toString());
    }
}
