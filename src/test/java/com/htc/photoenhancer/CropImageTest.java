/*
 * Runs the crop screen and the wallpaper previewer through their whole flow. A PNG written into a
 * temporary folder is opened, the screen is idled until its Done button is enabled, then Done or
 * Cancel is clicked, and the test waits for the screen to finish before checking the result code,
 * the shadow wallpaper, the output file or the toast. Order matters: the photo has to be loaded
 * before Done is enabled, and the save runs on a worker thread, so the main looper is idled
 * repeatedly until the screen finishes. Some tests reach the crop screen indirectly, building it
 * from the intent that the gallery menu's Wallpaper screen or the lock screen started.
 */
package com.htc.photoenhancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.content.ContentValues;

import host.media.MediaStoreProvider;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/** The crop screen (com.android.camera.action.CROP) and the previewer, as Wallpaper starts them to set the wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class CropImageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Uri photo() throws Exception {
        // Registers space for the temporary folder so the screen's storage check finds room; the
        // three counts are total, free and available blocks.
        ShadowStatFs.registerStats(folder.getRoot(), 100000, 50000, 50000);
        File f = folder.newFile("IMG_0002.png");
        // A solid blue 320x240 bitmap saved as PNG; the previewer test later checks that the
        // wallpaper keeps this width of 320.
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    /** Waits until the photo is loaded and its crop frame placed (Done becomes enabled). */
    private static CropImage ready(ActivityController<CropImage> c) throws InterruptedException {
        // Polls at most 1000 times, 10 ms apart, so about 10 s; if Done never becomes enabled, the
        // screen is returned anyway and the test's assertions fail.
        for (int i = 0; i < 1000 && !c.get().findViewById(R.id.done).isEnabled(); i++) {
            // Each pass runs the main thread's posted work, then sleeps so the background loading
            // threads get real time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return c.get();
    }

    /** Waits for the worker thread that saves the picture, sets the result and finishes the screen, then runs the main looper. */
    private static void untilFinishing(Activity screen) throws InterruptedException {
        for (int i = 0; i < 1000 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle after finishing, so work posted on the main thread just before the finish
        // has run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void doneSetsTheCroppedImageAsWallpaper() throws Exception {
        // setPackage limits resolution to this application, so the check below sees only its own
        // activity; cropType is just passed on as an extra.
        Intent crop = new Intent("com.android.camera.action.CROP").setDataAndType(photo(), "image/png")
                .putExtra("cropType", 32516)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Checks that the manifest routes the CROP action with a png type to CropImage.
        assertEquals(CropImage.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(crop, 0).activityInfo.name);
        ActivityController<CropImage> c = Robolectric.buildActivity(CropImage.class, crop).setup();
        ready(c).findViewById(R.id.done).performClick();
        untilFinishing(c.get());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        assertTrue(c.get().isFinishing());
        // The shadow WallpaperManager keeps the last system bitmap it was given, so a non-null one
        // means the crop was set as wallpaper.
        assertNotNull(shadowOf(WallpaperManager.getInstance(c.get())).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }

    @Test
    public void doneWithADatabaseUpdateWritesTheCropAndTellsTheFolder() throws Exception {
        File output = new File(Environment.getExternalStorageDirectory(), "crop.jpg");
        // The output lies in the external storage directory, whose space is registered separately
        // from the temporary folder's.
        ShadowStatFs.registerStats(output.getParentFile(), 100000, 50000, 50000);
        // outputWithDBUpdate and toast_crop_result make the screen write the output and toast a
        // message naming its folder, which the last assertion finds by the parent path.
        Intent crop = new Intent("com.android.camera.action.CROP").setDataAndType(photo(), "image/png")
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output)).putExtra("outputWithDBUpdate", true)
                .putExtra("toast_crop_result", true);
        ActivityController<CropImage> c = Robolectric.buildActivity(CropImage.class, crop).setup();
        ready(c).findViewById(R.id.done).performClick();
        untilFinishing(c.get());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        assertTrue(output.length() > 0);
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains(output.getParent()));
    }

    @Test
    public void aFileOutsideTheSharedStorageIsNotWrittenNorReportedDone() throws Exception {
        // This output lies in the temporary folder, outside the external storage directory, and
        // the screen has to cancel instead of writing it.
        File output = new File(folder.getRoot(), "crop.jpg");
        Intent crop = new Intent("com.android.camera.action.CROP").setDataAndType(photo(), "image/png")
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        ActivityController<CropImage> c = Robolectric.buildActivity(CropImage.class, crop).setup();
        ready(c).findViewById(R.id.done).performClick();
        untilFinishing(c.get());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
        assertFalse(output.exists());
    }

    @Test
    public void aWallpaperSetFromTheGalleryIsThePhotoAsItIs() throws Exception {
        // Installs MediaStoreProvider under the media authority so the image row can be inserted
        // here and the crop flow can resolve it by uri.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, photo().getPath());
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri image = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap[] wallpapers = new Bitmap[2];
        for (int i = 0; i < 2; i++) { // the second time, the first crop screen's preview is still held
            // The gallery menu starts Wallpaper, and Wallpaper starts the crop screen for a
            // result; that request's intent is what the crop activity is built from.
            com.htc.album.helper.MenuManager.setWallpaper(gallery, image, "image/png", false);
            Wallpaper w = Robolectric.buildActivity(Wallpaper.class, shadowOf(gallery).getNextStartedActivity()).setup().get();
            ActivityController<CropImage> c = Robolectric.buildActivity(CropImage.class,
                    shadowOf(w).getNextStartedActivityForResult().intent).setup();
            ready(c).findViewById(R.id.done).performClick();
            untilFinishing(c.get());
            wallpapers[i] = shadowOf(WallpaperManager.getInstance(c.get())).getBitmap(WallpaperManager.FLAG_SYSTEM);
        }
        // a turned crop is drawn into its larger bounds (black corners)
        assertEquals(wallpapers[0].getWidth(), wallpapers[1].getWidth());
        // Both runs must give the same size, so whatever the first crop screen still holds must
        // not change the second crop.
        assertEquals(wallpapers[0].getHeight(), wallpapers[1].getHeight());
    }

    @Test
    public void theLockScreenStoresTheCroppedImage() throws Exception {
        // The lock screen stores its crop through this authority, so a provider is installed under
        // it before the lock screen starts.
        Robolectric.setupContentProvider(host.lockscreen.LockScreenWallpaperProvider.class, "com.htc.lockscreen.wallpaper.provider");
        ActivityController<LockScreen> lock = Robolectric.buildActivity(LockScreen.class, new Intent().setData(photo())).setup();
        Intent crop = shadowOf(lock.get()).getNextStartedActivityForResult().intent;
        ActivityController<CropImage> c = Robolectric.buildActivity(CropImage.class, crop).setup();
        ready(c).findViewById(R.id.done).performClick();
        untilFinishing(c.get());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        // The crop has to land in both places: behind the provider's wallpaper uri and in the
        // private file lock_screen_port.
        assertNotNull(android.graphics.BitmapFactory.decodeStream(c.get().getContentResolver()
                .openInputStream(Uri.parse("content://com.htc.lockscreen.wallpaper.provider/wallpaper"))));
        assertNotNull(android.graphics.BitmapFactory.decodeFile(c.get().getFileStreamPath("lock_screen_port").getPath()));
    }

    @Test
    public void cancelLeavesWithoutResult() throws Exception {
        Intent crop = new Intent("com.android.camera.action.CROP").setDataAndType(photo(), "image/png");
        ActivityController<CropImage> c = Robolectric.buildActivity(CropImage.class, crop).setup();
        // There is no untilFinishing here: the assertions follow the click directly, so Cancel
        // sets its result and finishes with no background step.
        ready(c).findViewById(R.id.cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void thePreviewerSetsTheWholeImageAsWallpaper() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, photo().getPath());
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri image = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        Intent preview = new Intent().setDataAndType(image, "image/png");
        ActivityController<WallpaperPreviewer> c = Robolectric.buildActivity(WallpaperPreviewer.class, preview).setup();
        ImageView shown = c.get().findViewById(R.id.imageView);
        // The previewer has no Done button to watch; the image view getting a drawable marks the
        // photo as loaded, again within about 10 s.
        for (int i = 0; i < 1000 && shown.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        c.get().findViewById(R.id.crop_done_btn).performClick();
        untilFinishing(c.get());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        assertTrue(c.get().isFinishing());
        // 320 is the source photo's full width, so the whole image, not a cut-out, became the
        // wallpaper.
        assertEquals(320, shadowOf(WallpaperManager.getInstance(c.get())).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
    }
}
