/*
 * Exercises the thumbnail grid's menu items that hand work to the folder picker: delete, move,
 * share, and pre-picked items a caller carries in, counted against max_pick. startGrid lays out
 * DCIM with two photos and Pictures with one, then opens the DCIM grid. menu builds and selects an
 * options item and returns the intent started for a result. Picker results go back to the grid
 * through receiveResult in the order the grid makes its requests, and files on disk are counted
 * afterwards to confirm the effect. startGrid fills app, dcim and pictures, so each test calls it
 * first.
 */
package com.htc.album.TabPluginDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.htc.album.mapview.DataPartitionShadow;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.picker.PickerFolderActivity;
import com.htc.album.picker.PickerFolderHelper;
import com.htc.album.picker.PickerItemMedia;
import com.htc.album.picker.PickerItemRecorder;
import com.htc.lib1.cc.widget.HtcFooterButton;
import com.htc.lib1.mediamanager.Collection;
import com.htc.mediamanager.MediaFixture;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.widget2d.gridview.GridView2D;

import java.io.File;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/** The grid's menus that go through the pickers: delete (the delete picker) and move (items, then the target folder). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataPartitionShadow.class)
public class SceneLocalPhotoThumbnail2DMenuTest {
    /**
     * A fresh root per test, so counts of files in DCIM and Pictures start from the same layout
     * each time.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by startGrid; null until it runs.
     */
    private Application app;
    private File dcim;
    private File pictures;

    private static GridView2D topGrid(Activity activity) {
        // Takes the activity's first fragment as the local base fragment; both the grid and the
        // picker are read this way.
        Object scene = ((FragmentMainLocalBase) activity.getFragmentManager().getFragments().get(0)).getForegroundScene();
        // Null when no scene is in front yet or its main view is not a grid, so callers can poll
        // on it until loading ends.
        Object view = scene == null ? null : ((SceneLocalBase2D<?, ?>) scene).getMainView();
        return view instanceof GridView2D ? (GridView2D) view : null;
    }

    private static HtcFooterButton button(View view, String text) {
        // Matches on a text prefix, depth-first; the first match wins, and null comes back when no
        // footer button matches.
        if (view instanceof HtcFooterButton && ((TextView) view).getText().toString().startsWith(text)) return (HtcFooterButton) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            HtcFooterButton found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The DCIM grid with two photos (and a Pictures folder beside it). */
    private ActivityMainLocalThumbnail startGrid() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pictures = new File(folder.getRoot(), "Pictures");
        MediaFixture.photo(pictures, "b.jpg");
        MediaFixture.setUpAndBind(app, folder.getRoot(), "IMG_1.jpg", "IMG_2.jpg");
        dcim = new File(folder.getRoot(), "DCIM");
        // The collection id is the decimal String.hashCode of DCIM's lower-cased absolute path;
        // this must match for the grid to show DCIM's photos.
        String bucket = String.valueOf(dcim.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        Intent view = new Intent("com.htc.album.action.VIEW_FOLDER_IN_THUMBNAIL")
                .putExtra("collection_data", new Collection("collection_regular_bucket", bucket, "DCIM"));
        ActivityMainLocalThumbnail grid = Robolectric.buildActivity(ActivityMainLocalThumbnail.class, view).setup().get();
        // Both DCIM photos must be in the grid before any menu is used, or the pickers would start
        // from a partial list.
        MediaFixture.waitFor(() -> topGrid(grid) != null && topGrid(grid).getSourceAdapter().getCount() == 2);
        return grid;
    }

    /** Picks the grid's menu item; the picker it starts is returned, started from the manifest's match. */
    private Intent menu(ActivityMainLocalThumbnail grid, int id) {
        RoboMenu menu = new RoboMenu(grid);
        // Create, then prepare, then select follows the framework's order, so prepare can set
        // items up before one is found by id.
        grid.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        grid.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        // The return value is not used; the test only reads the picker intent that the handler
        // started.
        grid.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id)); // delete's handler reports it unhandled
        // Each call pops one recorded start-for-result, so the order of calls matters when several
        // pickers are started.
        return shadowOf(grid).getNextStartedActivityForResult().intent;
    }

    private PickerFolderActivity startPicker(Intent pick) {
        // The unmodified intent is resolved to prove the manifest maps it to the picker; the copy
        // with setClass only lets Robolectric build that activity.
        assertEquals(PickerFolderActivity.class.getName(), app.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        return Robolectric.buildActivity(PickerFolderActivity.class, new Intent(pick).setClass(app, PickerFolderActivity.class)).setup().get();
    }

    /** Taps the folder of this name in the picker's folder list. */
    private void tapFolder(PickerFolderActivity picker, String name) throws Exception {
        // The picker's folder list must show both DCIM and Pictures before names are looked up.
        MediaFixture.waitFor(() -> topGrid(picker) != null && topGrid(picker).getChildCount() == 2);
        GridView2D folders = topGrid(picker);
        for (int i = 0; i < folders.getChildCount(); i++) {
            if (name.equals(((TextView) ((ViewGroup) folders.getChildAt(i)).getChildAt(1)).getText().toString())) {
                GalleryCollection collection = (GalleryCollection) folders.getSourceAdapter().getItem(i);
                MediaFixture.waitFor(() -> PickerFolderHelper.getFolderLocation(collection) != null); // its cover, where the folder is told
                folders.performItemClick(folders.getChildAt(i), i, i);
                return;
            }
        }
        // Reached only when no cell's label equals name.
        throw new AssertionError(name + " not listed");
    }

    /** In the item picker of DCIM: the first photo (the grid's header comes first), then the button. */
    private void pickFirstAndConfirm(PickerFolderActivity picker, String confirm) throws Exception {
        tapFolder(picker, "DCIM");
        // Three children means the header plus DCIM's two photos, which is why child 1 is the
        // first photo.
        MediaFixture.waitFor(() -> topGrid(picker).getChildCount() == 3);
        topGrid(picker).performItemClick(topGrid(picker).getChildAt(1), 1, 1);
        // The confirm label comes from the picker's string resources, and button finds the footer
        // button whose text starts with it.
        button(picker.getWindow().getDecorView(), confirm).performClick();
    }

    @Test
    public void deleteMenuDeletesThePickedPhoto() throws Exception {
        ActivityMainLocalThumbnail grid = startGrid();
        // Item id 2 starts the delete picker. The picker itself deletes, so the file count is
        // checked before the grid gets the result.
        Intent pick = menu(grid, 2);
        PickerFolderActivity picker = startPicker(pick);
        pickFirstAndConfirm(picker, picker.getString(com.htc.album.R.string.menu_delete));
        MediaFixture.waitFor(picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // DCIM started with two files; one is left after the delete.
        assertEquals(1, dcim.list().length);

        // Feeding the picker's result back lets the grid reload, and its adapter drops from 2
        // items to 1.
        shadowOf(grid).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        MediaFixture.waitFor(() -> topGrid(grid).getSourceAdapter().getCount() == 1);
        assertEquals(1, topGrid(grid).getSourceAdapter().getCount());
    }

    @Test
    public void moveMenuMovesThePickedPhotoToThePickedFolder() throws Exception {
        ActivityMainLocalThumbnail grid = startGrid();
        // Item id 62 starts move; the first picker chooses items, and a second picker then chooses
        // the target folder.
        Intent pickItems = menu(grid, 62);
        PickerFolderActivity items = startPicker(pickItems);
        pickFirstAndConfirm(items, items.getString(com.htc.album.R.string.footer_bar_done));
        MediaFixture.waitFor(() -> shadowOf(items).getResultIntent() != null);
        // Only after it receives the item result does the grid start the folder picker, which is
        // read next.
        shadowOf(grid).receiveResult(pickItems, Activity.RESULT_OK, shadowOf(items).getResultIntent());

        Intent pickFolder = shadowOf(grid).getNextStartedActivityForResult().intent;
        PickerFolderActivity folders = startPicker(pickFolder);
        tapFolder(folders, "Pictures");
        MediaFixture.waitFor(() -> shadowOf(folders).getResultIntent() != null);
        shadowOf(grid).receiveResult(pickFolder, Activity.RESULT_OK, shadowOf(folders).getResultIntent());
        // Pictures had one file; the moved photo makes two and leaves one in DCIM.
        MediaFixture.waitFor(() -> pictures.list().length == 2);
        assertEquals(2, pictures.list().length);
        assertEquals(1, dcim.list().length);
    }
    @Test
    public void picksACallerCarriesInCountAgainstItsMaxPick() throws Exception {
        ActivityMainLocalThumbnail grid = startGrid();
        // Two items under Pictures are marked as picked before the picker opens; only their paths
        // are set, and no files are written.
        PickerItemRecorder carried = new PickerItemRecorder();
        for (String name : new String[] {"c.jpg", "d.jpg"}) {
            GalleryMedia media = new GalleryMedia();
            media.setDataPath(new File(pictures, name).getPath());
            carried.add(null, new PickerItemMedia(null, media), true);
        }
        // The extras go onto the intent the grid started, before the picker is built from it; with
        // two carried items, one more pick and max_pick 1, the result is expected to hold two
        // streams.
        Intent pickItems = menu(grid, 62).putExtra("max_pick", 1).putExtra("key_selected_media_parcel", carried);
        PickerFolderActivity items = startPicker(pickItems);
        pickFirstAndConfirm(items, items.getString(com.htc.album.R.string.footer_bar_done));
        MediaFixture.waitFor(() -> shadowOf(items).getResultIntent() != null);
        assertEquals(2, shadowOf(items).getResultIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void shareMenuSendsThePickedPhotoToThePickedApp() throws Exception {
        ActivityMainLocalThumbnail grid = startGrid();
        // A share target is registered with the package manager shadow, along with a filter for
        // ACTION_SEND_MULTIPLE of images, so the share can resolve to it.
        ComponentName target = new ComponentName("com.example.share", "com.example.share.Send");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(target);
        android.content.IntentFilter sends = new android.content.IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        sends.addDataType("image/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(target, sends);
        // Item id 1 first opens an app chooser; the chosen app comes back as the component of the
        // result intent.
        Intent chooser = menu(grid, 1);
        assertEquals(Intent.ACTION_PICK_ACTIVITY, chooser.getAction());
        shadowOf(grid).receiveResult(chooser, Activity.RESULT_OK,
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").setComponent(target));

        // Once the app is chosen, the grid starts the item picker.
        Intent pick = shadowOf(grid).getNextStartedActivityForResult().intent;
        PickerFolderActivity picker = startPicker(pick);
        pickFirstAndConfirm(picker, picker.getString(com.htc.album.R.string.footer_bar_done));
        MediaFixture.waitFor(() -> shadowOf(picker).getResultIntent() != null);
        shadowOf(grid).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The send intent must go to the chosen component and carry the picker's stream list
        // unchanged.
        Intent send = shadowOf(grid).getNextStartedActivity();
        assertEquals(target, send.getComponent());
        assertEquals(shadowOf(picker).getResultIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }
}
