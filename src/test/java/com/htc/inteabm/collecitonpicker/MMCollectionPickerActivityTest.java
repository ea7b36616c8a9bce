/*
 * Robolectric test of the collection picker saving chosen photos into a new album. The picker
 * reads positions from its PositivePhotos and NegativePhotos extras and maps them to media ids and
 * paths through MultiPhotoSelectActivity's static All_image_ID and All_File_Path lists. Those
 * lists must therefore be filled before the screen is built. The test clicks the first entry of
 * the content layout, names the album in the dialog that opens, confirms, waits for the toast and
 * reads the tag back from the media manager's Tag_info_Table and Image_tab_Table.
 */
package com.htc.inteabm.collecitonpicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.htc.inteabm.MultiPhotoSelectActivity;
import com.htc.mediamanager.MediaFixture;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MMCollectionPickerActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void chosenPhotosGoIntoANewAlbum() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaFixture.setUp(app, folder.getRoot());
        // The search screen's image list: positions 0 and 1 hold media ids 5 and 6; the photo at position 1 is chosen.
        MultiPhotoSelectActivity.All_image_ID = new ArrayList(Arrays.asList(5L, 6L));
        // Both lists are indexed by the same positions, so entry 1 in each describes the one
        // chosen photo.
        MultiPhotoSelectActivity.All_File_Path = new ArrayList(Arrays.asList("/DCIM/a.jpg", "/DCIM/b.jpg"));
        Intent intent = new Intent(app, MMCollectionPickerActivity.class)
                .putIntegerArrayListExtra(MMCollectionPickerActivity.PositivePhotos, new ArrayList<Integer>(Arrays.asList(1)))
                .putIntegerArrayListExtra(MMCollectionPickerActivity.NegativePhotos, new ArrayList<Integer>());
        MMCollectionPickerActivity activity = Robolectric.buildActivity(MMCollectionPickerActivity.class, intent).setup().get();

        LinearLayout content = (LinearLayout) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The first child of the root layout is clicked as the new-album entry, which opens the
        // name dialog.
        content.getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Trip");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The save is awaited through its toast, for at most 200 rounds of 50 ms.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        assertEquals("Photos added to album", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        long tagId;
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://mediamanager/Tag_info_Table"),
                new String[] {"_id"}, "Tag_name = ?", new String[] {"Trip"}, null)) {
            assertTrue(c.moveToFirst());
            tagId = c.getLong(0);
        }
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://mediamanager/Image_tab_Table"), new String[] {"Media_Provider_image_id"},
                "Tag_id = ?", new String[] {String.valueOf(tagId)}, null)) {
            // Only position 1 was positive, so exactly one image is stored under the tag, with
            // media id 6 from All_image_ID at index 1.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(6L, c.getLong(0));
        }
    }
}
