/*
 * Runs when the expansion downloader's alarm goes off. It asks the downloader library to start the
 * download service again if expansion files are still missing. The library is given a
 * PendingIntent that points back at this receiver.
 */
package com.htc.zeroediting.util.downloader;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * The downloader's alarm (ObbDownloaderService.getAlarmReceiverClassName): restarts the
 * expansion file download when it is still needed.
 */
public class ObbDownloaderAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android releases;
            // FLAG_UPDATE_CURRENT reuses an earlier intent of this kind instead of making a new
            // one.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, new Intent(context, ObbDownloaderAlarmReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, pending, ObbDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            // A failure to look up the package is logged and the broadcast ends without starting
            // anything.
            Log.w(ObbDownloaderAlarmReceiver.class.getSimpleName(), e);
        }
    }
}
