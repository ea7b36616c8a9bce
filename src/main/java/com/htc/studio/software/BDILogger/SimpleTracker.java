/*
 * Adds common fields to each log and hands it to the sending thread. send() first checks that the
 * logger is enabled and that a token-bucket throttle allows the log. It then fills in the record
 * timestamp, tracker id, session, serial number, user info and screen orientation before the
 * payload goes to ULoggerThread. The first activityStart or customSessionStart call fixes which
 * kind of session the tracker runs, and after that only the matching pair of methods is accepted.
 * Activity start times sit in a two-entry map, and stopping the last tracked activity stops the
 * session. If configured, construction installs a chained uncaught-exception reporter, and close()
 * removes it again.
 */
package com.htc.studio.software.BDILogger;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.htc.studio.bdi.log.BDIPayload;
import com.htc.studio.bdi.log.ClientPayload;
import com.htc.studio.bdi.log.Screen;
import com.htc.studio.bdi.log.Timestamp;
import com.htc.studio.bdi.log.User;

import java.util.LinkedHashMap;
import java.util.Map;

class SimpleTracker implements Tracker {
    /**
     * Tokens are counted in elapsed milliseconds, so a full bucket holds 120000 / 2000 = 60 sends
     * that can go out back to back.
     */
    private static final long MAX_TOKENS = 120000L; // Max number of tokens that can be saved up.
    /**
     * Each send costs this many tokens, and the bucket refills at one token per millisecond, so
     * steady traffic is limited to one send every two seconds.
     */
    private static final long TIME_PER_TOKEN_MILLIS = 2000L; // One token per two seconds.
    /**
     * This counter is static, so every SimpleTracker shares it; starting at -1 makes the first
     * getSerialNum() return 0.
     */
    private static long mSerialNum = -1L;

    /**
     * The Tracker object is closed. It cannot be used to send Log
     */
    private volatile boolean mIsTrackerClosed = false;

    /**
     * Stays null when the constructor rejects its arguments.
     */
    private final Context mContext;

    /**
     * The tracker id of BDIPayload
     */
    private final String mTrackerId;

    /* Closes trackers and tells whether the logger is enabled. */
    private final TrackerHandler mHandler;

    /**
     * Handle all requests to send data to the remote Logger server and request BDIPolicy.
     */
    private volatile ULoggerThread mThread;

    /**
     * Supplies the uncaught-exception flag at construction and per-activity labels in
     * sendScreenStopLog().
     */
    private final ParameterLoader mParameterFetcher;

    /* Default handler installed by this tracker, and the one it replaced. */
    private Thread.UncaughtExceptionHandler mExceptionReporter;
    /**
     * Restored as the default handler in close(), but only if this tracker's reporter is still the
     * default.
     */
    private Thread.UncaughtExceptionHandler mPreviousHandler;

    /**
     * Token bucket variables.
     */
    private long mTokens =  MAX_TOKENS;

    /* Time of the last token bucket refresh. */
    private long mLastTrackTime;

    /**
     * Null until the first activityStart or customSessionStart; the kind of session created then
     * decides which start/stop pair is allowed.
     */
    private Session mSession = null;

    /**
     * Kept as a builder and rebuilt into a fresh User for every log that has no user of its own.
     */
    private User.Builder mUserInfo = null;

    /**
     * Auto track activity start/stop time.
     * mActivityMap key=activity name, value=start time
     */
    private final Map<String, Long> mActivityMap = new LimitSizeHashMap<String, Long>();

    /**
     * SimpleTracker Constructor
     * Initializes Tracker defaults.
     * @param trackingId      String tracking id.
     * @param handler         TrackerHandler object.
     * @param thread          ULoggerThread is sending thread.
     * @param context         application context
     */
    public SimpleTracker(String trackingId, TrackerHandler handler, ULoggerThread thread,
                            Context context) {
        Log.dDebug("new SimpleTracker, id=" + trackingId);

        // If any argument is null, the fields stay null and mThread is never set, so no parameters
        // are loaded and no exception reporter is installed.
        if ((trackingId == null) || (handler == null) || (thread== null) || (context == null)) {
            Log.e("Error: SimpleTracker. cannot create SimpleTracker.",
            new IllegalArgumentException("trackingId cannot be null"));
            mHandler = null;
            mTrackerId = null;
            mContext = null;
            mParameterFetcher = null;
        } else {
            this.mHandler = handler;
            this.mTrackerId = trackingId;
            this.mThread = thread;
            this.mContext = context;
            this.mParameterFetcher = new ParameterLoader(mContext);
            // Must run after mParameterFetcher and mContext are assigned, because it reads both.
            loadParameters();
        } 
    }

