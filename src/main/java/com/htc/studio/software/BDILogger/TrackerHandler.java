package com.htc.studio.software.BDILogger;

/** What a tracker asks of the logger that made it. */
interface TrackerHandler {
    void closeTracker(Tracker tracker);

    boolean getEnableLogger();
}
