/*
 * End-to-end Robolectric test of the visual-search flow across the selection, store and album
 * picker screens and the model-building service, plus a check of how the search intent resolves.
 * MediaFixture indexes three synthetic PNGs, and the selection screen is started on one of them.
 * The test catches the BuildModelerService start this triggers, runs that service by hand and
 * waits for Finish to become enabled before reading the grid. The chosen photos then pass through
 * the store screen and the album picker, and the result is read back from the media manager's tag
 * tables; every wait polls every 50 ms for at most 200 rounds.
 */
package com.htc.imagematch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.htc.imagematch.AlbumCollectionWrapper;
import com.htc.imagematch.ImageInfoWrapper;
import com.htc.imagematch.service.BuildModelerService;
import com.htc.mediamanager.MediaFixture;
import com.htc.visual_search.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VisualSearchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a 32x22 PNG whose left half (x 0 to 15) has one colour and right half (x 16 to 31)
     * another, so photos can be made nearly alike or clearly different.
     */
    private static void photo(File dir, String name, int left, int right) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(32, 22, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 22; y++) {
                bitmap.setPixel(x, y, x < 16 ? left : right);
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void searchFromAPhotoOffersThePhotosAlikeAndTheChosenGoToTheAlbumPicker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dcim = new File(folder.getRoot(), "DCIM");
        dcim.mkdirs();
        // entry is uniform grey 20, alike differs from it only by 6 per channel in its left half,
        // and other is pure white, far from both.
        photo(dcim, "entry.png", Color.rgb(20, 20, 20), Color.rgb(20, 20, 20));
        photo(dcim, "alike.png", Color.rgb(26, 26, 26), Color.rgb(20, 20, 20));
        photo(dcim, "other.png", Color.WHITE, Color.WHITE);
        MediaFixture.setUp(app, folder.getRoot());
        // Waits until all three files are in the library, so the id lookup below can find
        // entry.png.
        for (int i = 0; i < 200 && MediaFixture.count(app, null) < 3; i++) {
            Thread.sleep(50);
        }
        long entry = MediaFixture.id(app, "entry.png");

        ImageSelectActivity activity = Robolectric.buildActivity(ImageSelectActivity.class,
                new Intent("com.htc.studio.LAUNCH_VISUAL_SEARCH",
                        Uri.parse("content://mediamanager/media/external/images/media/" + entry))).setup().get();
        // Robolectric only records a started service, so the loop takes intents off the queue
        // until one targets BuildModelerService, skipping any other service.
        Intent build = null;
        for (int i = 0; i < 200 && build == null; i++) {
            ShadowLooper.idleMainLooper();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && BuildModelerService.class.getName().equals(started.getComponent().getClassName())) {
                build = started;
            }
            Thread.sleep(50);
        }
        assertTrue(build != null);
        // Running the recorded command by hand is what lets the search finish and enable the
        // Finish button.
        Robolectric.buildService(BuildModelerService.class, build).create().startCommand(0, 1);

        GridView grid = activity.findViewById(R.id.grid_photo);
        for (int i = 0; i < 200 && !activity.findViewById(R.id.btn_finish).isEnabled(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The entry photo first, then the photo alike; the bright one is not offered.
        assertEquals(2, grid.getAdapter().getCount());
        ImageInfoWrapper first = (ImageInfoWrapper) grid.getAdapter().getItem(0);
        ImageInfoWrapper second = (ImageInfoWrapper) grid.getAdapter().getItem(1);
        // The first cell must carry the media id the search was started with.
        assertEquals(entry, first.getImageId());
        assertTrue(second.getPath().endsWith("alike.png"));

        // Finish hands the chosen photos to the store screen.
        activity.findViewById(R.id.btn_finish).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageStoreActivity.class.getName(), store.getComponent().getClassName());

        // The store screen shows the chosen photo; Save takes it on to the album picker.
        ImageStoreActivity storeActivity = Robolectric.buildActivity(ImageStoreActivity.class, store).setup().get();
        GridView storeGrid = storeActivity.findViewById(R.id.grid_photo);
        assertEquals(1, storeGrid.getAdapter().getCount());
        storeActivity.findViewById(R.id.btn_save).performClick();
        Intent picker = shadowOf(storeActivity).getNextStartedActivity();
        assertEquals(AlbumPickerActivity.class.getName(), picker.getComponent().getClassName());

        // The album picker lists the albums the media manager groups from the photos.
        MediaFixture.bindService(app);
        AlbumPickerActivity pickerActivity = Robolectric.buildActivity(AlbumPickerActivity.class, picker).setup().get();
        ListView albums = pickerActivity.findViewById(R.id.list_album);
        // The album list fills asynchronously, so this waits for a first row; all three photos
        // share DCIM, hence exactly one album.
        for (int i = 0; i < 200 && albums.getAdapter().getCount() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(1, albums.getAdapter().getCount());
        assertEquals("DCIM", ((AlbumCollectionWrapper) albums.getAdapter().getItem(0)).getName());

        // The action bar's add button names a new album; OK saves the chosen photo into it as a tag.
        android.view.ViewGroup bar = (android.view.ViewGroup) pickerActivity.getActionBar().getCustomView();
        android.view.View add = null;
        // Scans the custom action-bar view for its first ActionBarItemView, which is taken as the
        // add button.
        for (int i = 0; add == null && i < bar.getChildCount(); i++) {
            add = bar.getChildAt(i) instanceof com.htc.lib1.cc.widget.ActionBarItemView ? bar.getChildAt(i) : null;
        }
        add.performClick();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.edit_album_name)).setText("Alike");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The picker finishes once the album is saved, so the wait ends on isFinishing and then
        // the toast and the tables are checked.
        for (int i = 0; i < 200 && !pickerActivity.isFinishing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(pickerActivity.getString(R.string.vs_photos_added_to_album), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The subquery maps the album name Alike to its Tag_info_Table id, and Image_tab_Table
        // then lists the media ids stored under that tag.
        try (android.database.Cursor c = app.getContentResolver().query(Uri.parse("content://mediamanager/Image_tab_Table"),
                new String[] {"Media_Provider_image_id"}, "Tag_id = (SELECT _id FROM Tag_info_Table WHERE Tag_name = ?)", new String[] {"Alike"}, null)) {
            assertTrue(c.moveToFirst());
            // The single tagged photo is the entry one, so the set passed on through Finish and
            // Save held the entry photo.
            assertEquals(entry, c.getLong(0));
        }
    }

    @Test
    public void theSearchIntentOfAMediaManagerPhotoResolvesToThePhotosType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creates the fixture library with IMG_1.jpg in it, so its media id can be looked up.
        MediaFixture.setUp(app, folder.getRoot(), "IMG_1.jpg");
        // As InvokePickerActivity sends it: the media manager's photo URI and no type.
        Intent search = new Intent("com.htc.studio.LAUNCH_VISUAL_SEARCH",
                Uri.parse("content://mediamanager/media/external/images/media/" + MediaFixture.id(app, "IMG_1.jpg")));
        // resolveType asks the content resolver, so the mediamanager provider must report the
        // photo's MIME type.
        assertEquals("image/jpeg", search.resolveType(app.getContentResolver()));
        // With the resolved type set on the intent, the search action and image/jpeg must match
        // the selection screen.
        search.setDataAndType(search.getData(), "image/jpeg");
        assertEquals(ImageSelectActivity.class.getName(),
                app.getPackageManager().resolveActivity(search, 0).activityInfo.name);
    }
}
