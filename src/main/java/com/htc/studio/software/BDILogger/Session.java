/*
 * Tracks one session, either an activity session or a custom category session, giving it a random
 * UUID and start time on start. When it ends, a "_session"/"stop" event with the duration is sent
 * through the tracker. Custom sessions end as soon as stop is called. Activity sessions end only
 * when a timer fires bl_activitySessionTimeout seconds after stop, and a start before then cancels
 * the timer and keeps the same session. Methods that change state are synchronized because the
 * timer fires on its own thread.
 */
package com.htc.studio.software.BDILogger;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

class Session {
    private final boolean mIsActivitySession;
    private final Tracker mTracker;
    private final int mActivitySessionTimeout;
    private String mId = null;
    private boolean mStarted = false;
    private long mStartTime = 0L;
    private String mCategory = null;
    private Timer mTimer;
    private TimerTask mTimerTask;

    public Session(boolean isActivitySession, Tracker tracker, Context context) {
        this.mIsActivitySession = isActivitySession;
        this.mTracker = tracker;
        if(this.mIsActivitySession) {
            ParameterLoader pl = new ParameterLoader(context);
            // The timeout is read from the bl_activitySessionTimeout parameter with a default of
            // 30 seconds; custom sessions use 0.
            this.mActivitySessionTimeout = pl.getInt("bl_activitySessionTimeout", 30);
        } else {
            this.mActivitySessionTimeout = 0;
        }

    }

    public boolean isActivitySession() {
        return this.mIsActivitySession;
    }

    public String getId() {
        return this.mId;
    }

    public String getCategory() {
        return this.mCategory;
    }

    /**
     * Any pending stop timer is cancelled first. A started activity session keeps its id, which
     * merges quick activity switches into one session. A custom session continues for the same
     * category, while a different category stops the old session, sending its stop log, before
     * starting a new one.
     */
    public synchronized void start(String category) {
        this.clearExistingTimer();
        if(this.mStarted) {
            if(this.mIsActivitySession || category.equals(this.mCategory)) {
                return;
            }

            this.stop();
        }
        this.mStarted = true;
        this.mStartTime = System.currentTimeMillis();
        this.mId = UUID.randomUUID().toString();
        this.mCategory = category;
        Log.dDebug("Session: start. isActivitySession=" + this.mIsActivitySession + ", id=" + this.mId + ", category=" + this.mCategory);
    }

    public synchronized void stop() {
        if(this.mStarted) {
            Log.dDebug("Session: stop. isActivitySession=" + this.mIsActivitySession + ", id=" + this.mId + ", category=" + this.mCategory);
            // For activity sessions, stopping only arms the timer, and mStarted stays true until
            // the timer fires.
            this.restartStopTimer();
            if(!this.mIsActivitySession) {
                this.stopRightNow();
            }
        }
    }

    private synchronized void stopRightNow() {
        this.mStarted = false;
        long stoptime = System.currentTimeMillis();
        Log.dDebug("Session: stopRightNow. isActivitySession=" + this.mIsActivitySession + ", id=" + this.mId + ", category=" + this.mCategory);
        // The duration is in milliseconds and, for activity sessions, includes the wait: started
        // at t, stopped at t+60 s with the default timeout, the timer fires at t+90 s and reports
        // 90000.
        this.sendSessionStopLog(stoptime - this.mStartTime);
        this.mId = null;
    }

    private void sendSessionStopLog(long sessionDuration) {
        // The event value carries the timeout in seconds, which is 0 for custom sessions.
        BDILog l = BDILogBuilder.createEvent("_session", "stop", (String)null, Long.valueOf((long)this.mActivitySessionTimeout))
                .addTiming(sessionDuration)
                .build();
        this.mTracker.send(l);
    }

    private synchronized void restartStopTimer() {
        if(this.mIsActivitySession) {
            this.clearExistingTimer();
            this.mTimerTask = new Session.NotInForegroundTimerTask();
            // A new Timer thread is created for each stop; stopRightNow then runs on that thread.
            this.mTimer = new Timer("waitForActivityStart");
            this.mTimer.schedule(this.mTimerTask, this.mActivitySessionTimeout * 1000L);
        }
    }

    /**
     * Cancels only the Timer; mTimerTask is left as it is and replaced at the next restart.
     */
    private synchronized void clearExistingTimer() {
        if(this.mIsActivitySession) {
            if(this.mTimer != null) {
                this.mTimer.cancel();
                this.mTimer = null;
            }
        }
    }

    private class NotInForegroundTimerTask extends TimerTask {
        private NotInForegroundTimerTask() {
        }

        public void run() {
            Log.dDebug("Session: TimerTask run");
            Session.this.stopRightNow();
        }
    }
}
