/*
 * Tracks charge and screen state in static flags and turns system events into background
 * processing checks. Power connected, screen off while charging, the alarm action and the invoke
 * action all start BGScheduledService with its check action under a 60-second wake lock. Power
 * disconnected stops BKMediaService unless it runs in the foreground and asks the service to
 * cancel its alarm. An instance built with a context, held as BGScheduledService.receiver,
 * registers itself for screen on and off events while charging.
 */
package com.htc.inteabm.mservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.util.Log;

import com.htc.inteabm.utils.Utils;

public class ProcessingStatusCheckReceiver extends BroadcastReceiver {
    private final String TAG = "ProcessingStatusCheckReceiver";

    public static final String INTENT_INVOKE_CHECK_STATUS = "com.htc.visual_search.INVOKE_CHECK_STATUS";

    /**
     * Held from startBackgroundProcessing until BGScheduledService calls available(), power is
     * disconnected, or 60 seconds pass.
     */
    private static PowerManager.WakeLock wl = null;

    /**
     * Changes only in onCharge and onDischarge; BGScheduledService reads it.
     */
    protected static boolean isCharging = false;

    /**
     * Written by checkCharge and by the screen on and off broadcasts.
     */
    protected static boolean isScreenOff = false;

    private Context mContext = null;

    public ProcessingStatusCheckReceiver() {

    }

    public ProcessingStatusCheckReceiver(Context context) {
        mContext = context;
    }

    /**
     * Releasing here ends the 60-second hold once the scheduled service has taken its own lock.
     */
    public static boolean available() {
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        return isCharging && isScreenOff;
    }

    public void checkCharge() {
        try {
            Intent BatteryStatus = null;
            boolean isScreenOn = ((PowerManager) mContext
                    .getSystemService(Context.POWER_SERVICE))
                    .isScreenOn();
            isScreenOff = !isScreenOn;
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            BatteryStatus = mContext.registerReceiver(null, ifilter);
            int status = BatteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS,
                    -1);
            // A full battery counts as charging, so a plugged-in device at 100 percent still
            // qualifies.
            boolean statusCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            if(statusCharging){
            	onCharge();
            }
            else{
            	onDischarge();
            }
            
            Log.i(TAG,
                    String.format(
                            "New EngineReceiver, checking charge status : charging: %s, screen off: %s",
                            statusCharging, isScreenOff));

        } catch (Throwable e) {
            // Any failure, such as a null battery intent, is logged and leaves isCharging
            // unchanged.
            Log.e(TAG, "error while finding battery status");
            // ignore wrongly get battery status
        }

    }

    /**
     * isCharging is set even without a context; the false result tells onReceive that no screen
     * receiver could be registered, so it starts processing directly. With a context, the shared
     * receiver is adopted if none exists and registered for screen on and off.
     */
    private synchronized boolean onCharge() {
        isCharging = true;
        if (mContext == null) {
            return false;
        }
        if (BGScheduledService.receiver == null) {
            BGScheduledService.receiver = this;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        mContext.registerReceiver(BGScheduledService.receiver, filter);
        return true;
    }

    private synchronized boolean onDischarge() {
        isCharging = false;
        if (mContext == null) {
            return false;
        }
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is caught and logged.
            mContext.unregisterReceiver(BGScheduledService.receiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "already unregister receiver");
        }
        return true;
    }

    /**
     * Replaces any previous lock with a fresh 60-second one, then starts BGScheduledService with
     * the check action; available() in that service releases this lock.
     */
    private void startBackgroundProcessing(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VisualSearch_60");
        wl.acquire(60000L);
        Intent i = new Intent(context, BGScheduledService.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction(BGScheduledService.INTENT_START_CHECK_STATUS);
        context.startService(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(!Utils.IsVisualSearchEnable()){
            Log.d(TAG,"Visual_search flag not open!!");
            return;
        }
        Log.v(TAG, "Action " + intent.getAction());
        if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
            Log.v(TAG, "POWER ON");
            // A receiver built without a context gets false here and starts a check at once.
            boolean existed = onCharge();
            if (!existed) {
                startBackgroundProcessing(context);
            }
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
            Log.v(TAG, "POWER OFF");
            onDischarge();
            if (BKMediaService.isBKServiceRunning(context)) {
                // A foreground BKMediaService keeps running on unplug.
                if (!BKMediaService.getIfForegroundService()) {
                    final Intent i = new Intent();
                    i.setClass(context, BKMediaService.class);
                    context.stopService(i);
                }
                Log.i(TAG, "Stop BKMediaService");
            }
            // A pending alarm is cancelled through BGScheduledService's cancel action.
            if (BGScheduledService.alarmset) {
                Intent i = new Intent(context, BGScheduledService.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setAction(BGScheduledService.INTENT_CANCEL_ALARM);
                context.startService(i);
            }
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            Log.v(TAG, "SCREEN ON");
            isScreenOff = false;
        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            Log.v(TAG, "SCREEN OFF");
            isScreenOff = true;
            // Screen off while charging is when both conditions of available() hold.
            if (isCharging) {
                startBackgroundProcessing(context);
            }
        } else if (BGScheduledService.INTENT_ALARM_TRIGGERED.equals(intent
                .getAction())) {
            startBackgroundProcessing(context);

        } else if (INTENT_INVOKE_CHECK_STATUS.equals(intent.getAction())) {
            if (isCharging) {
                Log.i(TAG, "Activity or service finish but some files not extracted,check status");
                startBackgroundProcessing(context);
            }
        }
    }

    /**
     * Removes the shared static receiver, not necessarily this instance; a missing registration is
     * logged.
     */
    public void unregisterAll() {
        if (mContext != null && BGScheduledService.receiver != null) {
            try {
                mContext.unregisterReceiver(BGScheduledService.receiver);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "already unregister receiver");
            }
        }
    }
}
