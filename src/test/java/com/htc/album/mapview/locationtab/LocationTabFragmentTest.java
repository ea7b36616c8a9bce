package com.htc.album.mapview.locationtab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.TabPluginDevice.FragmentMainLocalBase;
import com.htc.album.TabPluginDevice.SceneLocalPhotoThumbnail2D;
import com.htc.album.TabPluginDevice.location.ActivityMainLocationTier;
import com.htc.album.helper.IntroPreferences;
import com.htc.album.mapview.DataPartitionShadow;
import com.htc.album.mapview.HtcAlbumMapViewEntry;
import com.htc.album.mapview.LocatedPhotos;
import com.foursquare.local.LocalVenueSearchServer;
import com.htc.mediamanager.retriever.utils.DateTimeManager;
import com.htc.albummapview.R;
import com.htc.lib1.mediamanager.Collection;
import com.htc.sunny2.widget2d.gridview.GridView2D;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;


@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataPartitionShadow.class)
public class LocationTabFragmentTest {
    @After
    public void tearDown() {
        System.clearProperty("media");
    }

    /** Two photos in Taipei and one in Paris, and the terms accepted. */
    private static void withLocatedPhotos() throws Exception {
        Application app = LocatedPhotos.inMediaStore(new String[] {"taipei1.jpg", "25/1,1/1,0/1", "121/1,33/1,0/1"},
                new String[] {"taipei2.jpg", "25/1,1/1,30/1", "121/1,33/1,30/1"},
                new String[] {"paris.jpg", "48/1,51/1,0/1", "2/1,21/1,0/1"});
        IntroPreferences.setTermsAccepted(app, true);
    }

    /** Shows the tab and waits for its groups. */
    private static GridView showTab(ActivityMainTabHost host, String tag, Class<?> fragmentClass) throws InterruptedException {
        host.switchTab(tag, null);
        Fragment tab = host.tabFragmentReference();
        assertTrue(String.valueOf(tab), fragmentClass.isInstance(tab));
        GridView grid = tab.getView().findViewById(R.id.city_list);
        for (int i = 0; i < 200 && grid.getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, grid.getVisibility());
        return grid;
    }

