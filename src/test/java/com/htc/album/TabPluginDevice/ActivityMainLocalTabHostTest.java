/*
 * Checks how the local screens route the intents they receive. The thumbnail screen turns a given
 * collection into collection extras and shows its thumbnail fragment. The static gotoFragment
 * picks a target activity from a scene name. The full-screen activity hands a city collection to
 * the location viewer and finishes. Each test builds its activity through Robolectric with
 * setup(), so creation runs through to resume before the assertions read any state.
 */
package com.htc.album.TabPluginDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.TabPluginDevice.location.ActivityMainLocationFullscreen;
import com.htc.lib1.mediamanager.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainLocalTabHostTest {

    @Test
    public void thumbnailScreenTakesTheCollectionItIsGiven() {
        // The collection arrives under collection_data, but the asserts read collection_info,
        // collection_type and collection_id from the activity's own intent, so the screen must
        // rewrite its intent during setup.
        Intent intent = new Intent().putExtra("collection_data", new Collection("collection_regular_bucket", "123", "Camera"));
        ActivityMainLocalThumbnail activity = Robolectric.buildActivity(ActivityMainLocalThumbnail.class, intent).setup().get();

        Intent now = activity.getIntent();
        assertTrue(now.getParcelableExtra("collection_info") instanceof AlbumCollection);
        assertEquals("collection_regular_bucket", now.getStringExtra("collection_type"));
        assertEquals("123", now.getStringExtra("collection_id"));
        assertTrue(activity.currentFragment() instanceof FragmentMainLocalThumbnail);
    }

    @Test
    public void scenesAreShownByTheirScreens() {
        // A plain Activity with the VIEW_FOLDER action serves only as the caller; its shadow
        // records each activity that gotoFragment starts.
        Activity from = Robolectric.buildActivity(Activity.class, new Intent("com.htc.album.action.VIEW_FOLDER")).setup().get();

        // A full-screen scene name starts ActivityMainLocalFullscreen, with the scene in
        // goto_scene and the caller's action copied onto the new intent.
        ActivityMainLocalTabHost.gotoFragment(from, null, "SceneLocalPhotoFullscreen", false);
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(ActivityMainLocalFullscreen.class.getName(), started.getComponent().getClassName());
        assertEquals("SceneLocalPhotoFullscreen", started.getStringExtra("goto_scene"));
        assertEquals("com.htc.album.action.VIEW_FOLDER", started.getAction());

        ActivityMainLocalTabHost.gotoFragment(from, null, "EventsScene", false);
        assertEquals(ActivityMainTabHost.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());

        // An unknown scene name starts nothing, so the next started activity is null even with the
        // last flag set to true.
        ActivityMainLocalTabHost.gotoFragment(from, null, "NoSuchScene", true);
        assertNull(shadowOf(from).getNextStartedActivity());
    }

    @Test
    public void aCitysFolderOpensInTheLocationViewer() {
        Intent intent = new Intent("com.htc.album.action.VIEW_FOLDER").putExtra("collection_type", "collection_location_city");
        // setup() runs onCreate through onResume, so the redirect and the finish must both happen
        // in that span for the asserts to see them.
        ActivityMainLocalFullscreen activity = Robolectric.buildActivity(ActivityMainLocalFullscreen.class, intent).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMainLocationFullscreen.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
