package com.htc.album.mapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.htc.album.mapview.htcgmapview.HtcGMapView;
import com.htc.albummapview.R;
import com.htc.lib1.mediamanager.Collection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class HtcAlbumMapViewTest {
    @After
    public void tearDown() {
        System.clearProperty("media");
    }

    @Test
    public void photosShowAsGroupsAndAGroupTapOpensItsPhotos() throws Exception {
        LocatedPhotos.inMediaStore(new String[] {"a.jpg", "25/1,1/1,0/1", "121/1,33/1,0/1"},
                new String[] {"b.jpg", "25/1,1/1,30/1", "121/1,33/1,30/1"});

        ActivityController<HtcAlbumMapView> map = Robolectric.buildActivity(HtcAlbumMapView.class).setup();
        HtcGMapView mapView = map.get().findViewById(R.id.mapview);
        // the host draws frames: drawing the map places the groups on it; the photos are read in the background,
        // so a tap on the photos' pin is repeated until it opens them as a map collection
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = null;
        for (int i = 0; i < 200 && opened == null; i++) {
            mapView.draw(new android.graphics.Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            android.graphics.Point pin = mapView.getProjection().toPixels(new com.google.android.maps.GeoPoint(25020000, 121554000), null);
            long t = android.os.SystemClock.uptimeMillis();
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pin.x, pin.y, 0));
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pin.x, pin.y, 0));
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            opened = shadowOf(map.get()).getNextStartedActivityForResult();
        }
        assertNotNull(opened);
        assertEquals("com.htc.album.action.LAUNCH_LOCATION_PHOTO", opened.intent.getAction());
        assertEquals(com.htc.album.TabPluginDevice.location.ActivityMainLocationThumbnail.class.getName(),
                map.get().getPackageManager().resolveActivity(opened.intent, 0).activityInfo.name);
        Collection group = opened.intent.getParcelableExtra("collection_data");
        assertEquals("collection_location_map", group.getCollectionType());
        assertEquals(2, group.getImageCount());
        assertTrue(group.getBundleExtra().getString("key_custom_files_where").contains("latitude"));
        assertEquals("Map", opened.intent.getStringExtra("Loc_Address_Category"));
    }
}
