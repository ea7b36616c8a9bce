package com.htc.photoenhancer.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.MediaFixture;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.PhotoEnhancer;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.widget.TwoWayGallery;
import com.htc.photoenhancer.gif.control.FrameController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The GIF creator over a burst, as the editor's GIF entry loads it (FrameController) and opens the trim page. */
@RunWith(RobolectricTestRunner.class)
public class GifCreatorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void click(Activity a, int descriptionRes) {
        ArrayList<View> found = new ArrayList<View>();
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(descriptionRes),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertTrue("no " + a.getString(descriptionRes), !found.isEmpty());
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page the trim page's Next starts, at the end of its background task. */
    private static Intent started(Activity trim) throws InterruptedException {
        com.htc.mediamanager.MediaFixture.waitFor(() -> shadowOf(trim).peekNextStartedActivity() != null);
        return shadowOf(trim).getNextStartedActivity();
    }

    /**
     * The main thread's animation clock keeps the last time it read across tests: after a test that
     * ran its clock on for minutes, the gallery's scroll started in a frame would wait for that time,
     * re-posting itself while the main thread runs. A read outside a frame sets it to this test's clock.
     */
    @Before
    public void freshAnimationClock() {
        AnimationUtils.currentAnimationTimeMillis();
    }

    /** The editor releases the frame controller when it closes; each test is one editor session. */
    @After
    public void closeEditor() {
        FrameController.getInstance().releaseFrameController();
    }

    /** Loads a burst into the frame controller, as the editor's GIF entry does. */
    private void loadBurst(int... colors) throws Exception {
        ArrayList<String> burst = new ArrayList<String>();
        for (int i = 0; i < colors.length; i++) {
            File f = folder.newFile("IMAG0010_BURST00" + (i + 1) + ".jpg");
            Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            b.eraseColor(colors[i]);
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            burst.add(f.getPath());
        }
        FrameController frames = FrameController.getInstance();
        frames.clearAllFrames();
        frames.addFrameByBurstFile(burst);
        frames.setSourceUri(Uri.fromFile(new File(burst.get(0))));
        frames.loadDefaultCacheSize(RuntimeEnvironment.getApplication());
    }