    private void loadParameters() {
        boolean bReportUncaughtExceptions = mParameterFetcher
                .getBoolean(ULoggerConstants.CONF_REPORT_UNCAUGHT_EXCEPTIONS);

        Log.dDebug("loadParameters(), ReportUncaughtExceptionsEnabled="
                + bReportUncaughtExceptions);

        if (bReportUncaughtExceptions) {
            // Register an ExceptionReporter as default handler, chained to the current default handler (if any).
            Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            ExceptionReporter exceptionReporter =
                    new ExceptionReporter(this,
                                            ULoggerServiceManager.getInstance(mContext),
                                            previousHandler);

            // This replaces the process-wide default handler; previousHandler was captured just
            // before so the reporter can chain to it.
            Thread.setDefaultUncaughtExceptionHandler(exceptionReporter);
            mExceptionReporter = exceptionReporter;
            mPreviousHandler = previousHandler;

        }
    }
    
    @Override
    public void close() {
        // Set first so that any send() after this point is rejected.
        mIsTrackerClosed = true;
        // Only restores the old handler if the default is still this tracker's reporter, so a
        // handler installed later by other code is not overwritten.
        if (mExceptionReporter != null
                && Thread.getDefaultUncaughtExceptionHandler() == mExceptionReporter) {
            Thread.setDefaultUncaughtExceptionHandler(mPreviousHandler);
        }
        mExceptionReporter = null;
        mPreviousHandler = null;
        mHandler.closeTracker(this);
    }

    @Override
    public void setUserInfo(String userId, String userName, String userEmail, String userProvider) {
        // A new builder each time, so this call fully replaces earlier info: setUserInfo("42",
        // null, null, null) drops a name set before. Null arguments are left unset.
        User.Builder info = new User.Builder();
        if (userId != null)
            info.id(userId);
        if (userName != null)
            info.name(userName);
        if (userEmail != null)
            info.email(userEmail);
        if (userProvider != null)
            info.provider(userProvider);
        
        mUserInfo = info;
    }
    
    @Override
    public void clearUserInfo() {
        mUserInfo = null;
    }
    
    @Override
    public void activityStart(Activity activity) {
        activityStart(activity.getClass().getCanonicalName());
    }
    
    @Override
    public void activityStop(Activity activity) {
        activityStop(activity.getClass().getCanonicalName());
    }
    
    @Override
    public void activityStart(String activityClassName) {
        if (mSession == null) {
            // Activity sessions get the context; custom sessions are created without one.
            mSession = new Session(true, this, mContext);
        } else {
            // Once the tracker has been used for a custom session, activity calls are refused and
            // nothing is recorded.
            if (!mSession.isActivitySession()) {
                Log.throwException("Error: activityStart(). The tracker already is used to "
                        + "call customSessionStart/Stop, it can't be used to call activityStart/Stop. "
                        + "Please create another tracker to call activityStart/Stop");
                return;
            }
        }

        Log.dDebug("Tracker: activityStart. activityName=" + activityClassName);
        // The session is started on every activityStart, always with a null category.
        mSession.start(null);
        // Putting the same name again overwrites its earlier start time; the put can also evict
        // the oldest entry (see LimitSizeHashMap).
        mActivityMap.put(activityClassName, System.currentTimeMillis());
    }
    
