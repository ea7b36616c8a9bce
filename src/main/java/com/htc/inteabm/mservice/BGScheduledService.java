/*
 * Decides when background media processing may run, based on charge and screen state. onCreate
 * starts a private looper thread, waits for its handler, then builds the shared status receiver
 * and reads the current charge state. For the check action, onStartCommand starts BKMediaService
 * when the device is charging with the screen off. Otherwise it sets an alarm that re-enters
 * through ProcessingStatusCheckReceiver; the cancel action removes that alarm. Stop requests go
 * through the looper thread, and the static alarmset flag tells the receiver whether an alarm is
 * pending.
 */
package com.htc.inteabm.mservice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.htc.inteabm.utils.Utils;

public class BGScheduledService extends Service {

    public static final String TAG = "BGScheduledService";

    public static final String INTENT_START_CHECK_STATUS = "com.htc.visual_search.START_CHECK_STATUS";

    public static final String INTENT_ALARM_TRIGGERED = "com.htc.visual_search.ACTION_ALARM_TRIGGERED";

    public static final String INTENT_CANCEL_ALARM = "com.htc.visual_search.CANCEL_ALARM";

    /**
     * Set by setAlarm; cleared by cancelAlarm, when available() passes and when not charging.
     * ProcessingStatusCheckReceiver reads it on unplug.
     */
    public static boolean alarmset = false;

    private int sticky = START_STICKY;

    /**
     * Static, so each onStartCommand replaces it and onDestroy releases the last one created.
     */
    private static PowerManager.WakeLock wl;

    /**
     * Shared with ProcessingStatusCheckReceiver, whose onCharge registers it for screen events and
     * whose unregisterAll removes it.
     */
    public static ProcessingStatusCheckReceiver receiver;

    /**
     * Bound to the main thread, where the delayed alarm setup runs.
     */
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        AsyncTask lt = new AsyncTask() {

            @Override
            protected Object doInBackground(Object... params) {
                mLooper.start();
                return null;
            }

        };
        lt.execute();

        try {

            // wait until the looper thread has created its handler
            if (mLooper.cdl.getCount() > 0)
                mLooper.cdl.await();

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Replaces any earlier static receiver with one holding this service as its context, so
        // checkCharge can register it.
        receiver = new ProcessingStatusCheckReceiver(BGScheduledService.this);

        receiver.checkCharge();

    }

    LooperThread mLooper = new LooperThread();

    @Override
    public void onDestroy() {
        Log.i(TAG, "Destroy");
        if (receiver != null) {
            receiver.unregisterAll();
        }

        if (wl != null && wl.isHeld()) {
            wl.release();
        }

        // Ends the worker's Looper.loop; stop runnables posted afterwards no longer run.
        mLooper.mHandler.getLooper().quit();

        super.onDestroy();

    }

    public void post(Runnable r) {
        mLooper.mHandler.post(r);
    }

