/*
 * Checks, under Robolectric, which intents AlbumLauncher's static entry points start from a plain
 * Activity. The shadow's getNextStartedActivity pops started intents in order, so each assertion
 * must come right after its own launch call. The second test expects nothing at all to be started
 * when the packages it targets are not installed on the test device.
 */
package com.htc.album.AlbumCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumLauncherTest {

    @Test
    public void menuLaunchesReachTheAppsOwnScreens() {
        // setupActivity takes the bare Activity to resumed, so it can start activities and its
        // shadow records them.
        Activity activity = Robolectric.setupActivity(Activity.class);
        AlbumLauncher.launchMapView(activity);
        assertEquals("com.htc.album.mapview.HtcAlbumMapViewEntry", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        AlbumLauncher.launchEventSettings(activity);
        assertEquals("com.htc.album.TabPluginDevice.timeline.ActivityEventSettings", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        AlbumLauncher.gotoVisualSearch(activity, photo);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlbumLauncher.ACTION_VISUAL_SEARCH, search.getAction());
        assertEquals(activity.getPackageName(), search.getPackage());
        // The visual search intent carries only an action and this package, so the test resolves
        // it through the package manager to prove the manifest maps it to the image-select screen.
        assertEquals("com.htc.imagematch.activity.ImageSelectActivity",
                activity.getPackageManager().resolveActivity(search, 0).activityInfo.name);

        // A tag's visual search (thumbnail menu of a tag collection) hands the tag to the tag search screen.
        AlbumLauncher.updateVisualSearch(activity, "tag5");
        Intent tag = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.htc.imagematch.activity.TagExtendActivity", tag.getComponent().getClassName());
        assertEquals("tag5", tag.getStringExtra("TAG_ID"));
    }

    @Test
    public void partnerAppsThatAreNotInstalledAreNotStarted() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AlbumLauncher.gotoShowMe(activity);
        AlbumLauncher.launchVZWCloud(activity);
        AlbumLauncher.launchPrintStudioWithMultiPickerInfo(activity, "com.htc.intent.action.HTCALBUM_THUMBNAIL_PICK_MULTIPLE_ITEM", 1, null, null, null, 0);
        // Three launches and one assertion: a null here proves that none of the three calls
        // started anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
