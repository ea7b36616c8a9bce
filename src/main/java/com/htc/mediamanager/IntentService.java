package com.htc.mediamanager;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * An intent service whose pending requests can be looked up and dropped: each request is queued
 * under the hash code of its action, so a newer request may replace the older ones of its kind.
 * Requests run one at a time on a worker thread; the service stops itself when the last one is done.
 */
public abstract class IntentService extends Service {
    private final String mName;
    private volatile Looper mServiceLooper;
    private volatile ServiceHandler mServiceHandler;

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj);
            stopSelf(msg.arg1);
        }
    }

    public IntentService(String name) {
        super();
        mName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("IntentService[" + mName + "]");
        thread.start();
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        String action = intent == null ? null : intent.getAction();
        Message msg = mServiceHandler.obtainMessage(action == null ? 0 : action.hashCode());
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        return START_NOT_STICKY;
    }

    /** True when a request whose action has this hash code waits in the queue. */
    protected boolean hasPendingIntent(int hash) {
        return mServiceHandler.hasMessages(hash);
    }

    /** Drops the waiting requests whose action has this hash code. */
    protected void removePendingIntent(int hash) {
        mServiceHandler.removeMessages(hash);
    }

    @Override
    public void onDestroy() {
        mServiceLooper.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract void onHandleIntent(Intent intent);
}
