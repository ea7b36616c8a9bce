// Stand-in for the Play APK expansion downloader library: the client stub and the start check.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Environment;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int MSG_ONDOWNLOADPROGRESS = 11;
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;
    public static final String EXTRA_PENDING_INTENT = "EPI";

    /**
     * A client whose messages arrive on the creating thread's looper (the main one if it has
     * none). No download server is here: connect() answers at once with the state the download
     * would end in, completed when the expansion file is there, failed when not.
     */
    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        final Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        return new IStub() {
            private final Messenger mMessenger = new Messenger(new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                        client.onDownloadStateChanged(msg.arg1);
                    } else if (msg.what == MSG_ONDOWNLOADPROGRESS) {
                        client.onDownloadProgress(new DownloadProgressInfo(msg.getData().getLong("total"), msg.getData().getLong("progress")));
                    }
                }
            });

            @Override
            public Messenger getMessenger() {
                return mMessenger;
            }

            @Override
            public void connect(Context c) {
                int state = hasExpansionFile(c) ? IDownloaderClient.STATE_COMPLETED : IDownloaderClient.STATE_FAILED;
                try {
                    mMessenger.send(Message.obtain(null, MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
                } catch (android.os.RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void disconnect(Context c) {
            }
        };
    }

    /** A main expansion file in the package's obb folder means nothing is to download. */
    public static boolean hasExpansionFile(Context context) {
        File dir = context.getObbDir();
        if (dir == null) {
            dir = new File(Environment.getExternalStorageDirectory() + Constants.EXP_PATH + context.getPackageName());
        }
        String[] names = dir == null ? null : dir.list();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith("main.") && name.endsWith(".obb")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<? extends Service> serviceClass)
            throws PackageManager.NameNotFoundException {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        if (hasExpansionFile(context)) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        return DOWNLOAD_REQUIRED;
    }
}
