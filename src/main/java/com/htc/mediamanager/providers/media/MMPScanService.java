package com.htc.mediamanager.providers.media;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.utils.PermissionUtils;

/**
 * Brings the media manager's media table in line with the media store: a full pass on launch and
 * after a media scan, one row or one category after a change. The work runs on a worker thread;
 * when a pass is done it broadcasts com.htc.intent.action.MMP_SCAN_FINISHED. Without the storage
 * permission it asks the user for it instead.
 */
public class MMPScanService extends Service {
    private static final String TAG = "MMPScanService";

    /** The media store's scan state, as the media scanner's broadcasts tell it. */
    public enum StateMap {
        STATE_SCAN, STATE_FINISH
    }

    private static volatile StateMap sMediaProviderState = StateMap.STATE_FINISH;

    public static StateMap getMediaProviderState() {
        return sMediaProviderState;
    }

    public static void setMediaProviderState(StateMap state) {
        sMediaProviderState = state;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final Bundle extras = intent == null ? null : intent.getExtras();
        new Thread("MMPScan") {
            @Override
            public void run() {
                handle(getApplicationContext(), extras);
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    /** Runs one request: returns the number of rows written or removed. */
    static int handle(Context context, Bundle extras) {
        String action = extras == null ? null : extras.getString("action");
        LOG.D(TAG, "[handle] action = " + action);
        if (action == null) {
            return 0;
        }
        // Without the storage permission the media store cannot be read: the user is asked for it.
        if (!PermissionUtils.checkRequiredPermission(context)) {
            PermissionUtils.showNotification(context, null);
            return 0;
        }
        int count;
        if (action.equals("com.htc.mediamanager.MMPChange") && extras.getLong("MP_Sync_ID", 0) > 0) {
            count = MediaManagerProviderImpl.syncFromMediaStore(context, extras.getLong("MP_Sync_ID"));
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
            return 0;
        } else {
            count = MediaManagerProviderImpl.syncFromMediaStore(context, null);
        }
        String path = extras.getString("path");
        Intent done = new Intent("com.htc.intent.action.MMP_SCAN_FINISHED", Uri.parse("file://" + (path == null ? "" : path)));
        context.sendBroadcast(done, "com.htc.sense.permission.MEDIAMANAGER.ACCESS_MM");
        return count;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
