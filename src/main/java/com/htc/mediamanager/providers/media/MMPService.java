package com.htc.mediamanager.providers.media;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.htc.mediamanager.LOG;

/**
 * Started while the user's de-duplication runs and stopped when it ends, so that the process that
 * holds the provider keeps running meanwhile. It does no work of its own.
 */
public class MMPService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOG.D("MMPService", "[onStartCommand] " + (intent == null ? null : intent.getAction()));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
