/*
 * Runs the AMap map screen over two geotagged photos from LocatedPhotos. It taps the point between
 * them until the map starts the location-photo screen, then checks that the group sent holds both
 * photos. Finally it checks that a DLNA broadcast, sent with the media permission granted,
 * finishes the map.
 */
package com.htc.album.mapview.htcgmapview.v2.amap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.MapFragment;
import com.amap.api.maps.model.LatLng;
import com.htc.album.mapview.LocatedPhotos;
import com.htc.albummapview.R;
import com.htc.lib1.mediamanager.Collection;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ChinaHtcAlbumMapViewTest {
    @After
    public void tearDown() {
        // Clears the media folder property that LocatedPhotos.inMediaStore sets, so it does not
        // outlast this test.
        System.clearProperty("media");
    }

    /** The AMap map (China): photos grouped on it, a group tap opens them, and DLNA playback closes it. */
    @Test
    public void photosShowAsAGroupWhoseTapOpensThemAndDlnaCloses() throws Exception {
        LocatedPhotos.inMediaStore(new String[] {"a.jpg", "25/1,1/1,0/1", "121/1,33/1,0/1"},
                new String[] {"b.jpg", "25/1,1/1,30/1", "121/1,33/1,30/1"});
        ActivityController<ChinaHtcAlbumMapView> map = Robolectric.buildActivity(ChinaHtcAlbumMapView.class).setup();
        MapFragment fragment = (MapFragment) map.get().getFragmentManager().findFragmentById(R.id.albummapview_map);
        // Touches go to the fragment's view, the surface the map is drawn on.
        View surface = fragment.getView();
        // the groups are placed in the background: tap the pin until it answers
        ShadowActivity.IntentForResult opened = null;
        // Each of up to 200 rounds gives 50 ms of looper time, 50 ms of real sleep for the
        // background grouping, a tap, then 2 s of looper time for the tap's handling. The loop
        // ends on the first started activity.
        for (int i = 0; i < 200 && opened == null; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            // 25.0208, 121.554 is about midway between a.jpg (25.0167, 121.55) and b.jpg (25.025,
            // 121.5583), as read from their EXIF degrees, minutes and seconds.
            Point pin = fragment.getMap().getProjection().toScreenLocation(new LatLng(25.0208, 121.554));
            long t = SystemClock.uptimeMillis();
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pin.x, pin.y - 2, 0));
            surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pin.x, pin.y - 2, 0));
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            opened = shadowOf(map.get()).getNextStartedActivityForResult();
        }
        assertNotNull(opened);
        assertEquals("com.htc.album.action.LAUNCH_LOCATION_PHOTO", opened.intent.getAction());
        Collection group = opened.intent.getParcelableExtra("collection_data");
        assertEquals(2, group.getImageCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.htc.permission.APP_MEDIA");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.htc.album.DLNA_SERVICE_ACTIVITY"));
        // Idling the main looper delivers the broadcast to the map's receiver before the finishing
        // check.
        ShadowLooper.idleMainLooper();
        assertTrue(map.get().isFinishing());
        map.destroy();
    }
}
