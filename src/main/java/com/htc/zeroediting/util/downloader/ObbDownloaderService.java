/*
 * Download service built on the expansion library's DownloaderService, supplying the public key,
 * salt and alarm receiver class that the base class asks for. onStartCommand handles two kinds of
 * start. An intent with a non-empty marker extra, sent by ObbDownloader, stores the caller's
 * Messenger, runs startObbDownload and ends that start request. Every other intent goes to the
 * base class, which does the actual download. startObbDownload asks the library whether a download
 * is required and reports the result through the stored Messenger.
 */
package com.htc.zeroediting.util.downloader;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class ObbDownloaderService extends DownloaderService {
    private static final String TAG = ObbDownloaderService.class.getSimpleName();

    public static final String FAKE_KEY = "Start_Obb";
    public static final String FAKE_VALUE_NOT_NULL = "Anything_Not_NULL";
    public static final String STARTDOWNLOADSERVICE_CALLBACK = "StartDownloadService_Callback";

    /**
     * The key and salt reach the base class only through getPublicKey and getSALT below.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6, 7,
            8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
    };
    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {

        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return ObbDownloaderAlarmReceiver.class.getName();
    }

    /**
     * Set in onStartCommand just before startObbDownload reads it, so it always holds the reply
     * channel of the latest marker start.
     */
    private Messenger messenger;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int returnvalue;
        String fakevalue = intent.getExtras().getString(FAKE_KEY, null);
        if (!TextUtils.isEmpty(fakevalue)) {
            messenger = (Messenger) intent.getParcelableExtra(STARTDOWNLOADSERVICE_CALLBACK);
            startObbDownload();
            // stopSelf(startId) stops the service only if no newer start request has arrived, so a
            // start issued meanwhile keeps it running.
            stopSelf(startId);
            returnvalue = START_NOT_STICKY;
        }
        else
        {
            // Intents without the marker go to the base class, which runs the download itself.
            returnvalue = super.onStartCommand(intent, flags, startId);
        }

        return returnvalue;
    }
    private void startObbDownload() {
        // The app's own launch intent is wrapped in the PendingIntent the library is given. An
        // empty intent is used when the package has no launchable activity.
        Intent mIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (mIntent == null) {
            mIntent = new Intent();
        }

        PendingIntent PendIntent = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Stays -1 when the package lookup throws, which matches no case below, so the caller gets
        // no reply.
        int startResult = -1;
        try {
            startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, PendIntent, ObbDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "startResult = "+startResult);
        // Report the start result back to the caller's messenger
        switch(startResult){
            // Result 0 is reported as what = 1 and result 1 or 2 as what = 2; any other result
            // sends nothing.
            case 0:
                Message msg = new Message();
                msg.what = 1;

                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;

            case 1:
            case 2:
                Message msg2 = new Message();
                msg2.what = 2;

                try {
                    messenger.send(msg2);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;

        }
    }
}