    @Override
    public void activityStop(String activityClassName) {
        if (mSession == null) {
            // activityStop() is called when activityStart() is not called yet.
            Log.throwException("Error: activityStop(). activityStart() is not called yet.");
        } else  if (!mSession.isActivitySession()) {
            // The tracker is not supposed to call activityStart() and activityStop().
            Log.throwException("Error: activityStop(). The tracker is already used to "
                    + "call customSessionStart/Stop, it can't be used to call activityStart/Stop. "
                    + "Please create another tracker to call activityStart/Stop");
        } else {
            Long startTimestamp = mActivityMap.get(activityClassName);
            if (startTimestamp == null) {
                // the tracker has not call activityStart to track this activity.
                Log.throwException("Error: activityStop(). The activity " + activityClassName + 
                        " never start, it can't be stopped. The other possible reason of this error"
                        + " is you start the other two activities before this activities stopped.");
            } else {
                Log.dDebug("Tracker: activityStop. activityName=" + activityClassName);
                long stopTimestamp = System.currentTimeMillis();
                // For example, a start at 1000 ms and a stop at 4500 ms gives a duration of 3500
                // ms.
                long duration = stopTimestamp - startTimestamp;
                sendScreenStopLog(duration, activityClassName);
                mActivityMap.remove(activityClassName);
                // The session stops only when no tracked activity remains: after A and B start,
                // stopping A leaves the session running until B stops.
                if (mActivityMap.size() == 0) {
                    // all the Activity are stop;
                    mSession.stop();
                }
            }
        }
    }
    
    @Override
    public void customSessionStart(String category) {
        if (mSession == null) {
            // The first call fixes this tracker to custom sessions; the session gets a null
            // context.
            mSession = new Session(false, this, null);
        } else {
            if (mSession.isActivitySession()) {
                Log.throwException("Error: sessionStart(). The tracker already called "
                        + "activityStart/Stop, it can't use SessionStart/Stop. Please create another "
                        + "tracker to call SessionStart/Stop");
                return;
            }
        }
        Log.dDebug("Tracker: sessionStart. category=" + category);
        mSession.start(category);
    }

    @Override
    public void customSessionStop() {
        if (mSession == null) {
            // sessionStop() is called when sessionStart() is not called yet.
            Log.throwException("Error: sessionStop(). sessionStart() is not called yet.");
        } else {
            if (mSession.isActivitySession()) {
                Log.throwException("Error: sessionStop(). The tracker already called "
                        + "activityStart/Stop, it can't use SessionStart/Stop. Please create another "
                        + "tracker to call SessionStart/Stop");
            } else {
                Log.dDebug("Tracker: sessionStop. category=" + mSession.getCategory());
                mSession.stop();
            }
        }
    }

    @Override
    public void send(BDILog log) {
        // Checked before a serial number is taken, so logs dropped while the logger is off use no
        // numbers.
        if (!mHandler.getEnableLogger()) {
            Log.iDebug("Tracker.send(), BDILogger is being turned off."
                    + " Log will not be sent.");
            return;
        }

        // Taken before the null, closed and throttle checks, so rejected or throttled logs still
        // use a number and leave gaps in the sequence.
        long serialNum = getSerialNum();
        if (log == null) {
            Log.throwException("Error: send(). Cannot send a null log !!!!");
        } else if (mIsTrackerClosed) {
            Log.throwException("Error: send(). This Tracker is closed. It can't be used to send log.");
        } else {
            if (tokensAvailable()) {
                Log.dDebug("Tracker.send(), trackingId=" + mTrackerId);
                // The fill steps below all work on the builder returned by the log, one after
                // another.
                BDIPayload.Builder payload = log.getPayload();
                fillRecordTimestamp(payload);
                fillTrackerInfo(payload);
                // Must run before fillScreenOrientation, which reads payload.client and rebuilds
                // it.
                fillSessionInfo(payload);
                fillSerialNumber(payload, serialNum);
                fillUserInfo(payload);
                fillScreenOrientation(payload);
                mThread.send(payload);
            } else {
                Log.wDebug("Too many hits sent too quickly, throttling invoked.");
            }
        }
    }
    
    private void fillRecordTimestamp(BDIPayload.Builder payload) {
        Timestamp.Builder info = BDILogFillingHelper.fillTimestamp();
        payload.record(info.build());
    }
    
    private void fillTrackerInfo(BDIPayload.Builder payload) {
        payload.tracker(mTrackerId);
    }
    
    private void fillSessionInfo(BDIPayload.Builder payload) {
        if (mSession != null) {
            com.htc.studio.bdi.log.Session.Builder sessionInfo =
                    BDILogFillingHelper.fillSessionInfo(mSession.getId(),
                                                                mSession.getCategory());
            if (sessionInfo != null) {
                // Adds the session to whatever client section the payload already has, which may
                // be null.
                ClientPayload.Builder clientpayload = BDILogFillingHelper.appendToClientPayload(
                        payload.client, sessionInfo, null, null, null);
                payload.client(clientpayload.build());
            }
        }
    }
    
