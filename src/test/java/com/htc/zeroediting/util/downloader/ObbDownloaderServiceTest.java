/*
 * Robolectric tests of how ObbDownloaderService answers a start intent. They record, in arrival
 * order, the what code of each message the service sends back to a Messenger passed in the intent.
 * The start helper creates the main expansion file in the app's OBB folder before starting the
 * service, then idles the main looper so replies are delivered. Reply 1 is expected when the file
 * exists and 2 when the helper was not used, while an empty fake value gets no reply.
 */
package com.htc.zeroediting.util.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ObbDownloaderServiceTest {
    /**
     * Because codes are appended as handled, "[1]" means exactly one reply, with what 1.
     */
    private final List<Integer> replies = new ArrayList<Integer>();
    /**
     * The handler runs on the main looper, so replies arrive only when that looper is idled.
     */
    private final Messenger caller = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            replies.add(msg.what);
        }
    });

    private ServiceController<ObbDownloaderService> start(String fakeValue) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Falls back to Android/obb/<package> under external storage when getObbDir gives null.
        File dir = context.getObbDir() != null ? context.getObbDir()
                : new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
        // Version 1 main file: for package p, the name is main.1.p.obb.
        File obb = new File(dir, "main.1." + context.getPackageName() + ".obb");
        obb.getParentFile().mkdirs();
        // createNewFile returns false for a file that already exists, so either case passes.
        assertTrue(obb.exists() || obb.createNewFile());
        Intent intent = new Intent(context, ObbDownloaderService.class);
        intent.putExtra(ObbDownloaderService.FAKE_KEY, fakeValue);
        intent.putExtra(ObbDownloaderService.STARTDOWNLOADSERVICE_CALLBACK, caller);
        ServiceController<ObbDownloaderService> controller = Robolectric.buildService(ObbDownloaderService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void startRequestReportsThatTheExpansionFileIsThere() throws Exception {
        ServiceController<ObbDownloaderService> controller = start(ObbDownloaderService.FAKE_VALUE_NOT_NULL);
        assertEquals("[1]", replies.toString());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void startRequestReportsTheDownloadWhenTheExpansionFileIsMissing() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ObbDownloaderService.class)
                .putExtra(ObbDownloaderService.FAKE_KEY, ObbDownloaderService.FAKE_VALUE_NOT_NULL)
                .putExtra(ObbDownloaderService.STARTDOWNLOADSERVICE_CALLBACK, caller);
        Robolectric.buildService(ObbDownloaderService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[2]", replies.toString());
    }

    @Test
    public void emptyStartKeyGoesToTheDownloaderAndTellsTheCallerNothing() throws Exception {
        // The file is present here, yet the caller must receive no message.
        start("");
        assertEquals("[]", replies.toString());
    }
}
