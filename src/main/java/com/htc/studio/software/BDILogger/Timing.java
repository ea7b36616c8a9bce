package com.htc.studio.software.BDILogger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * Uses timers to track how long an action lasts.<br>
 * Typical use case: <br>
 * 1. If you want to know how long the App stay in foreground, you can start a timer when the App is on the foreground, stop the timer when the App leave the foreground .<br>
 * 2. If you want to know the duration between 2 actions, you can start a timer in 1st action and stop it in 2nd action.<br>
 *<br>
 * 
 * Use {@link Timing#createAndStart createAndStart(label, errorTimeout, tracker)} to create a Timing object and start it.<br>
 * Only one started Timing object per label can exist at the same time.<br>
 * A started Timing object can be found again by {@link Timing#get get(label)}.<br>
 * Stop it with {@link Timing#stop stop()}, or with {@link Timing#stopAndSendLog stopAndSendLog()} to also send a Timing log.<br>
 *<br>
 * 
 * The errorTimeout must be greater than zero. <br>
 * If the Timing is not stopped before the errorTimeout, a timeout error log is sent. <br>
 *<br>
 * 
 * You can give a "Tracker" to send the Timing Log. <br>
 * If the Tracker parameter is null, the default Tracker of BDILogger.getInstance() is used.<br>
 *<br>
 */
public class Timing {

    /**
     * One started Timing per label, process-wide. All access goes through static synchronized
     * methods because the timer thread also removes entries.
     */
    private static final Map<String, Timing> mTimingMap = new LinkedHashMap<String, Timing>();

    private long mTimestampStart;

    private String mLabel;

    private int mErrorTimeoutInMillisecond;

    private TimerTask mTimerTask;

    private Timer mTimer;

    private Tracker mTracker;

    /**
     * create a Timing Object.
     * @param label String - the name of the duration.
     * @param errorTimeoutInMillisecond The timeout value for the duration.<br>
     * If the Timing is not stopped before the timeout, a Timeout error will be reported automatically. The value must be greater than zero.<br>
     * The errorTimeout should set to a suitable value to ensure that it covers all possibilities for the duration.
     * @param trackerToSendLog - The Tracker Object, used to send the Timeout error or Timing log.
     * If this parameter is null, the default Tracker of BDILogger is used.<br>
     */
    Timing(String label, int errorTimeoutInMillisecond, Tracker trackerToSendLog) {
        // An invalid argument leaves mLabel null, so stop() on such an object reports it as
        // already stopped.
        if (label == null || label.equals("") || errorTimeoutInMillisecond <= 0) {
            Log.eDebug("Timing: create Timing fail!!"
                       + ", label=" + label
                       + ", errorTimeout=" + errorTimeoutInMillisecond);
        } else {
            if (trackerToSendLog == null) {
                BDILogger logger = BDILogger.getInstance();
                if (logger == null) {
                    Log.throwException("Please call BDILogger.getInstance(context) to create BDILogger before creating Timing objects."
                                       + " Or set a non-null trackerToSendLog.");
                    // Without a BDILogger instance a NoopTracker is used, so mTracker is not left
                    // null.
                    trackerToSendLog = new NoopTracker();
                } else {
                    trackerToSendLog = logger.getDefaultTracker();
                }
            }

            mTracker = trackerToSendLog;
            mLabel = label;
            mErrorTimeoutInMillisecond = errorTimeoutInMillisecond;
        }
    }

    /**
     * Start a timer on Timing object.
     * @see Timing
     */
    private boolean start() {
        Log.vDebug("Timing: start()."
                        + " label=" + mLabel
                        + ", timeout="+ mErrorTimeoutInMillisecond + " milliseconds.");
        mTimerTask = new NotInForegroundTimerTask();
        // Each Timing gets its own Timer thread named after the label; stop() cancels it.
        mTimer = new Timer(mLabel);
        // Timer.schedule rejects a negative delay; the checks on errorTimeout require at least 1
        // ms.
        mTimer.schedule(mTimerTask, mErrorTimeoutInMillisecond);
        mTimestampStart = System.currentTimeMillis();

        return true;
    }

    /**
     * The stop function.
     * This function does the following tasks:<br>
     * 1. Computes the duration of the duration.<br>
     * 2. Stops the timer.<br>
     * @return null if stop fail, or the duration if stop success.
     * @see Timing
     */
    public synchronized Long stop() {
        Long duration= null;

        // removeTimingFromMap clears mLabel, so a second stop, or a stop after the timeout fired,
        // ends here and returns null.
        if (mLabel == null) {
            Log.e("This Timing object is already stopped."
                  + " Please use Timing.createAndStart() to start another Timing object.");
        } else if (mTimer == null) {
            Log.eDebug("Timing: stop() Error. Timer and Tracker is not initialized.");
        } else {
            duration = System.currentTimeMillis() - mTimestampStart;
            // Cancelling discards the pending timeout task, so no timeout error follows a normal
            // stop.
            mTimer.cancel();

            Log.vDebug("Timing: stop()."
                       + " label="+ mLabel
                       + ", duration=" + duration + " milliseconds");
            removeTimingFromMap(mLabel);

        }
        return duration;
    }

    /**
     * Stop the Timing and send a Timing Log. 
     * @return null if stop fail, or the duration if stop success.
     * @see Timing
     */
    public Long stopAndSendLog() {
        // Captured before stop(), which clears mLabel.
        String label = mLabel;
        Long duration = stop();
        if (duration != null) {
            sendTimingLog(duration, label);
        }
        return duration;
    }

    private void sendTimeoutError() {
        // Reports the configured timeout as the timing value, not a measured duration.
        BDILog log = BDILogBuilder.createEvent("_Timing", "timeout", mLabel,
                    /*count*/null)
                .addTiming(mErrorTimeoutInMillisecond)
                .build();
        mTracker.send(log);
    }

    private void sendTimingLog(long duration, String label) {
        BDILog log = BDILogBuilder.createEvent("_Timing", "stop", label,
                /*count*/null)
                .addTiming(duration)
                .build();
        mTracker.send(log);
    }

    /**
     * Creates and return the timing object.<br>
     * Also, the Timer will be started automatically.
     * @param label String - You can name a duration and set the name to label <br>
     * @param errorTimeout The timeout value for the duration.<br>
     * If the timer timeout, a timeout error will report automatically.<br>
     * The errorTimeout should set to a suitable value to ensure that it cover the real use case.<br>
     * @param trackerToSendLog - The Tracker Object, used to send the Timeout error log.
     *<br>
     * @return null if create Timing object fail , or the Timing object if create success.
     */
    public static synchronized Timing createAndStart(String label, int errorTimeout, Tracker trackerToSendLog) {
        Timing timing = null;
        if (label == null || label.equals("") || errorTimeout <= 0) {
            Log.e("Timing: createAndStart() parameter invalid!!"
                  + ", label=" + label
                  + ", errorTimeout=" + errorTimeout);
        } else {
            // A label still running blocks a new Timing until it is stopped or times out.
            timing = mTimingMap.get(label);
            if (timing != null) {
                Log.e("Timing: createAndStart() is ignored. Because this label is already exist."
                      + " label=" + label);
                timing = null;
            } else {
                timing = new Timing(label, errorTimeout, trackerToSendLog);
                // Put in the map before starting, so the timeout task can find and remove it.
                mTimingMap.put(label, timing);
                Log.vDebug("Timing: duration map count=" + mTimingMap.size());
                timing.start();
            }
        }
        return timing;
    }

    /**
     * Get a Timing object according to name
     * @param name parameter specified the name of the Timing that you require
     * @return the Timing object if find a name in the store or null if name not exist in the store.
     */
    public static synchronized Timing get(String name) {
        Timing timing = mTimingMap.get(name);
        if (timing == null) {
            Log.e("Timing: get() Error. label not exist."
                  + " label=" + name);
            timing = null;
            }
        return timing;
    }

    private static synchronized void removeTimingFromMap(String label) {
        Timing timing = mTimingMap.remove(label);
        if (timing == null) {
            Log.eDebug("Timing: removeTimingFromMap(). label not exitst."
                       + " label=" + label);
        }
        Log.vDebug("Timing: duration log count="
                               + mTimingMap.size());
        if (timing != null) {
            // A null label marks this object stopped for later stop() calls.
            timing.mLabel = null;
        }
    }

    private class NotInForegroundTimerTask extends TimerTask {
        @Override
        public void run() {
            synchronized (Timing.this) {
                if (mLabel == null) {
                    return;
                }
                Log.throwException ("Timing: Error Timeout. "
                                    + "Please remember to stop any Timing that you started."
                                    + " Or use a longer timeout value." 
                                    + " duration label=" + mLabel
                                    + ", timeout=" + mErrorTimeoutInMillisecond);

                // Runs on the Timer thread; after removal the label can be started again with
                // createAndStart.
                sendTimeoutError();
                removeTimingFromMap(mLabel);
                mTimer.cancel();
            }
        }
    }
}