    /**
     * stopSelf(startId) stops the service only if startId is the newest start request, so an older
     * check finishing late does not end a newer one.
     */
    private void stop(final int startId) {
        mLooper.mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stop THIS specific startId
                BGScheduledService.this.stopSelf(startId);
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(!Utils.IsVisualSearchEnable()){
            Log.d(TAG,"Visual_search flag not open!!");
            stop(startId);
            return Service.START_NOT_STICKY;
        }
        Log.v(TAG, "Starting service");
        // A null intent comes from a sticky restart after the process was killed; nothing is
        // checked then.
        if (intent == null) {
            return sticky;
        }
        String action = intent.getAction();
        if (action == null) {
            return sticky;
        }

        // A new lock object is created on every call; each return path of the check action
        // releases its timed hold.
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VisualSearch_600");
        if (action.equals(INTENT_START_CHECK_STATUS)) {
            if (wl != null) {
                // hold wake lock for 10 minutes
                if (!wl.isHeld()) {
                    wl.acquire(600000L);
                }
            }

            try {
                // Pauses the calling thread 600 ms before available() reads the shared charge and
                // screen flags.
                Thread.sleep(600);
            } catch (InterruptedException e) {
            }
            // available() is true only while charging with the screen off; it also releases the
            // receiver's 60-second lock.
            if (ProcessingStatusCheckReceiver.available()) {
                // start or restart BKMediaService
                alarmset = false;
                final Intent newintent = new Intent();
                newintent.setClass(this, BKMediaService.class);
                if (!BKMediaService.isBKServiceRunning(this)) {
                    BKMediaService.resetAllStaticVar();
                    BKMediaService.SetExtractThreadCount(1);
                    BKMediaService.SetRegisterScreenOnReceiver(true);

                    startService(newintent);
                    Log.i(TAG, "Start new BKMediaService!");
                } else {
                    // stop BKMediaService and schedule a new check
                    this.stopService(newintent);
                    this.sendBroadcast(new Intent(
                            NotificationReceiver.User_Cancel_notifation));
                    Log.i(TAG, "BKMediaService still exist");
                    // After 2 seconds, on the main thread, an alarm is set for 60 seconds later to
                    // re-run this check.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            setAlarm(60,
                                    INTENT_ALARM_TRIGGERED);
                        }
                    }, 2000);
                }
            } else {
                // if it is charge, need to double check here
                if (ProcessingStatusCheckReceiver.isCharging) {
                    Intent batteryStatus = registerReceiver(null,
                            new IntentFilter("android.intent.action.BATTERY_CHANGED"));
                    int current = batteryStatus.getIntExtra(
                            BatteryManager.EXTRA_LEVEL, -1);
                    int total = batteryStatus.getIntExtra(
                            BatteryManager.EXTRA_SCALE, -1);
                    // A missing EXTRA_LEVEL or EXTRA_SCALE yields -1; then only screen state
                    // decides.
                    boolean unknownState = current < 0 || total < 0;
                    boolean batteryEnought = false;
                    if (!unknownState)
                        batteryEnought = (float) current / total > 0.7f;

                    // battery level too low or screen on: check again later
                    if ((!unknownState && !batteryEnought)
                            || !(ProcessingStatusCheckReceiver.isScreenOff)) {
                        // Retry in 600 seconds through the receiver's alarm action.
                        setAlarm(600,
                                INTENT_ALARM_TRIGGERED);

                        if (wl != null && wl.isHeld()) {
                            wl.release();
                        }
                        stop(startId);
                        return sticky;
                    }
                } else {
                    // if it is not charging, exit
                    stop(startId);
                    if (wl != null && wl.isHeld()) {
                        wl.release();
                    }
                    alarmset = false;

                    return sticky;
                }

            }
            stop(startId);
        } else if (action.equals(INTENT_CANCEL_ALARM)) {
            cancelAlarm(INTENT_ALARM_TRIGGERED);
            stop(startId);
        }
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        return sticky;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * sec * 1000L multiplies as long, so 600 gives 600000 ms without int overflow. The fixed
     * request code and action make this PendingIntent match the one cancelAlarm builds, and
     * setExact with a matching PendingIntent replaces any alarm already set. RTC does not wake a
     * sleeping device; the alarm is delivered at the next wake.
     */
    final void setAlarm(int sec, String INTENT) {
        long currentTimeInMillis = System.currentTimeMillis();
        long nextUpdateTimeMillis = currentTimeInMillis + sec * 1000L;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(getApplicationContext(),
                ProcessingStatusCheckReceiver.class);
        i.setAction(INTENT);
        PendingIntent pi = PendingIntent.getBroadcast(this,
                19887711, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setExact(AlarmManager.RTC,
                nextUpdateTimeMillis, pi);
        alarmset = true;
    }

    /**
     * Builds the same PendingIntent as setAlarm so AlarmManager.cancel removes the pending alarm,
     * then clears alarmset.
     */
    private void cancelAlarm(String INTENT) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(getApplicationContext(),
                ProcessingStatusCheckReceiver.class);
        i.setAction(INTENT);
        PendingIntent pi = PendingIntent.getBroadcast(this,
                19887711, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pi);
        alarmset = false;
    }
}
