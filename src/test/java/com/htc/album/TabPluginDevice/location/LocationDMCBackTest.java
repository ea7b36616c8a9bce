/*
 * A Robolectric test, run with DataPartitionShadow installed, goes from the location tab's city
 * list to a city's photo screen. It starts playback to a TV through DLNAHelper, presses back in
 * the playback screen, and checks that back leads to the city screen with the same photo count.
 * Every hand-off between screens passes its intent through sent(), a parcel round trip, so each
 * activity receives only what survives parceling. photos() is the shared wait: it polls the city
 * screen's grid until its adapter holds the expected count, then asserts that count.
 */
package com.htc.album.TabPluginDevice.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.GridView;

import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.TabPluginDevice.FragmentMainLocalBase;
import com.htc.album.TabPluginDevice.LocalDMCActivity;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.TabPluginDevice.SceneLocalPhotoThumbnail2D;
import com.htc.album.helper.IntroPreferences;
import com.htc.album.mapview.DataPartitionShadow;
import com.htc.album.mapview.LocatedPhotos;
import com.htc.lib1.mediamanager.Collection;
import com.htc.sunny2.widget2d.gridview.GridView2D;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataPartitionShadow.class)
public class LocationDMCBackTest {
    @After
    public void tearDown() {
        // Removes the "media" system property after each test, so a value set during one test does
        // not carry into the next in the same JVM.
        System.clearProperty("media");
    }

    /** The city screen's photos, once it lists count of them. */
    private static MediaListAdapter photos(ActivityMainLocationTier tier, int count) throws InterruptedException {
        GridView2D grid = (GridView2D) ((SceneLocalPhotoThumbnail2D) ((FragmentMainLocalBase) tier.currentFragment()).getForegroundScene()).getMainView();
        // Up to 200 rounds of idling the main looper and sleeping 50 ms, about 10 s in total; the
        // adapter can still be null early on, which the null check allows for.
        for (int i = 0; i < 200 && (grid.getSourceAdapter() == null || grid.getSourceAdapter().getCount() != count); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // A null adapter counts as 0, so the assert fails with a count rather than a
        // NullPointerException.
        assertEquals(count, grid.getSourceAdapter() == null ? 0 : grid.getSourceAdapter().getCount());
        return (MediaListAdapter) grid.getSourceAdapter();
    }

    /** The intent as the started screen's process gets it. */
    private static Intent sent(Intent intent) {
        // Writes the intent into a Parcel, rewinds to position 0 and reads a new Intent back, so
        // extras such as the Collection are rebuilt from their parcel form; the parcel is recycled
        // once it has been read.
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        return copy;
    }

    /** Back from playing a city's photo on a TV opens that city's photos again. */
    @Test
    public void backFromTheTvShowsTheCitysPhotos() throws Exception {
        // Puts three photos, each with the two location strings given for it, into the media store
        // and returns the application.
        Application app = LocatedPhotos.inMediaStore(new String[] {"taipei1.jpg", "25/1,1/1,0/1", "121/1,33/1,0/1"},
                new String[] {"taipei2.jpg", "25/1,1/1,30/1", "121/1,33/1,30/1"},
                new String[] {"paris.jpg", "48/1,51/1,0/1", "2/1,21/1,0/1"});
        IntroPreferences.setTermsAccepted(app, true);
        ActivityMainTabHost host = Robolectric.buildActivity(ActivityMainTabHost.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        host.switchTab("Location_city", null);
        GridView cities = host.tabFragmentReference().getView().findViewById(com.htc.albummapview.R.id.city_list);
        // Polls until the city list becomes visible before it is clicked.
        for (int i = 0; i < 200 && cities.getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // Clicks the first city; the count the city screen must show is taken from the total count
        // of the Collection in the started intent, not from a fixed number.
        cities.performItemClick(null, 0, 0);
        Intent tap = shadowOf(host).getNextStartedActivity();
        int count = ((Collection) tap.getParcelableExtra("collection_data")).getTotalCount();
        ActivityMainLocationTier tier = Robolectric.buildActivity(ActivityMainLocationTier.class, sent(tap)).setup().get();
        MediaListAdapter photos = photos(tier, count);

        // play to a TV, as the city's screen starts it, then back
        DLNAHelper.doLaunchLocalDMC(tier, "uuid:tv", photos.getItem(0), photos.getCollection(), false, null);
        // The playback activity is built from the intent the city screen started, parceled as
        // above, and back is pressed on its foreground scene.
        LocalDMCActivity dmc = Robolectric.buildActivity(LocalDMCActivity.class, sent(shadowOf(tier).getNextStartedActivity())).setup().get();
        ((FragmentMainLocalBase) dmc.currentFragment()).getForegroundScene().onBackPressed();

        Intent back = sent(shadowOf(dmc).getNextStartedActivity());
        // The intent started on back must resolve to the city screen activity.
        assertEquals(ActivityMainLocationTier.class.getName(), app.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        // A city screen built from that intent must list the same number of photos as before.
        photos(Robolectric.buildActivity(ActivityMainLocationTier.class, back).setup().get(), count);
    }
}
