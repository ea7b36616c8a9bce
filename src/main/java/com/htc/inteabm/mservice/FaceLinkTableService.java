/*
 * Rebuilds a face link table in the background by running FaceLearner's second identification
 * phase on an IntentService worker, then broadcasting a reload action. A static reference-counted
 * partial wake lock, held at most ten minutes per acquire, keeps the CPU awake from the start
 * request until onHandleIntent releases it. Intents are redelivered after the process is killed.
 */
package com.htc.inteabm.mservice;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.htc.inteabm.learner.FaceLearner;

public class FaceLinkTableService extends IntentService {
    private String TAG = "FaceLinkTableService";
    private static final String LOCK_NAME = "VisualSearch_600";

    public FaceLinkTableService() {
        super(FaceLinkTableService.class.getSimpleName());
        setIntentRedelivery(true);

    }

    private static volatile PowerManager.WakeLock lockStatic = null;

    /**
     * Synchronized so concurrent callers share one lock object instead of each creating their own.
     */
    synchronized private static PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            lockStatic.setReferenceCounted(true);
        }
        return (lockStatic);
    }

    /**
     * Acquires before starting so the CPU stays awake between this call and onStartCommand.
     */
    public static void startYourService(Context ctxt, Intent i) {
        getLock(ctxt.getApplicationContext()).acquire(600000L);
        ctxt.startService(i);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager.WakeLock wl = getLock(getApplicationContext());
        // Acquires when nothing holds the lock, as after a process restart, or on redelivery; a
        // normal start after startYourService adds no extra count.
        if (!wl.isHeld() || (flags & START_FLAG_REDELIVERY) != 0) // i.e.
            // restart
            // from
            // killed
            wl.acquire(600000L);
        super.onStartCommand(intent, flags, startId);
        return (START_REDELIVER_INTENT);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Failures are only logged and the reload broadcast is skipped, but the finally block
        // still releases one count.
        try {

            Log.i(TAG, "Start creating FaceLinkTable");
            FaceLearner FL = new FaceLearner(FaceLinkTableService.this, false);
            FL.phaseTwoIdentification();
            sendBroadcast(new Intent("com.htc.visual_search.RELOAD_FACELINKTABLE"));
            Log.i(TAG, "Finish creating FaceLinkTable");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            PowerManager.WakeLock wl = getLock(getApplicationContext());
            if (wl.isHeld()) {
                wl.release();
            }
        }
    }

    public static boolean isFaceTableServiceRunning(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (FaceLinkTableService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
