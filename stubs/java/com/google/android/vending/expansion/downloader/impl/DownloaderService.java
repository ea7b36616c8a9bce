// Stand-in for the Play APK expansion downloader library's service. No download server is here:
// a started download ends at once, completed when the expansion file is present, failed when not.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloaderService extends Service {
    private final List<Messenger> mClients = new ArrayList<Messenger>();
    private int mState = IDownloaderClient.STATE_DOWNLOADING;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE && msg.replyTo != null) {
                mClients.add(msg.replyTo);
                sendState(msg.replyTo);
            }
        }
    });

    /**
     * Never called here; the library's service uses the public key and salt to check the licence
     * before downloading.
     */
    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mState = DownloaderClientMarshaller.hasExpansionFile(this) ? IDownloaderClient.STATE_COMPLETED : IDownloaderClient.STATE_FAILED;
        for (Messenger client : mClients) {
            sendState(client);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void sendState(Messenger client) {
        // Before a start command, clients get no state here; the library's service also reports
        // interim states.
        if (mState == IDownloaderClient.STATE_DOWNLOADING) {
            return;
        }
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
