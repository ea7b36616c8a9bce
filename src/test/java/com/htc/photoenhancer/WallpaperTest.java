/*
 * Robolectric tests for the activities that take an image from an intent and hand it on:
 * Wallpaper, PickWallpaper, LockScreen and WallpaperPreviewer. Each test builds the activity,
 * takes the activity it started from its shadow, and checks the target class, data and extras.
 * Where a crop is started for result, the test sends that result back through the shadow. It then
 * checks the finishing state, the result code, the toast or the broadcast that follows.
 * wallpaperIntent builds the shared launch intent, and the previewer test checks that Done does
 * nothing while no image is shown.
 */
package com.htc.photoenhancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Set as wallpaper (com.htc.photoenhancer.SET_WALLPAPER) and the lock screen: they hand the image to the crop screen. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /**
     * No media row is inserted for this uri in these tests; the tests only pass it as intent data
     * and compare it back on the started crop intent.
     */
    private static final Uri IMAGE = Uri.parse("content://media/external/images/media/7");

    private static Intent wallpaperIntent(Uri data) {
        Intent intent = new Intent("com.htc.photoenhancer.SET_WALLPAPER");
        if (data != null) {
            intent.setDataAndType(data, "image/*");
        }
        return intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test
    public void setWallpaperCropsTheImageAndSaysDone() {
        Intent intent = wallpaperIntent(IMAGE);
        // Resolving the action shows that an activity of this app is declared for it before the
        // test builds Wallpaper directly.
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name;
        assertTrue(name.startsWith("com.htc.photoenhancer."));
        ActivityController<Wallpaper> c = Robolectric.buildActivity(Wallpaper.class, intent).setup();
        ShadowActivity shadow = shadowOf(c.get());
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(IMAGE, crop.intent.getData());
        // The request code and the cropType extra carry the same number here; the lock screen uses
        // 32517 for both.
        assertEquals(32516, crop.requestCode);
        assertEquals(32516, crop.intent.getIntExtra("cropType", 0));

        // The result is delivered with null data, so the finish and toast cannot depend on any
        // returned extras.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(c.get().isFinishing());
        // The toast is read after destroy, so this check holds whether the message is shown on the
        // result or during teardown.
        c.destroy();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_set_as_wallpaper_done),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drmImageGoesToThePreviewerAndNoImageToThePicker() {
        // With drm_content set to true, the same image goes to the previewer instead of the crop
        // screen.
        Intent drm = wallpaperIntent(IMAGE).putExtra("drm_content", true);
        Wallpaper w = Robolectric.buildActivity(Wallpaper.class, drm).setup().get();
        assertEquals(WallpaperPreviewer.class.getName(),
                shadowOf(w).getNextStartedActivity().getComponent().getClassName());

        // A PickWallpaper is assigned to a Wallpaper variable. With no data, it starts the
        // collections picker and passes crop as the string "true", not a boolean.
        Wallpaper pick = Robolectric.buildActivity(PickWallpaper.class, wallpaperIntent(null)).setup().get();
        Intent picker = shadowOf(pick).getNextStartedActivity();
        assertEquals("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS", picker.getAction());
        assertEquals("true", picker.getStringExtra("crop"));
    }

    @Test
    public void cancelledCropFinishesWithoutMessage() {
        ActivityController<Wallpaper> c = Robolectric.buildActivity(Wallpaper.class, wallpaperIntent(IMAGE)).setup();
        ShadowActivity shadow = shadowOf(c.get());
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        c.destroy();
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void lockScreenCropsAndAnnouncesTheNewWallpaper() {
        // The intent carries only data, with no action or type.
        Intent intent = new Intent().setData(IMAGE);
        ActivityController<LockScreen> c = Robolectric.buildActivity(LockScreen.class, intent).setup();
        ShadowActivity shadow = shadowOf(c.get());
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(32517, crop.intent.getIntExtra("cropType", 0));

        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertTrue(c.get().isFinishing());
        // Index 0 assumes this broadcast is the first one the application sent in this test.
        assertEquals("com.htc.launcher.lockscreen.WallpaperChanged",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void doneInThePreviewerBeforeAnImageIsShownSetsNothing() throws Exception {
        // the media store has no such image: the previewer finds no path and shows nothing
        ActivityController<WallpaperPreviewer> c = Robolectric.buildActivity(WallpaperPreviewer.class,
                new Intent().setDataAndType(IMAGE, "image/jpeg")).setup();
        // Runs the previewer's posted loading first, so Done is pressed only after its attempt to
        // find a path has finished.
        ShadowLooper.idleMainLooper();
        // Done without an image neither sets a wallpaper nor reports one set
        c.get().findViewById(R.id.crop_done_btn).performClick();
        // Waits at most 20 × 50 ms = 1 s and stops early if the activity finishes, so the next
        // assertion covers a background save.
        for (int i = 0; i < 20 && !c.get().isFinishing(); i++) { // a save would run on its own thread
            Thread.sleep(50);
        }
        assertFalse(c.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
    }
}
