/*
 * Drives the photo editor end to end with native graphics. A 320x240 JPEG with a dark left quarter
 * is written to a temporary folder, opened through the gallery's edit menu or a direct intent, and
 * edited through the editor's galleries, drawer and action bar. The editor loads, applies and
 * saves on real background threads, so each helper alternates idling the main looper with real
 * sleeps while it polls a visible sign of progress: a preview drawable, an enabled bar item, a
 * shown drawer, a finishing screen or the saved toast. Space is registered with ShadowStatFs
 * before saves, and results are checked by the saved file beside the photo and by sampled pixels.
 */
package com.htc.photoenhancer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.htc.album.helper.MenuManager;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.photoenhancer.fractal.ColorMaskActivity;
import com.htc.photoenhancer.widget.TwoWayGallery;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The photo editor, started as the gallery's edit menu starts it (MenuManager.launchEnhancerMode). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoEnhancerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Always named IMG_0001.jpg, so one call per test; TemporaryFolder.newFile throws if the file
     * already exists.
     */
    private File photo(int width, int height) throws Exception {
        File f = folder.newFile("IMG_0001.jpg");
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // An orange fill; the rectangle below uses a default Paint, which is opaque black, so at
        // width 320 the dark band covers x 0 to 80.
        b.eraseColor(Color.rgb(200, 120, 40));
        new android.graphics.Canvas(b).drawRect(0, 0, width / 4f, height, new android.graphics.Paint()); // a dark left edge shows which way a turn went
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Used by the cut and paste tests too: the editor's Photo Booth entries include cut and paste and stickers. */
    public static PhotoEnhancer editFromGallery(File f) {
        Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
        // launchEnhancerMode starts the editor from this plain activity, and the queued intent is
        // taken from its shadow and built into the editor.
        MenuManager.launchEnhancerMode(gallery, Uri.fromFile(f), "image/jpeg", f.getPath(), 0, null);
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PhotoEnhancer.class.getName(), intent.getComponent().getClassName());
        PhotoEnhancer editor = Robolectric.buildActivity(PhotoEnhancer.class, intent).setup().get();
        // the preview is loaded on the editor's effect thread
        ImageView preview = editor.findViewById(R.id.image1);
        // Stops early once the editor finishes, as it does for a refused or missing photo, so
        // those tests get back a finishing editor quickly.
        for (int i = 0; i < 1000 && !editor.isFinishing() && preview.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
            LockSupport.parkNanos(10_000_000); // the work runs on real threads: give them real time
        }
        return editor;
    }

    @Test
    public void editOpensThePhotoInTheEditor() throws Exception {
        PhotoEnhancer editor = editFromGallery(photo(320, 240));
        assertFalse(editor.isFinishing());
        ImageView preview = editor.findViewById(R.id.image1);
        Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        // The preview may be scaled, so only the aspect ratio is compared: within 0.02 of 320/240,
        // about 1.333.
        assertEquals(320f / 240f, (float) shown.getWidth() / shown.getHeight(), 0.02f);
    }

    @Test
    public void theAddFilterListShowsEachFilterByName() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        AdapterFilterDropList filters = new AdapterFilterDropList(screen);
        filters.onCreate();
        // One row per filter id.
        assertEquals(PEConst.FILTER_IDS.length, filters.getCount());
        // Position 3 is expected to be the exposure filter; its name is read from the row's
        // secondary text.
        View exposure = filters.getView(3, null, new android.widget.FrameLayout(screen));
        assertEquals(screen.getString(R.string.photo_enhancer_filter_exposure),
                ((android.widget.TextView) exposure.findViewById(R.id.secondary_text)).getText().toString());
    }

    @Test
    public void aPhotoSmallerThan64PixelsIsRefused() throws Exception {
        // A 64x48 photo is refused: the editor finishes and toasts the too-small warning.
        PhotoEnhancer editor = editFromGallery(photo(64, 48));
        assertTrue(editor.isFinishing());
        assertEquals(editor.getString(R.string.warning_image_too_small), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingPhotoClosesTheEditor() {
        // The file is never created, so the editor finishes and editFromGallery's wait ends at
        // once.
        PhotoEnhancer editor = editFromGallery(new File(folder.getRoot(), "gone.jpg"));
        assertTrue(editor.isFinishing());
    }

    /** A drawing handed back in a file that holds no bitmap measures 0x0, which the editor's load refuses. */
    @Test
    public void aDrawingFileWithoutABitmapMeasuresNothing() throws Exception {
        File drawing = folder.newFile("drawing.raw");
        // newFile leaves the file empty, and its original dimensions come back as zero width and
        // zero height.
        assertArrayEquals(new int[] {0, 0}, com.htc.photoenhancer.imagefile.ImageFileFactory.createBitmapImageFile(
                RuntimeEnvironment.getApplication(), Uri.fromFile(drawing)).getOriginalDimensions());
    }

    private PhotoEnhancer printEdit(File f) {
        // The print action asks for at least 100 by 80 pixels of output; filePath names the photo,
        // and the save is written beside it.
        Intent print = new Intent("com.htc.pe.intent.action.EDIT_PRINT").setDataAndType(Uri.fromFile(f), "image/jpeg")
                .putExtra("filePath", f.getPath()).putExtra("minOutputX", 100).putExtra("minOutputY", 80);
        PhotoEnhancer editor = Robolectric.buildActivity(PhotoEnhancer.class, print).setup().get();
        // the print crop is applied on the editor's thread; Done before it would save a rotate-only edit over the photo
        for (int i = 0; i < 1000 && ((com.htc.photoenhancer.Effect.EffectController) org.robolectric.util.ReflectionHelpers
                .getField(editor, "mEffectController")).isRotateOnly(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        ActionBarContainer bar = (ActionBarContainer) editor.getActionBar().getCustomView();
        View done = null;
        // Keeps overwriting done, so the last ActionBarItemView in the custom bar, the Done item,
        // is the one clicked.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionBarItemView) {
                done = bar.getChildAt(i);
            }
        }
        done.performClick();
        // Waits up to about 1000 rounds for the editor to finish after Done; the full-storage test
        // relies on this wait ending while the editor stays open.
        for (int i = 0; i < 1000 && !editor.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
            LockSupport.parkNanos(10_000_000);
        }
        return editor;
    }

    @Test
    public void printEditSavesTheCropBesideThePhotoAndReturnsIt() throws Exception {
        File f = photo(320, 240);
        // The folder's space is registered before the editor opens and saves.
        ShadowStatFs.registerStats(folder.getRoot(), 100000, 50000, 50000);
        PhotoEnhancer editor = printEdit(f);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The result intent carries the same print action as the request.
        assertEquals("com.htc.pe.intent.action.EDIT_PRINT", shadowOf(editor).getResultIntent().getAction());
        // the file is written on the editor's save thread
        for (int i = 0; i < 1000 && !new File(folder.getRoot(), "IMG_0001_1.jpg").exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
            LockSupport.parkNanos(10_000_000);
        }
        // The saved name adds _1 to the photo's base name, so the original stays; the folder
        // listing serves as the failure message.
        assertTrue(Arrays.toString(folder.getRoot().list()), new File(folder.getRoot(), "IMG_0001_1.jpg").length() > 0);
    }

    @Test
    public void aFullStorageSavesNothing() throws Exception {
        File f = photo(320, 240);
        // Zero free and available blocks: the save is refused, the editor stays open and no file
        // is written.
        ShadowStatFs.registerStats(folder.getRoot(), 100000, 0, 0);
        PhotoEnhancer editor = printEdit(f);
        assertFalse(editor.isFinishing());
        assertFalse(new File(folder.getRoot(), "IMG_0001_1.jpg").exists());
    }

    /** Waits until the action bar's end item (Done or Save) is enabled, then clicks it. */
    private static void clickBarItemOnceEnabled(PhotoEnhancer editor) {
        View item = null;
        // The bar is looked up again each round and its last ActionBarItemView kept; the loop ends
        // once that item is enabled or after about 1000 rounds.
        for (int i = 0; i < 1000 && (item == null || !item.isEnabled()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
            LockSupport.parkNanos(10_000_000);
            ActionBarContainer bar = (ActionBarContainer) editor.getActionBar().getCustomView();
            for (int c = 0; c < bar.getChildCount(); c++) {
                if (bar.getChildAt(c) instanceof ActionBarItemView) {
                    item = bar.getChildAt(c);
                }
            }
        }
        // Fails here if the item never became enabled.
        assertTrue(item.isEnabled());
        item.performClick();
    }

    /**
     * Runs the editor's work until its save is reported: the photo is written on the save thread, then the editor
     * shows that it is saved. Waiting for that keeps the save's last step out of the next test.
     */
    private static void awaitSaveEnd(PhotoEnhancer editor) {
        String saved = editor.getString(R.string.album_2d_saved_to_toast);
        // Polls until the latest toast reads the saved text, for at most about 1000 rounds.
        for (int i = 0; i < 1000 && !saved.equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
            LockSupport.parkNanos(10_000_000);
        }
        assertEquals(saved, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFilterIsAppliedAndTheEditSavedBesideThePhoto() throws Exception {
        File f = photo(320, 240);
        ShadowStatFs.registerStats(folder.getRoot(), 100000, 50000, 50000);
        PhotoEnhancer editor = editFromGallery(f);
        ViewGroup galleries = editor.findViewById(R.id.galleries);
        for (int i = 0; i < galleries.getChildCount(); i++) {
            View basicEdits = galleries.getChildAt(i); // the basic edits: Filters first
            // Only a visible gallery with an adapter, the basic edits, gets a click at position 0,
            // which opens Filters.
            if (basicEdits instanceof TwoWayGallery && basicEdits.getVisibility() == View.VISIBLE && ((TwoWayGallery) basicEdits).getAdapter() != null) {
                TwoWayGallery g = (TwoWayGallery) basicEdits;
                g.performItemClick(g.getAdapter().getView(0, null, g), 0, g.getAdapter().getItemId(0));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        TwoWayGallery filters = editor.findViewById(R.id.twowaygallery_filters);
        // Picks the filter at position 1 of the filters gallery.
        filters.performItemClick(filters.getAdapter().getView(1, null, filters), 1, filters.getAdapter().getItemId(1));
        clickBarItemOnceEnabled(editor); // the filter's Done
        clickBarItemOnceEnabled(editor); // Save
        File saved = new File(folder.getRoot(), "IMG_0001_1.jpg");
        awaitSaveEnd(editor);
        assertTrue(Arrays.toString(folder.getRoot().list()), saved.length() > 0);
        // Samples the centre, at 160,120, in the orange area; a summed channel difference above 30
        // shows that the filter changed the colours there.
        int before = BitmapFactory.decodeFile(f.getPath()).getPixel(160, 120);
        int after = BitmapFactory.decodeFile(saved.getPath()).getPixel(160, 120);
        assertTrue(Math.abs(Color.red(before) - Color.red(after)) + Math.abs(Color.green(before) - Color.green(after))
                + Math.abs(Color.blue(before) - Color.blue(after)) > 30);
    }

    /** Waits for the drawer that the editor shows once its first tools are open. */
    private static android.widget.ListView drawerShown(PhotoEnhancer editor) {
        android.widget.ListView drawer = editor.findViewById(R.id.listview);
        for (int i = 0; i < 1000 && !drawer.isShown(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
        return drawer;
    }

    @Test
    public void aRotationIsSavedInThePhotosPixels() throws Exception {
        File f = photo(320, 240);
        ShadowStatFs.registerStats(folder.getRoot(), 100000, 50000, 50000);
        PhotoEnhancer editor = editFromGallery(f);
        // Waits for the drawer to show, so the next Back has the drawer to close.
        drawerShown(editor);
        editor.onBackPressed(); // closes the drawer
        ViewGroup galleries = editor.findViewById(R.id.galleries);
        for (int i = 0; i < galleries.getChildCount(); i++) {
            View basicEdits = galleries.getChildAt(i); // the basic edits: Filters, then Tools
            if (basicEdits instanceof TwoWayGallery && basicEdits.getVisibility() == View.VISIBLE && ((TwoWayGallery) basicEdits).getAdapter() != null) {
                TwoWayGallery g = (TwoWayGallery) basicEdits;
                g.performItemClick(g.getAdapter().getView(1, null, g), 1, g.getAdapter().getItemId(1));
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        TwoWayGallery tools = editor.findViewById(R.id.twowaygallery_tools);
        // Pinning Rotate's id makes a reordered tools list fail here rather than at the click.
        assertEquals(5002L, tools.getAdapter().getItemId(0)); // Rotate
        tools.performItemClick(tools.getAdapter().getView(0, null, tools), 0, 5002L);
        View glView = editor.findViewById(R.id.gl_view);
        // A tap on the GL view, a down and an up at 10,10, turns the photo by a quarter, as the
        // saved height of 320 shows.
        glView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        glView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        clickBarItemOnceEnabled(editor); // the tool's Done
        // Polls until the Tools gallery is visible again, for at most about 1000 rounds.
        for (int i = 0; i < 1000 && tools.getVisibility() != View.VISIBLE; i++) { // back in Tools once the turn is applied
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000);
        }
        editor.onBackPressed(); // the Tools bar's back-up, to the basic edits
        clickBarItemOnceEnabled(editor); // Save
        awaitSaveEnd(editor); // a turn alone is saved over the photo
        Bitmap turned = BitmapFactory.decodeFile(f.getPath());
        // A quarter turn swaps width and height, so the 240-high photo is saved 320 high.
        assertEquals(320, turned.getHeight());
        // the saved photo is turned the way the editor showed it: the dark edge on the same side
        Bitmap shown = ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.image1)).getDrawable()).getBitmap();
        // Compares the top rows: the preview's middle pixel and the saved photo's pixel at x 120,
        // the middle of its new 240 width, must both be dark or both light, so the save turned the
        // same way as the preview.
        assertEquals(Color.red(shown.getPixel(shown.getWidth() / 2, 2)) < 100, Color.red(turned.getPixel(120, 2)) < 100);
    }

    /** Opens the drawer's Photo Booth and returns its gallery of entries. */
    public static TwoWayGallery photoBooth(PhotoEnhancer editor) {
        // Photo Booth is one drawer group; drawerGroup opens it.
        return drawerGroup(editor, com.htc.photoenhancer.drawer.DrawerListData.Item.PHOTO_BOOTH);
    }

    /** Opens the drawer's group and returns its gallery of entries. */
    public static TwoWayGallery drawerGroup(PhotoEnhancer editor, com.htc.photoenhancer.drawer.DrawerListData.Item group) {
        // Waits for the drawer before looking for the group's row.
        android.widget.ListView drawer = drawerShown(editor);
        for (int p = 0; p < drawer.getAdapter().getCount(); p++) {
            // Rows are matched by item id against the group's ordinal, so a row's position need
            // not equal that ordinal.
            if (drawer.getAdapter().getItemId(p) == group.ordinal()) {
                drawer.performItemClick(drawer.getAdapter().getView(p, null, drawer), p, drawer.getAdapter().getItemId(p));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup galleries = editor.findViewById(R.id.galleries);
        TwoWayGallery booth = null;
        for (int i = 0; i < galleries.getChildCount(); i++) {
            // Keeps the last visible gallery as the group's entries.
            if (galleries.getChildAt(i) instanceof TwoWayGallery && galleries.getChildAt(i).getVisibility() == View.VISIBLE) {
                booth = (TwoWayGallery) galleries.getChildAt(i);
            }
        }
        return booth;
    }

    /** Taps the drawer group's entry and returns the screen the editor starts for it. */
    public static Intent startedBy(PhotoEnhancer editor, com.htc.photoenhancer.drawer.DrawerListData.Item group, long entry) {
        TwoWayGallery entries = drawerGroup(editor, group);
        int item = 0;
        // Finds the position that holds the entry's id.
        while (entries.getAdapter().getItemId(item) != entry) {
            item++;
        }
        entries.performItemClick(entries.getAdapter().getView(item, null, entries), item, entry);
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the tap started no screen, which the full-storage test checks.
        return shadowOf(editor).getNextStartedActivity();
    }

    @Test
    public void aFrameChosenFromTheDrawersPhotoBoothIsSaved() throws Exception {
        File f = photo(320, 240);
        ShadowStatFs.registerStats(folder.getRoot(), 100000, 50000, 50000);
        PhotoEnhancer editor = editFromGallery(f);
        TwoWayGallery booth = photoBooth(editor);
        int frames = booth.getAdapter().getCount() - 1; // the Frames group comes last here (no drawing board, no dual lens)
        // The Frames group has item id 1.
        assertEquals(1L, booth.getAdapter().getItemId(frames));
        booth.performItemClick(booth.getAdapter().getView(frames, null, booth), frames, 1L);
        TwoWayGallery frameGallery = editor.findViewById(R.id.twowaygallery_frames);
        frameGallery.performItemClick(frameGallery.getAdapter().getView(0, null, frameGallery), 0, frameGallery.getAdapter().getItemId(0));
        clickBarItemOnceEnabled(editor); // the frame's Done
        clickBarItemOnceEnabled(editor); // Save
        File saved = new File(folder.getRoot(), "IMG_0001_1.jpg");
        awaitSaveEnd(editor);
        // the first frame, Postcard, in its landscape form: its colour at the photo's edges, the photo inside it; the
        // editor's buffers are BGRA on this host and RGBA on a phone (README), so here the frame's red and blue swap
        int art = BitmapFactory.decodeResource(editor.getResources(), R.drawable.effects_image_postcard_full_land).getPixel(0, 0);
        int frame = Color.rgb(Color.blue(art), Color.green(art), Color.red(art));
        Bitmap before = BitmapFactory.decodeFile(f.getPath());
        Bitmap after = BitmapFactory.decodeFile(saved.getPath());
        // The framed save keeps the photo's 320 width.
        assertEquals(320, after.getWidth());
        // The right edge at 319,120 and the top edge at 160,0 must both lie within 40 of the
        // frame's colour, summed over the channels.
        assertTrue(distance(frame, after.getPixel(319, 120)) < 40);
        assertTrue(distance(frame, after.getPixel(160, 0)) < 40);
        // At x 200 the orange photo still shows inside the frame.
        assertTrue(distance(before.getPixel(200, 120), after.getPixel(200, 120)) < 40);
        assertTrue(distance(before.getPixel(40, 120), after.getPixel(40, 120)) < 40); // the dark left quarter stays dark
    }

    private static int distance(int a, int b) {
        // Summed absolute channel difference, ignoring alpha: 0 for equal colours, up to 765 for
        // black against white.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b));
    }

    @Test
    public void anEffectOpensItsScreenAfterItsTip() throws Exception {
        File f = photo(320, 240);
        Intent effects = new Intent().setDataAndType(Uri.fromFile(f), "image/jpeg").putExtra("filePath", f.getPath())
                .putExtra("com_htc_photoenhancer_key_edit_mode", 1);
        PhotoEnhancer editor = Robolectric.buildActivity(PhotoEnhancer.class, effects).setup().get();
        TwoWayGallery gallery = editor.findViewById(R.id.twowaygallery_effects);
        // Position 3 in the effects gallery; its id of 10008 is asserted before the click.
        int shapeMask = 3;
        // Polls until the adapter exists and holds at least four entries, so position 3 can be
        // read.
        for (int i = 0; i < 1000 && (gallery.getAdapter() == null || gallery.getAdapter().getCount() <= shapeMask); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(10_000_000); // the effect entries are loaded on the editor's threads
        }
        assertEquals(10008L, gallery.getAdapter().getItemId(shapeMask));
        gallery.performItemClick(gallery.getAdapter().getView(shapeMask, null, gallery), shapeMask, 10008L);
        shadowOf(Looper.getMainLooper()).idle();
        // The tap first shows a tip dialog; its button goes on to the effect's screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = shadowOf(editor).getNextStartedActivity();
        assertEquals(ColorMaskActivity.class.getName(), screen.getComponent().getClassName());
        // The effect's screen gets the photo's path as FilePath.
        assertEquals(f.getPath(), screen.getStringExtra("FilePath"));
    }

    @Test
    public void anEffectRefusedForAFullStorageLeavesTheNextSaveToSave() throws Exception {
        File f = photo(320, 240);
        ShadowStatFs.registerStats(folder.getRoot(), 100000, 50000, 50000);
        PhotoEnhancer editor = editFromGallery(f);
        // Here the basic edits are opened through the drawer, not through the row of galleries.
        TwoWayGallery basics = drawerGroup(editor, com.htc.photoenhancer.drawer.DrawerListData.Item.BASIC_EDITS);
        basics.performItemClick(basics.getAdapter().getView(0, null, basics), 0, basics.getAdapter().getItemId(0));
        shadowOf(Looper.getMainLooper()).idle();
        TwoWayGallery filters = editor.findViewById(R.id.twowaygallery_filters);
        filters.performItemClick(filters.getAdapter().getView(1, null, filters), 1, filters.getAdapter().getItemId(1));
        clickBarItemOnceEnabled(editor); // the filter's Done
        // Shape Mask first saves the unsaved edit to a copy, which a full storage refuses
        ShadowStatFs.registerStats(folder.getRoot(), 100000, 0, 0);
        ((View) org.robolectric.util.ReflectionHelpers.getField(editor, "mDrawerButton")).performClick();
        // With no space, tapping the effect in the Effects group starts no screen.
        assertEquals(null, startedBy(editor, com.htc.photoenhancer.drawer.DrawerListData.Item.EFFECTS, 10008L));
        // Space is restored; the following Save must still write the photo and report it, so the
        // refused copy left the editor able to save.
        ShadowStatFs.registerStats(folder.getRoot(), 100000, 50000, 50000);
        clickBarItemOnceEnabled(editor); // Save
        awaitSaveEnd(editor);
    }
}