    /** The save page of a three-frame burst, reached by Next on the trim page. */
    private GifSaveActivity openSavePage() throws Exception {
        loadBurst(0xFFFF0000, 0xFF00FF00, 0xFF0000FF);
        GifTrimVideoActivity trim = Robolectric.buildActivity(GifTrimVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GifTrimVideoActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(trim, R.string.enhancer_comm_next);
        GifSaveActivity save = Robolectric.buildActivity(GifSaveActivity.class, started(trim)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return save;
    }

    /** The frame selection of a three-frame burst, reached from the save page after the trim page has set the frame range. */
    private GifSelectFrameActivity openSelectFrame() throws Exception {
        loadBurst(0xFFFF0000, 0xFF00FF00, 0xFF0000FF);
        Robolectric.buildActivity(GifTrimVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GifTrimVideoActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifSelectFrameActivity.class)
                .putExtra("Extra_Size_Mode", 0).putExtra("Extra_Effect_Id", 0);
        GifSelectFrameActivity select = Robolectric.buildActivity(GifSelectFrameActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return select;
    }

    @Test
    public void aBurstIsTrimmedAndSavedAsAGif() throws Exception {
        loadBurst(0xFFFF0000, 0xFF00FF00, 0xFF0000FF);
        GifTrimVideoActivity trim = Robolectric.buildActivity(GifTrimVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GifTrimVideoActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(trim, R.string.enhancer_comm_next);
        Intent savePage = started(trim);
        assertEquals(GifSaveActivity.class.getName(), savePage.getComponent().getClassName());

        GifSaveActivity save = Robolectric.buildActivity(GifSaveActivity.class, savePage).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(save, R.string.enhancer_comm_va_save);
        AlertDialog sizeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        sizeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Saved beside the burst's first frame, under the first free name.
        File gif = new File(folder.getRoot(), "IMAG0010_BURST_01_1.gif");
        // written on the editor's bitmap thread, which then hands the whole file to the media scan
        for (int i = 0; i < 100 && !org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths().contains(gif.getPath()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        byte[] head = new byte[6];
        try (FileInputStream in = new FileInputStream(gif)) {
            assertEquals(6, in.read(head));
        }
        assertEquals("GIF89a", new String(head, "US-ASCII"));
    }

    private static void touch(View v, int action, int x, int y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void aCancelledThumbDragLeavesNoThumbHeld() throws Exception {
        loadBurst(0xFFFF0000, 0xFF00FF00, 0xFF0000FF);
        GifTrimVideoActivity trim = Robolectric.buildActivity(GifTrimVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GifTrimVideoActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View bar = trim.findViewById(R.id.trim_bar);
        View start = trim.findViewById(R.id.trim_bar_start_thumb);
        Rect thumb = new Rect();
        start.getHitRect(thumb);
        // the start thumb is pressed and a parent takes the drag over, so the bar gets a cancel
        touch(bar, MotionEvent.ACTION_DOWN, thumb.centerX(), thumb.centerY());
        touch(bar, MotionEvent.ACTION_CANCEL, thumb.centerX(), thumb.centerY());
        shadowOf(Looper.getMainLooper()).idle();
        // a later drag between the thumbs moves neither
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2, thumb.centerY());
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2 + 40, thumb.centerY());
        assertEquals(0, ((RelativeLayout.LayoutParams) start.getLayoutParams()).leftMargin);
    }

    @Test
    public void theGifPlaysAgainWhenSavingIsCancelled() throws Exception {
        GifSaveActivity save = openSavePage();
        GifViewer player = save.findViewById(R.id.trim_save_gifviewer);
        assertTrue(player.isPlaying());
        click(save, R.string.enhancer_comm_va_save); // the size dialog stops the player
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
    }

    @Test
    public void aFrameDroppedOnTheSavePagesFrameSelectionIsNotSaved() throws Exception {
        GifSaveActivity save = openSavePage();
        TwoWayGallery functions = save.findViewById(R.id.trimsave_functions);
        functions.performItemClick(functions.getAdapter().getView(3, null, functions), 3, 3); // Frames
        GifSelectFrameActivity select = Robolectric.buildActivity(GifSelectFrameActivity.class,
                shadowOf(save).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.Gallery frames = select.findViewById(R.id.select_frames);
        frames.performItemClick(frames.getAdapter().getView(0, null, frames), 0, 0); // the focused first frame dropped
        click(select, R.string.enhancer_comm_next);
        assertTrue(select.isFinishing());

        click(save, R.string.enhancer_comm_va_save);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File gif = new File(folder.getRoot(), "IMAG0010_BURST_01_1.gif");
        for (int i = 0; i < 100 && !org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths().contains(gif.getPath()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        byte[] data = java.nio.file.Files.readAllBytes(gif.toPath());
        int images = 0;
        for (int i = 0; i + 2 < data.length; i++) { // each frame's graphic control block
            images += data[i] == 0x21 && data[i + 1] == (byte) 0xF9 && data[i + 2] == 4 ? 1 : 0;
        }
        assertEquals(3, images); // frames 2, 3, 2 (the loop plays there and back); with the first kept, four
    }

    @Test
    public void selectFrameListsTheFramesAndNeedsOneChosen() throws Exception {
        GifSelectFrameActivity select = openSelectFrame();
        android.widget.Gallery frames = select.findViewById(R.id.select_frames);
        assertEquals(3, frames.getAdapter().getCount());

        ArrayList<View> done = new ArrayList<View>();
        select.getWindow().getDecorView().findViewsWithText(done, select.getString(R.string.enhancer_comm_next),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        select.findViewById(R.id.deselect_all).performClick();
        assertFalse(done.get(0).isEnabled());
        select.findViewById(R.id.select_all).performClick();
        assertTrue(done.get(0).isEnabled());
    }

    @Test
    public void aDeselectedFrameShowsAnEmptyCheckbox() throws Exception {
        GifSelectFrameActivity select = openSelectFrame();
        android.widget.Gallery frames = select.findViewById(R.id.select_frames);
        View item = frames.getAdapter().getView(0, null, frames); // shown checked
        select.findViewById(R.id.deselect_all).performClick();
        frames.getAdapter().getView(0, item, frames); // the gallery draws the item again in the same view
        android.widget.ImageView box = item.findViewById(R.id.checkedImage);
        assertEquals(R.drawable.common_checkbox_rest, shadowOf(box.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aThumbnailWithoutEffectIsRepliedForTheRequestedPreset() throws Exception {
        loadBurst(0xFFFF0000);
        final int[] reply = {-1};
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply[0] = msg.arg1;
            }
        };
        FrameController frames = FrameController.getInstance();
        // colour type 0 is the original look: no effect to apply
        frames.getFrameApplyHtcEffectThread(RuntimeEnvironment.getApplication()).addGenerateGalleryThumbnailTask(
                frames.getAllFrames(FrameController.Loop.FORWARD).get(0), handler, 0, 160, 120, 5);
        MediaFixture.waitFor(() -> reply[0] >= 0);
        assertEquals(5, reply[0]);
    }

    @Test
    public void aSingleFrameIsNoGif() throws Exception {
        loadBurst(0xFFFF0000);
        GifTrimVideoActivity trim = Robolectric.buildActivity(GifTrimVideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GifTrimVideoActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(trim, R.string.enhancer_comm_next);
        assertNull(shadowOf(trim).getNextStartedActivity());
    }

    @Test
    public void theEditorsGifEntryOpensTheTrimPageOnABurstsFrames() throws Exception {
        String[] burst = {"IMAG0010_BURST001_COVER.jpg", "IMAG0010_BURST002.jpg", "IMAG0010_BURST003.jpg"};
        MediaFixture.setUp(RuntimeEnvironment.getApplication(), folder.getRoot(), burst);
        for (String name : burst) {
            Bitmap b = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "DCIM/" + name))) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        ContentValues cameraShot = new ContentValues(); // as the camera marks its burst shots
        cameraShot.put("favorite", 0x10);
        for (int i = 0; i < 200 && RuntimeEnvironment.getApplication().getContentResolver()
                .update(MediaManagerStore.Images.EXTERNAL_CONTENT_URI, cameraShot, null, null) < burst.length; i++) {
            Thread.sleep(50); // until the media manager's scan has all three
        }
        File f = new File(folder.getRoot(), "DCIM/" + burst[0]);
        Intent effects = new Intent().setDataAndType(Uri.fromFile(f), "image/jpeg").putExtra("filePath", f.getPath())
                .putExtra("com_htc_photoenhancer_key_edit_mode", 1);
        PhotoEnhancer editor = Robolectric.buildActivity(PhotoEnhancer.class, effects).setup().get();
        TwoWayGallery gallery = editor.findViewById(R.id.twowaygallery_effects);
        int gif = -1;
        for (int i = 0; i < 300 && gif < 0; i++) { // the burst is told on a thread, which then adds the GIF entry
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
            for (int p = 0; gallery.getAdapter() != null && p < gallery.getAdapter().getCount(); p++) {
                Preset item = (Preset) gallery.getAdapter().getItem(p); // null while the thread reloads the entries
                gif = item != null && item.getId() == 10001L ? p : gif;
            }
        }
        gallery.performItemClick(gallery.getAdapter().getView(gif, null, gallery), gif, 10001L);
        Intent trim = null;
        for (int i = 0; i < 300 && trim == null; i++) { // the frames are loaded in the background first
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
            trim = shadowOf(editor).getNextStartedActivity();
        }
        assertEquals(GifTrimVideoActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals(3, FrameController.getInstance().getAllFrames(FrameController.Loop.FORWARD).size());
    }
}