    /** The number of cover files in the location cache, once there are any (up to 10 s). */
    private static int coverFiles(Activity activity) throws InterruptedException {
        File covers = new File(activity.getCacheDir(), "location/list_item");
        for (int i = 0; i < 200 && (covers.list() == null || covers.list().length == 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return covers.list() == null ? 0 : covers.list().length;
    }

    @Test
    public void locationTabListsTheCitiesOfLocatedPhotos() throws Exception {
        withLocatedPhotos();
        ActivityMainTabHost host = Robolectric.buildActivity(ActivityMainTabHost.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        GridView grid = showTab(host, "Location_city", LocationTabFragment.class);
        // the two Taipei photos share a city, Paris is another
        assertEquals(2, grid.getAdapter().getCount());
        // the cities' covers are written to the location cache
        assertTrue(coverFiles(host) > 0);

        // a tap opens the city's photos
        grid.performItemClick(null, 0, 0);
        Intent city = shadowOf(host).getNextStartedActivity();
        assertEquals("com.htc.album.action.LAUNCH_LOCATION_TIER", city.getAction());
        assertEquals(ActivityMainLocationTier.class.getName(),
                host.getPackageManager().resolveActivity(city, 0).activityInfo.name);
        Collection cityCollection = city.getParcelableExtra("collection_data");
        assertEquals("collection_location_city", cityCollection.getCollectionType());
        // the host's geocoder knows no address: the city is named by the day of its newest photo
        assertEquals(DateTimeManager.getEventDateString(host, cityCollection.getTime(), 1), cityCollection.getName());
        assertEquals(cityCollection.getId(), cityCollection.getBundleExtra().getString("city_id"));
        // ... and that screen shows the city's photos (one or two of the three)
        ActivityMainLocationTier tier = Robolectric.buildActivity(ActivityMainLocationTier.class, city).setup().get();
        GridView2D photos = (GridView2D) ((SceneLocalPhotoThumbnail2D) ((FragmentMainLocalBase) tier.currentFragment()).getForegroundScene()).getMainView();
        for (int i = 0; i < 200 && (photos.getSourceAdapter() == null || photos.getSourceAdapter().getCount() != cityCollection.getTotalCount()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(cityCollection.getTotalCount() < 3);
        assertEquals(cityCollection.getTotalCount(), photos.getSourceAdapter().getCount());

        // the menu opens the map
        shadowOf(host).clickMenuItem(1003);
        assertEquals(HtcAlbumMapViewEntry.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    /** The colour at the centre of a picture, each channel rounded to 0 or 255 (JPEG and 16-bit covers shift it a little). */
    private static int centreColour(Bitmap picture) {
        int c = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        return Color.rgb(Color.red(c) / 128 * 255, Color.green(c) / 128 * 255, Color.blue(c) / 128 * 255);
    }

    /** The picture a city's tile shows (the tile's first child), or null while it shows none. */
    private static Bitmap tilePicture(GridView grid, int position) {
        Drawable picture = ((ImageView) ((ViewGroup) grid.getChildAt(position)).getChildAt(0)).getDrawable();
        return picture instanceof BitmapDrawable ? ((BitmapDrawable) picture).getBitmap() : null;
    }

    /** The tile as drawn: each of its pixels above the text, each channel rounded as in centreColour, must be colour. */
    private static void assertTileShows(int colour, GridView grid, int position) {
        ViewGroup tile = (ViewGroup) grid.getChildAt(position);
        Bitmap drawn = Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.ARGB_8888);
        tile.draw(new Canvas(drawn));
        // the frame over the cover holds the second line, then the first line above it
        ViewGroup frame = (ViewGroup) tile.getChildAt(1);
        int textTop = frame.getTop() + frame.getChildAt(1).getTop();
        assertTrue(textTop > 0);
        for (int y = 0; y < textTop; y++) {
            for (int x = 0; x < drawn.getWidth(); x++) {
                int c = drawn.getPixel(x, y);
                assertEquals("tile " + position + " at " + x + "," + y, colour,
                        Color.rgb(Color.red(c) / 128 * 255, Color.green(c) / 128 * 255, Color.blue(c) / 128 * 255));
            }
        }
    }

    /** A city's missing cover (the cache's empty file) is decoded from its newest photo, shown on its tile and written. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void locationTabTilesAndCoverFilesShowEachCitysNewestPhoto() throws Exception {
        Application app = LocatedPhotos.inMediaStore(new String[] {"taipei1.jpg", "25/1,1/1,0/1", "121/1,33/1,0/1", "red"},
                new String[] {"taipei2.jpg", "25/1,1/1,30/1", "121/1,33/1,30/1", "green"},
                new String[] {"paris.jpg", "48/1,51/1,0/1", "2/1,21/1,0/1", "blue"});
        IntroPreferences.setTermsAccepted(app, true);
        ActivityMainTabHost host = Robolectric.buildActivity(ActivityMainTabHost.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        GridView grid = showTab(host, "Location_city", LocationTabFragment.class);
        for (int i = 0; i < 200 && (tilePicture(grid, 0) == null || tilePicture(grid, 1) == null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // newest city first: Paris' one photo, then Taipei's newer one
        assertEquals(Color.BLUE, centreColour(tilePicture(grid, 0)));
        assertEquals(Color.GREEN, centreColour(tilePicture(grid, 1)));
        // ... and on the screen, under the feed gradient that the tile's text lies on
        assertTileShows(Color.BLUE, grid, 0);
        assertTileShows(Color.GREEN, grid, 1);
        java.util.Set<Integer> files = new java.util.HashSet<Integer>();
        for (File cover : new File(host.getCacheDir(), "location/list_item").listFiles()) {
            files.add(centreColour(BitmapFactory.decodeFile(cover.getPath())));
        }
        assertEquals(new java.util.HashSet<Integer>(java.util.Arrays.asList(Color.BLUE, Color.GREEN)), files);
    }

    @Test
    public void placesTabListsThePlacesAndTheEditorStoresAVenueChosenNearby() throws Exception {
        withLocatedPhotos();
        LocalVenueSearchServer venues = new LocalVenueSearchServer();
        try {
            venues.routeFoursquareHere();
            // about 100 m from the Taipei photos and from the Paris one
            venues.addVenue("v-tea", "Tea House", 25.0176, 121.55);
            venues.addVenue("v-cafe", "Cafe", 48.8509, 2.35);
            ActivityMainTabHost host = Robolectric.buildActivity(ActivityMainTabHost.class, new Intent(Intent.ACTION_MAIN)).setup().get();
            GridView placeGrid = showTab(host, "Location_place", PlaceTabFragment.class);
            // one place per city: its photos have no saved place yet; their covers are written to the location cache
            assertEquals(2, placeGrid.getAdapter().getCount());
            assertTrue(coverFiles(host) > 0);
            placeGrid.performItemClick(null, 0, 0);
            Intent edit = shadowOf(host).getNextStartedActivity();
            assertEquals(EditPlaceActivity.class.getName(), edit.getComponent().getClassName());
            Collection place = edit.getParcelableExtra("collection_data");
            String cityId = place.getBundleExtra().getString("city_id");
            assertTrue(cityId, cityId.startsWith("city_"));
            assertEquals(DateTimeManager.getEventDateString(host, place.getTime(), 1), place.getName());

            // the editor shows the place's photos; choose place lists the venues near them
            EditPlaceActivity editor = Robolectric.buildActivity(EditPlaceActivity.class, edit).setup().get();
            GridView photos = editor.findViewById(R.id.edit_grid_view);
            for (int i = 0; i < 200 && photos.getVisibility() != View.VISIBLE; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            ListView changePlace = editor.findViewById(R.id.change_place_button_frame);
            changePlace.performItemClick(changePlace.getAdapter().getView(0, null, changePlace), 0, 0);
            Intent choose = shadowOf(editor).getNextStartedActivity();
            ChoosePlaceActivity chooser = Robolectric.buildActivity(ChoosePlaceActivity.class, choose).setup().get();
            ListView nearby = chooser.findViewById(R.id.nearby_place_list);
            for (int i = 0; i < 200 && nearby.getAdapter().getCount() < 2; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            // the "new place" item, then the venue near the place
            assertEquals(2, nearby.getAdapter().getCount());
            nearby.performItemClick(null, 1, 1);
            NearbyPlace venue = shadowOf(chooser).getResultIntent().getParcelableExtra("new_nearby_place");

            // saved for the place's photos, in its city
            shadowOf(editor).receiveResult(choose, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
            editor.<Button>findViewById(R.id.save).performClick();
            for (int i = 0; i < 200 && !editor.isFinishing(); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            try (Cursor saved = editor.getContentResolver().query(Uri.parse("content://mediamanager/location_place"),
                    null, "place_name = ? AND city_id = ?", new String[] {venue.getPlaceName(), cityId}, null)) {
                assertEquals(photos.getAdapter().getCount(), saved.getCount());
            }
        } finally {
            venues.close();
        }
    }
}
