package com.htc.photoenhancer.cutpaste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.mediamanager.MarkedPhoto;
import com.htc.photoenhancer.PhotoEnhancer;
import com.htc.photoenhancer.PhotoEnhancerTest;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.drawer.DrawerListData;
import com.htc.photoenhancer.dualLens.DualLensController;

import host.media.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/** Cut and paste, started as the editor starts it (launchMode "cut", FilePath, the photo's uri). */
@RunWith(RobolectricTestRunner.class)
// As the editor's tests: the dual-lens engine library that the paste screen starts loads once, in the native graphics sandbox.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CutPasteTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aStrokeCutFromAPickedPhotoIsPastedAndSavedBesideThePhoto() throws Exception {
        File f = folder.newFile("IMG_0003.jpg");
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), PasteActivity.class)
                .putExtra("launchMode", "cut").putExtra("FilePath", f.getPath())
                .putExtra("DualLenControllerKey", "editor-cut").setData(Uri.fromFile(f));
        PasteActivity paste = Robolectric.buildActivity(PasteActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent cut = shadowOf(paste).getNextStartedActivity();
        assertEquals(CutActivity.class.getName(), cut.getComponent().getClassName());
        CutActivity cutScreen = Robolectric.buildActivity(CutActivity.class, cut).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The photo to cut from is picked from the collections.
        assertFalse(cutScreen.isFinishing());
        Intent pick = shadowOf(cutScreen).getNextStartedActivity();
        assertEquals("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS", pick.getAction());
        assertEquals("image/*", pick.getType());

        // a red photo is picked; a stroke over it selects the cut-out, and Next hands it to the paste screen
        File picked = folder.newFile("IMG_0004.jpg");
        b.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, picked.getPath());
        shadowOf(cutScreen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(RuntimeEnvironment.getApplication()
                .getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row)));
        View tracking = cutScreen.findViewById(R.id.tracking_view);
        long t = SystemClock.uptimeMillis();
        tracking.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i <= 10; i++) {
            tracking.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 20 + i * 10, 20 + i * 8, 0));
        }
        tracking.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 120, 100, 0));
        ActionBarContainer bar = (ActionBarContainer) cutScreen.getActionBar().getCustomView();
        View next = null;
        for (int c = 0; c < bar.getChildCount(); c++) {
            next = bar.getChildAt(c) instanceof ActionBarItemView ? bar.getChildAt(c) : next;
        }
        for (int i = 0; i < 200 && !next.isEnabled(); i++) { // the engine's thread makes the selection
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        next.performClick();
        for (int i = 0; i < 200 && !cutScreen.isFinishing(); i++) { // the cut-out is saved on the engine's thread
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(cutScreen).getResultCode());
        shadowOf(paste).receiveResult(cut, Activity.RESULT_OK, shadowOf(cutScreen).getResultIntent());
        Bitmap result = pasteAndSave(paste, new File(folder.getRoot(), "IMG_0003_1.jpg"));
        // the red stroke is pasted over the middle of the green photo; its corners stay green
        boolean red = false;
        for (int x = 140; x < 180; x++) {
            red |= Color.green(result.getPixel(x, x - 40)) < 100;
        }
        assertTrue(red);
        assertTrue(Color.green(result.getPixel(10, 10)) > 200 && Color.green(result.getPixel(310, 230)) > 200);
    }

    /** Ends the editing of what was pasted (Next shows Save), saves, and returns the saved picture. */
    private static Bitmap pasteAndSave(PasteActivity paste, File saved) throws InterruptedException {
        for (int i = 0; i < 200 && described(paste, R.string.enhancer_comm_va_save).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            if (!described(paste, R.string.enhancer_comm_next).isEmpty()) { // shown once the paste's editing is ready
                click(paste, R.string.enhancer_comm_next);
            }
        }
        click(paste, R.string.enhancer_comm_va_save);
        // the save task says it is done once the file is written
        for (int i = 0; i < 100 && !paste.getString(R.string.refocus_save_success).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return BitmapFactory.decodeFile(saved.getPath());
    }

    /** The views of the screen that carry this description. */
    private static ArrayList<View> described(Activity a, int descriptionRes) {
        ArrayList<View> found = new ArrayList<View>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(descriptionRes),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found;
    }

    private static void click(Activity a, int descriptionRes) {
        described(a, descriptionRes).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPickedStickerIsPastedAndSavedBesideThePhoto() throws Exception {
        File f = folder.newFile("IMG_0007.jpg");
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), PasteActivity.class)
                .putExtra("launchMode", "insert_sticker").putExtra("FilePath", f.getPath())
                .putExtra("DualLenControllerKey", "editor-sticker").setData(Uri.fromFile(f));
        PasteActivity paste = Robolectric.buildActivity(PasteActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        pickFirstSticker(paste);
        Bitmap result = pasteAndSave(paste, new File(folder.getRoot(), "IMG_0007_1.jpg"));
        // The composed picture is saved as a new JPEG beside the photo, at the photo's size, with
        // the 48-pixel yellow sticker pasted over the middle of the blue photo (the host's bitmap
        // byte order may swap its red and blue, so the green tells the sticker from the photo).
        assertEquals(320, result.getWidth());
        assertEquals(240, result.getHeight());
        assertTrue(Color.green(result.getPixel(160, 120)) > 200);
        assertTrue(Color.green(result.getPixel(180, 140)) > 200);
        int outside = result.getPixel(190, 120);
        assertTrue(Color.green(outside) < 40 && Color.blue(outside) > 200);
    }

    /** The paste screen asks the sticker picker, which offers the app's stickers; the first is taken. */
    private static void pickFirstSticker(PasteActivity paste) {
        Intent pick = shadowOf(paste).getNextStartedActivity();
        assertEquals(StickerPicker.class.getName(), pick.getComponent().getClassName());
        StickerPicker picker = Robolectric.buildActivity(StickerPicker.class, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = picker.findViewById(R.id.gridview);
        assertEquals(31, grid.getAdapter().getCount());
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // the sticker is pasted in the background and selected for editing
        shadowOf(paste).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void aStickerOnADualLensPhotoFromTheEditorIsSavedBesideIt() throws Exception {
        File f = MarkedPhoto.write(folder.newFile("IMG_0009.jpg"), 320, 240, "DualCam=1 DualHasDepth=1");
        ShadowStatFs.registerStats(folder.getRoot(), 100000, 50000, 50000);
        MarkedPhoto.onTwoLensDevice();
        // the editor offers Stickers in its Photo Booth for a dual-lens photo, and hands its dual-lens engine on
        PhotoEnhancer editor = PhotoEnhancerTest.editFromGallery(f);
        Intent intent = PhotoEnhancerTest.startedBy(editor, DrawerListData.Item.PHOTO_BOOTH, 8005L);
        assertEquals("insert_sticker", intent.getStringExtra("launchMode"));
        PasteActivity paste = Robolectric.buildActivity(PasteActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        pickFirstSticker(paste);
        Bitmap result = pasteAndSave(paste, new File(folder.getRoot(), "IMG_0009_1.jpg"));
        // the paste screen ran on the editor's dual-lens engine (the cut-and-paste engine got the photo's depth)
        assertTrue(DualLensController.getInstance(intent.getStringExtra("DualLenControllerKey")).isDualLens());
        // the yellow sticker covers the middle of the photo; beside it the photo stays as it was
        Bitmap before = BitmapFactory.decodeFile(f.getPath());
        assertEquals(320, result.getWidth());
        assertTrue(Color.green(result.getPixel(160, 120)) > 200 && Color.green(before.getPixel(160, 120)) < 180);
        assertEquals(Color.green(before.getPixel(200, 120)), Color.green(result.getPixel(200, 120)), 12);
    }

    @Test
    public void noStickerPickedClosesThePasteScreen() throws Exception {
        File f = folder.newFile("IMG_0008.jpg");
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), PasteActivity.class)
                .putExtra("launchMode", "insert_sticker").putExtra("FilePath", f.getPath())
                .putExtra("DualLenControllerKey", "editor-none").setData(Uri.fromFile(f));
        PasteActivity paste = Robolectric.buildActivity(PasteActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(paste).getNextStartedActivity();
        shadowOf(paste).receiveResult(pick, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(paste.isFinishing());
    }
}
