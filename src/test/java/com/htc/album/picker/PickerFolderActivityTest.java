/*
 * Drives PickerFolderActivity under Robolectric, with media fixtures in a temporary folder. The
 * copy test opens the folder picker and waits for the grid to list at least two folders. It taps
 * the "Pictures" cell, reads the picked path from the result intent, and hands that path to a
 * FileOperationManager copy, waiting on its end callback. The collection test resolves the
 * folder-from-collections action, taps the only album and checks the album id in both result
 * extras. findGrid locates the grid in the view tree, and idleUntil pumps the main looper while
 * polling.
 */
package com.htc.album.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.album.helper.FileOperationManager;
import com.htc.album.mapview.DataPartitionShadow;
import com.htc.mediamanager.MediaFixture;
import com.htc.sunny2.widget2d.gridview.GridView2D;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The folder pickers: the grid's copy menu copies the item to the picked folder; a collection picker hands the tapped album back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataPartitionShadow.class)
public class PickerFolderActivityTest {
    /**
     * The rule gives each test a fresh root directory, and the rule removes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Depth-first search of the view tree; returns the first GridView2D found, or null when there
     * is none.
     */
    private static GridView2D findGrid(View view) {
        if (view instanceof GridView2D) return (GridView2D) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView2D grid = findGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) return grid;
            }
        }
        return null;
    }

    /**
     * Runs up to 400 rounds of 25 ms real sleep plus 25 ms of main looper time, about 10 seconds,
     * and stops once done is true. On timeout it returns quietly, so the caller's next assertion
     * reports the failure.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }

    @Test
    public void copyPicksAFolderAndTheItemIsCopiedThere() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pictures = new File(folder.getRoot(), "Pictures");
        // Putting b.jpg in Pictures gives that folder media so it appears in the picker; the
        // source a.jpg is later read from DCIM.
        MediaFixture.photo(pictures, "b.jpg");
        MediaFixture.setUpAndBind(app, folder.getRoot(), "a.jpg");

        // as MenuManager.callFileOperationFolderSelector sends it
        Intent pick = new Intent("com.htc.album.ACTION_PICK_FOLDER_CREATE").setClass(app, PickerFolderActivity.class)
                .setType("*/*").putExtra("from_gallery", true).putExtra("fileop_type", 1);
        PickerFolderActivity activity = Robolectric.buildActivity(PickerFolderActivity.class, pick).setup().get();
        final GridView2D[] grid = {null};
        // The grid is looked up again inside the lambda on each poll, so the array keeps the
        // latest instance, and the wait lasts until at least two folder cells exist.
        idleUntil(() -> (grid[0] = findGrid(activity.getWindow().getDecorView())) != null && grid[0].getChildCount() >= 2);
        int index = -1;
        for (int i = 0; i < grid[0].getChildCount(); i++) {
            // Each cell's second child is the TextView that shows the folder name.
            String name = ((TextView) ((ViewGroup) grid[0].getChildAt(i)).getChildAt(1)).getText().toString();
            if ("Pictures".equals(name)) index = i;
        }
        assertTrue("Pictures listed", index >= 0);

        // Tapping the folder finishes the picker with RESULT_OK and puts the folder path in
        // file_operation_target_folder_location.
        grid[0].performItemClick(grid[0].getChildAt(index), index, index);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String target = shadowOf(activity).getResultIntent().getStringExtra("file_operation_target_folder_location");
        assertEquals(pictures.getPath(), target);

        // the grid hands the picked folder to its copy
        final int[] code = {-1};
        FileOperationManager manager = new FileOperationManager(app, new FileOperationManager.IFileOperationManagerCallBack() {
            public void onFileOperationBegin(FileOperationManager.PROCESS_TYPE type) {
            }

            // Only the end callback matters here; code stays at -1 until it fires, which is what
            // idleUntil waits on.
            public void onFileOperationEnd(FileOperationManager.PROCESS_TYPE type, int result, android.os.Bundle data) {
                code[0] = result;
            }
        });
        File source = new File(folder.getRoot(), "DCIM/a.jpg");
        ArrayList<Uri> sources = new ArrayList<Uri>();
        sources.add(Uri.fromFile(source));
        // The operation type and the source list are set before doCopyMoveOperation, which takes
        // the picked target folder.
        manager.setOperationType(FileOperationManager.PROCESS_TYPE.TYPE_COPY);
        manager.setSourceUriList(sources);
        manager.doCopyMoveOperation(target);
        idleUntil(() -> code[0] != -1);
        assertEquals(FileOperationManager.RESULT_SUCCESS, code[0]);
        // The copy keeps the source file name inside the target folder.
        assertTrue(new File(pictures, "a.jpg").exists());
    }

    @Test
    public void folderPickerFromCollectionsHandsTheTappedAlbumBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaFixture.setUpAndBind(app, folder.getRoot(), "a.jpg");

        Intent pick = new Intent("com.htc.HTCAlbum.action.FOLDER_PICKER_FROM_COLLECTIONS");
        // The action resolves to PickerFolderActivity through the manifest, not only through the
        // explicit class set below.
        assertEquals(PickerFolderActivity.class.getName(), app.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        PickerFolderActivity activity = Robolectric.buildActivity(PickerFolderActivity.class, pick.setClass(app, PickerFolderActivity.class)).setup().get();
        final GridView2D[] grid = {null};
        // Waits for exactly one cell, the single album built from the fixture.
        idleUntil(() -> (grid[0] = findGrid(activity.getWindow().getDecorView())) != null && grid[0].getChildCount() == 1);
        // The album is read from the adapter before the tap, so its id can be compared with what
        // comes back.
        com.htc.album.modules.collection.GalleryCollection album =
                (com.htc.album.modules.collection.GalleryCollection) grid[0].getSourceAdapter().getItem(0);
        grid[0].performItemClick(grid[0].getChildAt(0), 0, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The album id comes back twice: as a parcelable GalleryCollection and as a string in the
        // collection bundle.
        assertEquals(album.getId(), ((com.htc.album.modules.collection.GalleryCollection) result.getParcelableExtra("collection_info")).getId());
        assertEquals(album.getId(), result.getBundleExtra("key_bundle_collection").getString("bkey_collection_id"));
    }
}
