/*
 * Runs the map entry activity under Robolectric in its three cases. Online with no region
 * property, it starts the map screen and finishes. With the region property set, it first shows an
 * agreement whose positive button starts the China map. Offline, it shows only an alert whose
 * negative button finishes it. The first test also builds the map from the started intent and
 * checks that a DLNA broadcast closes it.
 */
package com.htc.album.mapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.htc.album.mapview.htcgmapview.HtcGMapView;
import com.htc.album.mapview.htcgmapview.v2.amap.ChinaHtcAlbumMapView;
import com.htc.albummapview.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HtcAlbumMapViewEntryTest {
    @Before
    public void setUp() {
        // the media manager service is not in this build: binding it fails as on a device without it
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), "com.htc.mediamanager.MMService"));
    }

    @After
    public void tearDown() {
        // Clears the region that chinaSkuAsksForAgreementFirst sets, since a system property
        // outlives the test and would send later entries down the agreement path.
        System.clearProperty("customization.system.region");
    }

    @Test
    public void entryOpensTheMapWhichClosesOnDlnaPlayback() {
        Activity entry = Robolectric.buildActivity(HtcAlbumMapViewEntry.class).setup().get();
        // The entry does not show the map itself; the intent it started is read off its shadow and
        // then used to build the map screen.
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(HtcAlbumMapView.class.getName(), next.getComponent().getClassName());
        assertTrue(entry.isFinishing());

        ActivityController<HtcAlbumMapView> map = Robolectric.buildActivity(HtcAlbumMapView.class, next).setup();
        HtcGMapView mapView = map.get().findViewById(R.id.mapview);
        assertNotNull(mapView);

        // the DLNA service that sends it holds the media permission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.htc.permission.APP_MEDIA");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.htc.album.DLNA_SERVICE_ACTIVITY"));
        // The broadcast reaches the map's receiver only when the main looper runs, so the looper
        // is idled before the finishing check.
        ShadowLooper.idleMainLooper();
        assertTrue(map.get().isFinishing());
        map.destroy();
    }

    @Test
    public void chinaSkuAsksForAgreementFirst() {
        System.setProperty("customization.system.region", "3");
        Activity entry = Robolectric.buildActivity(HtcAlbumMapViewEntry.class).setup().get();
        AlertDialog agreement = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The button's handler can post its work to the main looper, so the looper is idled before
        // the started activity is read.
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(ChinaHtcAlbumMapView.class.getName(), next.getComponent().getClassName());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void withoutNetworkOnlyTheAlertShowsAndClosingItFinishes() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // With no active network info, the entry treats the device as offline and shows the
        // unable-to-connect alert instead of starting a map.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity entry = Robolectric.buildActivity(HtcAlbumMapViewEntry.class).setup().get();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(entry.getString(R.string.albummapview_comm_common_string_alert_unable_to_connect_title),
                shadowOf(alert).getTitle().toString());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(entry.isFinishing());
        assertEquals(null, shadowOf(entry).getNextStartedActivity());
    }
}