    private void fillSerialNumber(BDIPayload.Builder payload, long serialNum) {
        payload.sn(serialNum);
    }
    
    private void fillUserInfo(BDIPayload.Builder payload) {
        // A user already set on the log wins over the tracker's user info.
        if (payload.user == null && mUserInfo != null)
            payload.user(mUserInfo.build());
    }

    private void fillScreenOrientation(BDIPayload.Builder payload) {
        // Orientation is written only when the log already has a client screen section; otherwise
        // nothing is added.
        if (payload.client != null && payload.client.screen != null) {
            ClientPayload.Builder clientInfo = new ClientPayload.Builder(payload.client);
            Screen.Builder info = new Screen.Builder(payload.client.screen);
            // Orientations other than portrait and landscape are stored as this empty string.
            String strOrientation = "";
            int mode = mContext.getResources().getConfiguration().orientation;
            switch (mode) {
                case Configuration.ORIENTATION_PORTRAIT:
                    strOrientation = "portrait";
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    strOrientation = "landscape";
                    break;
                default:
                    break;
            }
            info.orientation(strOrientation);
            clientInfo.screen(info.build());
            payload.client(clientInfo.build());
        }
    }

    /**
     * @return whether there are enough tokens to log an event or not.
     */
    synchronized boolean tokensAvailable() {
        // Refresh the token count.
        long timeNow = System.currentTimeMillis();
        // Refill at one token per elapsed millisecond, capped at MAX_TOKENS. For example, 0 tokens
        // plus 3000 ms gives 3000; a send then leaves 1000.
        if (mTokens < MAX_TOKENS) {
            long timePassed = timeNow - mLastTrackTime;
            // If the clock went backwards, timePassed is not positive and nothing is added.
            if (timePassed > 0)
                mTokens = Math.min(MAX_TOKENS, mTokens + timePassed);
        }

        // Updated on every call, including when the bucket is full, so idle time while full is
        // never counted later.
        mLastTrackTime = timeNow;

        if (mTokens >= TIME_PER_TOKEN_MILLIS) {
           mTokens = mTokens - TIME_PER_TOKEN_MILLIS;
           return true;
        }

        Log.wDebug("Excessive tracking detected.  Tracking call ignored.");
        return false;
    }

    private void sendScreenStopLog(long duration, String activityClassName) {
        // The activity class name is looked up as a configuration key to get a readable label,
        // falling back to the class name itself.
        String label = mParameterFetcher.getString(activityClassName);
        if (label == null) {
            label = activityClassName;
        }
        BDILog log = BDILogBuilder.createEvent("_activity", "stop", label, null)
                .addTiming(duration).build();
        // Goes through send(), so the logger-enabled check, throttling and field filling all apply
        // to this automatic log.
        send(log);
    }

    private static synchronized long getSerialNum() {
        // Wraps to 0 at Long.MAX_VALUE instead of overflowing to a negative number.
        if (mSerialNum == Long.MAX_VALUE) {
            mSerialNum = 0L;
        } else {
            mSerialNum++;
        }
        return mSerialNum;
    }

    /**
     * Fixed Size HashMap to make sure the map will not use a lot of memory.
     */
    class LimitSizeHashMap<K, V> extends LinkedHashMap<K, V> {
        /**
         * At most two activities are tracked at once; a third start evicts the entry inserted
         * earliest.
         */
        private static final int MAX_MAP_SIZE = 2;
        private static final long serialVersionUID = 1L;

        /**
         * LinkedHashMap calls this after each put. For example, with A and B tracked, starting C
         * drops A, and a later activityStop(A) then reports that A never started.
         */
        @Override
        protected boolean removeEldestEntry(Map.Entry<K,V> eldest) {
            // When a third activity starts before the others stop, the oldest start timestamp is dropped.
            if (size() > MAX_MAP_SIZE) {
                Log.throwException("Error: You start a new activity before the activity "
                        + eldest.getKey() + " is stopped. The start timestamp of " + eldest.getKey() + " is dropped.");
            }
            return (size() > MAX_MAP_SIZE);
        }
    }
}
