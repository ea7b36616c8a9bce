/*
 * Checks the intents built by MenuManager's launch helpers. Edit targets the photo editor with the
 * item's uri, path and rotation. Crop and wallpaper intents are checked by the activity they
 * resolve to. Set-as lists the one registered ATTACH_DATA handler, and picking that row starts it
 * with the item's uri.
 */
package com.htc.album.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListAdapter;

import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.opensense2.album.util.GalleryMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MenuManagerTest {

    /**
     * Builds an image item whose fifth constructor argument, 90, comes back as the "degree" extra
     * in the edit test; the path and mime type are also read back.
     */
    private static GalleryMedia photo(long id, String path) {
        return new GalleryMedia(new MediaObject(id, 0, 0, MediaObject.MediaType.IMAGE, 90, 0, 10, path, "image/jpeg", 0,
                null, 40, 30, 0, 0, "a", "a.jpg", 0, null, 0, 0, 0, 0));
    }

    @Test
    public void editLaunchesThePhotoEditorOnTheItem() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        GalleryMedia image = photo(7, "/sdcard/DCIM/a.jpg");
        MenuManager.launchEnhancerMode(activity, image);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.htc.photoenhancer.PhotoEnhancer", started.getComponent().getClassName());
        assertEquals(image.getUri(), started.getData());
        assertEquals("/sdcard/DCIM/a.jpg", started.getStringExtra("filePath"));
        // The rotation comes from the 90 passed in photo().
        assertEquals(90, started.getIntExtra("degree", 0));
    }

    @Test
    public void cropAndWallpaperReachTheEditorsScreens() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        GalleryMedia image = photo(9, "/sdcard/DCIM/c.jpg");
        MenuManager.launchCropMode(activity, image.getUri(), "image/jpeg", 3, null);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        // Only the resolved activity name is compared, so the intent may be implicit.
        assertEquals("com.htc.photoenhancer.CropImage",
                activity.getPackageManager().resolveActivity(crop, 0).activityInfo.name);
        MenuManager.setWallpaperWithPreview(activity, image.getUri(), "image/jpeg");
        Intent wallpaper = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.htc.photoenhancer.Wallpaper",
                activity.getPackageManager().resolveActivity(wallpaper, 0).activityInfo.name);
    }

    @Test
    public void setAsListsTheAttachTargetsAndPickingOneStartsIt() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ComponentName target = new ComponentName("com.example.contacts", "com.example.contacts.AttachPhoto");
        IntentFilter filter = new IntentFilter(Intent.ACTION_ATTACH_DATA);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // addDataType declares a checked exception, so it is wrapped to fail the test.
            throw new AssertionError(e);
        }
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, filter);

        GalleryMedia image = photo(8, "/sdcard/DCIM/b.jpg");
        HtcAlertDialog dialog = new MenuManager().showSetAsMenu(activity, image, 0, true, -1, null);
        assertNotNull(dialog);
        ListAdapter rows = dialog.getListView().getAdapter();
        assertEquals(1, rows.getCount());
        shadowOf(dialog.getListView()).performItemClick(0);
        // Idling runs the click handling posted by the list before the started intent is read.
        ShadowLooper.idleMainLooper();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(target, started.getComponent());
        assertEquals(Intent.ACTION_ATTACH_DATA, started.getAction());
        assertEquals(image.getUri(), started.getData());
    }
}
