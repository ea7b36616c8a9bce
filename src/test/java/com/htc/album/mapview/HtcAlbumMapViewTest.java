/*
 * Loads geotagged photos into the host's media store through LocatedPhotos, opens the map screen,
 * and taps the photos' pin until the map opens a group of the expected size. The first test checks
 * the intent a group tap sends and the collection it carries. The second adds a photo after the
 * map has loaded and waits for the open map's group to grow from one photo to two. openedGroup
 * holds the tap loop both tests share.
 */
package com.htc.album.mapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.htc.album.mapview.htcgmapview.HtcGMapView;
import com.htc.albummapview.R;
import com.htc.lib1.mediamanager.Collection;
import com.htc.mediamanager.MediaFixture;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
public class HtcAlbumMapViewTest {
    @After
    public void tearDown() {
        // LocatedPhotos.inMediaStore stores the media folder in this property; clearing it keeps
        // the next test from reading a folder left by this one.
        System.clearProperty("media");
    }

    @Test
    public void photosShowAsGroupsAndAGroupTapOpensItsPhotos() throws Exception {
        // The values are EXIF degrees, minutes and seconds. a.jpg is at 25 degrees 1 minute N, 121
        // degrees 33 minutes E (25.0167, 121.55), and b.jpg is thirty seconds north and east of it
        // (25.025, 121.5583), close enough to land in one group of two.
        LocatedPhotos.inMediaStore(new String[] {"a.jpg", "25/1,1/1,0/1", "121/1,33/1,0/1"},
                new String[] {"b.jpg", "25/1,1/1,30/1", "121/1,33/1,30/1"});

        ActivityController<HtcAlbumMapView> map = Robolectric.buildActivity(HtcAlbumMapView.class).setup();
        ShadowActivity.IntentForResult opened = openedGroup(map, 2);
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

    /** A geotagged photo that a media-manager scan takes in after the map has loaded joins the group on the open map. */
    @Test
    public void aPhotoALaterScanTakesInJoinsTheOpenMap() throws Exception {
        Application app = LocatedPhotos.inMediaStore(new String[] {"a.jpg", "25/1,1/1,0/1", "121/1,33/1,0/1"});
        ActivityController<HtcAlbumMapView> map = Robolectric.buildActivity(HtcAlbumMapView.class).setup();
        assertNotNull(openedGroup(map, 1));

        // a camera's photo in the media store's images table, then the media scanner's end starts the media manager's scan
        File b = new File(System.getProperty("media"), "b.jpg");
        Files.copy(new File(System.getProperty("media"), "a.jpg").toPath(), b.toPath());
        ContentValues v = new ContentValues();
        v.put("_data", b.getAbsolutePath());
        v.put("_display_name", "b.jpg");
        v.put("mime_type", "image/jpeg");
        // 25.025 and 121.558333 are 25 degrees 1 minute 30 seconds and 121 degrees 33 minutes 30
        // seconds, the position b.jpg has in the first test, so the new row falls beside a.jpg.
        v.put("latitude", 25.025);
        v.put("longitude", 121.558333);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        MediaFixture.scanFinished(app);
        // The same map is used, not rebuilt, and only a group of two counts, so passing shows the
        // scanned photo reached the map that was already open.
        assertNotNull(openedGroup(map, 2));
    }

    /**
     * Taps the photos' pin until it opens a group of count photos (up to ~10 s): the host draws frames (drawing the
     * map places the groups), the photos are read in the background, and each round runs the main looper 2 s on.
     */
    private static ShadowActivity.IntentForResult openedGroup(ActivityController<HtcAlbumMapView> map, int count)
            throws InterruptedException {
        HtcGMapView mapView = map.get().findViewById(R.id.mapview);
        for (int i = 0; i < 200; i++) {
            // Drawing the view places the groups, so each round draws into a bitmap the size of
            // the map view.
            mapView.draw(new android.graphics.Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            // The pin's screen point is projected afresh each round from 25.02, 121.554 (given in
            // microdegrees), which lies between the two photos' positions.
            android.graphics.Point pin = mapView.getProjection().toPixels(new com.google.android.maps.GeoPoint(25020000, 121554000), null);
            long t = android.os.SystemClock.uptimeMillis();
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pin.x, pin.y, 0));
            // A down and an up 50 ms later at the same pixel make one tap.
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pin.x, pin.y, 0));
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            ShadowActivity.IntentForResult opened = shadowOf(map.get()).getNextStartedActivityForResult();
            // Each started activity is taken off the queue as it is read, so a group of another
            // size is dropped and the next round taps again.
            if (opened != null && ((Collection) opened.intent.getParcelableExtra("collection_data")).getImageCount() == count) {
                return opened;
            }
        }
        return null;
    }
}
