/*
 * Drives the media manager's broadcast receivers by calling onReceive directly, then draining each
 * service the application was asked to start, so every test can check which services a broadcast
 * leads to and in what order. The recover action leads to two starts. The scanner's start and
 * finish broadcasts move the scan service's static provider state. The scan-finished action is
 * checked first against the manifest's declared receivers, then against its single recovery start.
 */
package com.htc.mediamanager.providers.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.htc.mediamanager.IntentServiceMedia;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The media manager's receivers, reached by the system's and the camera's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class MediaReceiversTest {
    /**
     * The Robolectric application, fetched again before each test; broadcast passes it to the
     * receiver as its context, so the services the receiver starts are queued on it.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    /** The host delivers no broadcast that carries data to manifest receivers, so they are called as the system calls them. */
    private List<Intent> broadcast(android.content.BroadcastReceiver receiver, Intent intent) {
        // onReceive runs synchronously on the test thread, so whatever the receiver starts
        // directly is already queued when the drain below runs.
        receiver.onReceive(mApp, intent);
        List<Intent> started = new ArrayList<Intent>();
        // getNextStartedService removes each intent it returns, so this loop yields the starts in
        // order and leaves the queue empty; a later call sees only new starts.
        for (Intent i = shadowOf(mApp).getNextStartedService(); i != null; i = shadowOf(mApp).getNextStartedService()) {
            started.add(i);
        }
        return started;
    }

    @Test
    public void recoverBroadcastStartsRecoveryAndTagRestore() {
        // Both starts, in this order: the recovery service first, then the tag restore.
        List<Intent> started = broadcast(new MMReceiver(), new Intent("com.htc.mediamanager.ACTION_RECOVER_ZOE_BURST", Uri.parse("file:///sdcard")));
        assertEquals(2, started.size());
        assertEquals(IntentServiceMedia.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals("com.htc.mediamanager.ACTION_RECOVER_ZOE_BURST", started.get(0).getAction());
        // The broadcast's data uri is handed on as the volume extra in full string form, scheme
        // included.
        assertEquals("file:///sdcard", started.get(0).getStringExtra("volume"));
        assertEquals("com.htc.providers.mediamanager.Intent.ACTION_RESOTRE_TAG", started.get(1).getAction());
    }

    @Test
    public void mediaScannerStateReachesTheScanService() {
        List<Intent> started = broadcast(new MMPReceiver(), new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, Uri.parse("file:///sdcard")));
        // getMediaProviderState is static, so the state one receiver instance sets is seen here
        // and by the next instance below.
        assertEquals(MMPScanService.StateMap.STATE_SCAN, MMPScanService.getMediaProviderState());
        // A fresh receiver instance handles the finish; its starts are appended, and with two
        // starts in all, index 1 is the one the finish produced.
        started.addAll(broadcast(new MMPReceiver(), new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard"))));
        assertEquals(MMPScanService.StateMap.STATE_FINISH, MMPScanService.getMediaProviderState());
        assertEquals(2, started.size());
        assertEquals(MMPScanService.class.getName(), started.get(1).getComponent().getClassName());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_FINISHED, started.get(1).getStringExtra("action"));
        // Unlike the recover test's volume extra, the path extra holds only the uri's path,
        // without the file scheme.
        assertEquals("/sdcard", started.get(1).getStringExtra("path"));
    }

    /** The scan service's finished broadcast reaches MMReceiver, which starts the recovery (the tag restore is only for the explicit action). */
    @Test
    public void scanFinishedStartsRecovery() {
        Intent done = new Intent("com.htc.intent.action.MMP_SCAN_FINISHED", Uri.parse("file:///sdcard"));
        boolean declared = false;
        // Asks the package manager which manifest receivers match this action and data, so a
        // receiver that handles the intent but is not declared for it fails here.
        for (android.content.pm.ResolveInfo r : mApp.getPackageManager().queryBroadcastReceivers(done, 0)) {
            declared |= MMReceiver.class.getName().equals(r.activityInfo.name);
        }
        assertTrue(declared);
        List<Intent> started = broadcast(new MMReceiver(), done);
        // A single start, because the tag restore of the first test is not started for this
        // action.
        assertEquals(1, started.size());
        assertEquals("com.htc.mediamanager.ACTION_RECOVER_ZOE_BURST", started.get(0).getAction());
    }
}
