package com.htc.album.util;

import android.os.HandlerThread;
import android.os.Process;

/**
 * The background thread on which state dumps run (one for the process, started on first use).
 */
public class TaskDumpThread extends HandlerThread {
    private static TaskDumpThread sThread = null;

    private TaskDumpThread() {
        super("TaskDumpThread", Process.THREAD_PRIORITY_BACKGROUND);
    }

    public static synchronized TaskDumpThread sInstance() {
        if (sThread == null) {
            sThread = new TaskDumpThread();
            sThread.start();
        }
        return sThread;
    }
}
