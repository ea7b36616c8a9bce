package com.htc.photoenhancer.dualLens.duallensservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.LinkedList;

/**
 * A client of a bound service that queues calls until the service is connected. setTask binds on
 * demand; once connected, the queued tasks run in order. Unless setNeedUnbindService(false), the
 * service is unbound when the queue is empty; forceUnbindService unbinds at once.
 */
public abstract class ServiceProxy {
    private static final String TAG = "ServiceProxy";

    /** One queued call to the service. */
    public interface ProxyTask {
        void run() throws RemoteException;
    }

    private final Context mContext;
    private final Intent mIntent;
    private final LinkedList<ProxyTask> mTasks = new LinkedList<ProxyTask>();
    private boolean mBound = false;
    private boolean mConnected = false;
    private boolean mNeedUnbindService = true;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            onConnected(service);
            mConnected = true;
            runTasks();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mConnected = false;
        }
    };

    public ServiceProxy(Context context, Intent intent) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mIntent = intent;
    }

    /** Hands over the service's binder once the binding is made. */
    public abstract void onConnected(IBinder service);

    public void setNeedUnbindService(boolean needUnbind) {
        mNeedUnbindService = needUnbind;
    }

    protected void setTask(ProxyTask task, String name) {
        Log.d(TAG, "setTask " + name);
        synchronized (mTasks) {
            mTasks.add(task);
        }
        if (mConnected) {
            runTasks();
        } else if (!mBound) {
            mBound = mContext.bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
            if (!mBound) Log.w(TAG, "bindService failed for " + name);
        }
    }

    private void runTasks() {
        while (true) {
            ProxyTask task;
            synchronized (mTasks) {
                task = mTasks.poll();
            }
            if (task == null) break;
            try {
                task.run();
            } catch (RemoteException e) {
                Log.w(TAG, "task failed: " + e);
            }
        }
        if (mNeedUnbindService) forceUnbindService();
    }

    public void forceUnbindService() {
        if (mBound) {
            mBound = false;
            mConnected = false;
            try {
                mContext.unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "unbindService: " + e);
            }
        }
    }
}
