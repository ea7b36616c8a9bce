package com.htc.videohighlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.media.videoeditor.MediaItem;
import com.htc.album.TabPluginDevice.LocalThumbnailBaseScene2DTest;
import com.htc.videohighlights.fragment.MainPageListViewAdapter;
import com.htc.videohighlights.fragment.picker.ThemeMapping;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.zeroediting.R;
import com.htc.zeroediting.ZoeFixture;
import com.htc.zeroediting.service.ApiService;
import com.htc.zeroediting.service.VideoEditorProject;
import com.htc.zeroediting.util.FileUtils;
import com.htc.zeroediting.service.ZeroEditingApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VideoHighlightActivity6Test {

    @Test
    public void editorShowsItsMainPageWithClipsThemeAndMusicRows() throws Exception {
        Intent edit = new Intent("com.htc.videohighlight.intent.action.EDIT_FROM_GC");
        ActivityController<VideoHighlightActivity6> controller = Robolectric.buildActivity(VideoHighlightActivity6.class, edit).setup();
        VideoHighlightActivity6 editor = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = editor.findViewById(R.id.sense60_listview);
        assertNotNull(rows);
        shadowOf(rows).populateItems();
        assertEquals(3, rows.getAdapter().getCount());
        ZoeFixture.close(controller);
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void themeAndMusicRowsOpenTheirPickersOnceTheHighlightIsLoaded() throws Exception {
        ZoeFixture.photos(folder.getRoot(), 2);
        ZoeFixture.themeMusicIsPlayable();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), VideoHighlightActivity6.class).putExtra("key_bundle_collection", collection("collection-6", "Zoo"));
        ActivityController<VideoHighlightActivity6> controller = Robolectric.buildActivity(VideoHighlightActivity6.class, open).setup();
        VideoHighlightActivity6 editor = controller.get();
        waitFor(() -> isLoaded("Zoo"));
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = editor.findViewById(R.id.sense60_listview);
        shadowOf(rows).populateItems();
        Class<?>[] pickers = {ThemePickerActivity.class, MusicPickerActivity.class};
        for (int row = 1; row <= 2; row++) {
            // a row takes a tap once the page has enabled it (the music analysis is in)
            final int r = row;
            waitFor(() -> rows.getChildAt(r).isEnabled());
            rows.performItemClick(rows.getChildAt(row), row, rows.getAdapter().getItemId(row));
            ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
            assertEquals(pickers[row - 1].getName(), picker.intent.getComponent().getClassName());
            // 1010 and 1011: the results the editor reads back
            assertEquals(1009 + row, picker.requestCode);
        }
        ZoeFixture.close(controller);
    }

    @Test
    public void collectionOpenedFromTheGalleryPlaysItsHighlight() throws Exception {
        ZoeFixture.photos(folder.getRoot(), 2);
        ZoeFixture.themeMusicIsPlayable();
        // the gallery opens the editor on a collection (ZeroEditingPreviewPlayerHelper)
        Intent open = new Intent(RuntimeEnvironment.getApplication(), VideoHighlightActivity6.class).putExtra("key_bundle_collection", collection("collection-7", "Beach"));
        assertTrue("the preview plays on", openAndPlay(open) > 0);
    }

    @Test
    public void collectionSharedThroughThePickerPlaysInTheEditor() throws Exception {
        ZoeFixture.photos(folder.getRoot(), 2);
        ZoeFixture.themeMusicIsPlayable();
        Intent share = new Intent("com.htc.zero.SHARE_COLLECTION").putExtra("key_bundle_collection", collection("collection-8", "Lake"));
        ActivityController<DispatcherActivity> dispatcher = Robolectric.buildActivity(DispatcherActivity.class, share).setup();
        ShadowActivity.IntentForResult pick = shadowOf(dispatcher.get()).getNextStartedActivityForResult();
        // the picker makes and saves the collection's highlight; OK takes it as it is
        ActivityController<CollaboratorSelectActivity> picker = Robolectric.buildActivity(CollaboratorSelectActivity.class, pick.intent).setup();
        waitFor(() -> isLoaded("Lake"));
        ArrayList<View> ok = new ArrayList<View>();
        picker.get().getWindow().getDecorView().findViewsWithText(ok, picker.get().getString(android.R.string.ok), View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        shadowOf(dispatcher.get()).receiveResult(pick.intent, shadowOf(picker.get()).getResultCode(), shadowOf(picker.get()).getResultIntent());
        picker.pause().stop().destroy();
        // the editor reopens the project that the picker saved
        assertTrue("the preview plays on", openAndPlay(shadowOf(dispatcher.get()).getNextStartedActivity()) > 0);
    }

    /** The loudest of a saved highlight's samples (raw on this host). */
    static int loudest(ShortBuffer saved) {
        int loudest = 0;
        while (saved.hasRemaining()) {
            loudest = Math.max(loudest, Math.abs(saved.get()));
        }
        return loudest;
    }

    /** Opens the editor with the intent, and gives how far its preview played. */
    private int openAndPlay(Intent open) throws Exception {
        ActivityController<VideoHighlightActivity6> controller = openPlaying(open);
        int played = played(controller.get());
        ZoeFixture.close(controller);
        return played;
    }

    /** Opens the editor with the intent, its preview view given a surface as a display gives it, and lets the preview play (30 s at most). */
    private static ActivityController<VideoHighlightActivity6> openPlaying(Intent open) throws Exception {
        ActivityController<VideoHighlightActivity6> controller = Robolectric.buildActivity(VideoHighlightActivity6.class, open).create();
        VideoHighlightActivity6 editor = controller.get();
        // the host's part: the display gives the preview view its surface as the page is made
        editor.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment page, View view, Bundle state) {
                TextureView preview = view.findViewById(R.id.video_viewp);
                preview.setSurfaceTexture(new SurfaceTexture(0));
                preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 640, 360);
            }
        }, false);
        controller.start().postCreate(null).resume().visible();
        // the main thread runs at once what the player's threads post and draws its frames, as on a phone
        // (a title sync left waiting while the preview starts would stop it): its clock keeps pace with real time
        ShadowChoreographer.setPaused(true);
        long start = System.nanoTime();
        for (long clock = 0, now = 0; now < 30000 && played(editor) == 0; clock = now) {
            now = (System.nanoTime() - start) / 1000000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            Thread.sleep(1);
        }
        return controller;
    }

    @Test
    public void clipsRowRemixesTheCollectionIntoANewHighlight() throws Exception {
        File dcim = ZoeFixture.photos(folder.getRoot(), 2);
        ZoeFixture.themeMusicIsPlayable();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), VideoHighlightActivity6.class).putExtra("key_bundle_collection", collection("collection-9", "Park"));
        ActivityController<VideoHighlightActivity6> controller = Robolectric.buildActivity(VideoHighlightActivity6.class, open).setup();
        waitFor(() -> isLoaded("Park"));
        VideoEditorProject made = HighlightViewManager.getVideoProject();
        ListView rows = controller.get().findViewById(R.id.sense60_listview);
        shadowOf(rows).populateItems();
        rows.getChildAt(0).findViewById(R.id.imgButton).performClick();
        waitFor(() -> photosIn(HighlightViewManager.getVideoProject(), made, dcim) > 0);
        // a new highlight of the collection's photos and its end clip, none of the earlier highlight's clips kept in it
        assertEquals(HighlightViewManager.getVideoProject().getVideoEditor().getAllMediaItems().size() - 1,
                photosIn(HighlightViewManager.getVideoProject(), made, dcim));
        ZoeFixture.close(controller);
    }

    @Test
    public void themePickedInThePickerBecomesTheHighlightsTheme() throws Exception {
        ZoeFixture.photos(folder.getRoot(), 2);
        ZoeFixture.themeMusicIsPlayable();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), VideoHighlightActivity6.class).putExtra("key_bundle_collection", collection("collection-10", "Hills"));
        ActivityController<VideoHighlightActivity6> controller = Robolectric.buildActivity(VideoHighlightActivity6.class, open).setup();
        VideoHighlightActivity6 editor = controller.get();
        waitFor(() -> isLoaded("Hills"));
        VideoEditorProject made = HighlightViewManager.getVideoProject();
        ListView rows = editor.findViewById(R.id.sense60_listview);
        shadowOf(rows).populateItems();
        waitFor(() -> rows.getChildAt(1).isEnabled());
        rows.performItemClick(rows.getChildAt(1), 1, rows.getAdapter().getItemId(1));
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        ActivityController<ThemePickerActivity> picker = Robolectric.buildActivity(ThemePickerActivity.class, pick.intent).setup();
        ThemePickerActivity themes = picker.get();
        GridView grid = themes.findViewById(R.id.grid_view);
        int other = made.getZTheme().equals(ThemeMapping.getThemeInfoByIndex(1)[ThemeMapping.THEME_NAME]) ? 2 : 1;
        String picked = (String) ThemeMapping.getThemeInfoByIndex(other)[ThemeMapping.THEME_NAME];
        // the picker takes a pick once its own player has loaded the highlight: it previews it
        waitFor(() -> {
            grid.performItemClick(grid.getAdapter().getView(other, null, grid), other, other);
            return picked.equals(HighlightViewManager.getVideoProject().getZTheme());
        });
        themes.findViewById(R.id.theme_done_button).performClick();
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(themes).getResultIntent());
        // the editor reloads the saved highlight in the picked theme
        waitFor(() -> HighlightViewManager.getVideoProject() != made && picked.equals(HighlightViewManager.getVideoProject().getZTheme()));
        assertTrue(HighlightViewManager.getVideoProject() != made);
        assertEquals(picked, HighlightViewManager.getVideoProject().getZTheme());
        // the picker holds the process's player too: both let it go
        picker.pause().stop().destroy();
        ZoeFixture.close(controller);
    }

    /** In landscape a drag across a quarter of the screen seeks a quarter of the highlight. */
    @Test
    @Config(qualifiers = "land")
    public void dragAcrossTheScreenInLandscapeSeeksItsShareOfTheHighlight() throws Exception {
        ZoeFixture.photos(folder.getRoot(), 2);
        ZoeFixture.themeMusicIsPlayable();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), VideoHighlightActivity6.class).putExtra("key_bundle_collection", collection("collection-11", "Dunes"));
        // the drag seeks while the preview plays
        ActivityController<VideoHighlightActivity6> controller = openPlaying(open);
        VideoHighlightActivity6 editor = controller.get();
        ProgressBar progress = editor.findViewById(R.id.previewProgressBarp);
        Point screen = new Point();
        editor.getWindowManager().getDefaultDisplay().getSize(screen);
        View body = editor.findViewById(R.id.body);
        int from = progress.getProgress();
        body.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        body.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10 + screen.x / 4, 10, 0));

        assertEquals((int) (from + progress.getMax() * ((screen.x / 4) / (double) screen.x)), progress.getProgress());
        body.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10 + screen.x / 4, 10, 0));
        ZoeFixture.close(controller);
    }

    /** From the gallery's highlight entry, the highlight whose preview has played: Save writes it whole where highlights are saved. */
    @Test
    @Config(shadows = ZoeFixture.SurfaceInputCodec.class)
    public void saveSavesTheHighlightWhereHighlightsAreSaved() throws Exception {
        ZoeFixture.photos(folder.getRoot(), 2);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<VideoHighlightActivity6> controller = openPlaying(LocalThumbnailBaseScene2DTest.albumsHighlight(folder.getRoot(), 2));
        VideoHighlightActivity6 editor = controller.get();
        assertTrue("the preview plays", played(editor) > 0);
        long duration = HighlightViewManager.getVideoProject().getProjectDuration();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence[] saving = new CharSequence[1];
        String savedTo = save(editor, () -> {
            for (Notification shown : shadowOf(notifications).getAllNotifications()) {
                saving[0] = shown.extras.getCharSequence(Notification.EXTRA_TITLE);
            }
        });
        // saved in the highlights' folder, under the highlight's name (the album's)
        assertEquals(new File(FileUtils.getVideoExportFolder(), "DCIM").getPath(), savedTo.substring(0, savedTo.lastIndexOf('-')));
        // whole: the highlight's length of sound (raw 16-bit stereo samples at 44.1 kHz on this host), the theme's track (its beats at 0x6000)
        ShortBuffer saved = ByteBuffer.wrap(Files.readAllBytes(new File(savedTo).toPath())).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        assertEquals(duration * 44100 / 1000 * 2, saved.remaining());
        assertEquals(0x6000, loudest(saved));
        // the export's notification said so while it ran, and goes with its end
        assertEquals(editor.getString(R.string.exporting), saving[0].toString());
        assertEquals(0, shadowOf(notifications).size());
        ZoeFixture.close(controller);
    }

    /** A row bound again as the music row (no remix button) no longer runs the clips row's remix. */
    @Test
    public void musicRowOnARecycledClipsRowHasNoRemix() {
        Application app = RuntimeEnvironment.getApplication();
        MainPageListViewAdapter adapter = new MainPageListViewAdapter(app);
        ArrayList<Integer> clicked = new ArrayList<Integer>();
        adapter.setListClickListener((item, view) -> clicked.add(item));
        ListView parent = new ListView(app);
        View row = adapter.getView(MainPageListViewAdapter.ITEM_CONTENT_PICKER, null, parent);
        adapter.getView(MainPageListViewAdapter.ITEM_MUSIC_PICKER, row, parent).findViewById(R.id.imgButton).performClick();
        assertEquals(new ArrayList<Integer>(), clicked);
    }

    /**
     * The editor's Save (the action bar's Save, the quality asked, then the file's name: OK takes
     * the highlight's), run to the end of its export, with each step; gives the saved file.
     */
    static String save(VideoHighlightActivity6 editor, Runnable step) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(FileUtils.getExportStorage(), 1 << 20, 1 << 19, 1 << 19);
        ArrayList<View> save = new ArrayList<View>();
        editor.getWindow().getDecorView().findViewsWithText(save, editor.getString(R.string.menu_save), View.FIND_VIEWS_WITH_TEXT);
        Dialog before = ShadowDialog.getLatestDialog();
        ((View) save.get(0).getParent()).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ServiceController<ApiService> service = Robolectric.buildService(ApiService.class).create();
        String savedTo = null;
        for (int i = 0, id = 1; i < 1600 && (savedTo == null || ApiService.isZeroMovieExportPending() || new File(savedTo).length() == 0); i++) {
            ZoeFixture.step();
            step.run();
            AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
            if (name.isShowing() && name.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; id++) {
                if (sent.getIntExtra(ZeroEditingApi.PARAM_OP, -1) == ZeroEditingApi.OP_VIDEO_EDITOR_LOAD_BY_SQL) {
                    savedTo = sent.getStringExtra(ZeroEditingApi.PARAM_FILENAME);
                }
                service.withIntent(sent).startCommand(0, id);
            }
        }
        return savedTo;
    }

    /** The preview's progress bar: the page is added once the editor's media query is ready. */
    private static int played(VideoHighlightActivity6 editor) {
        ProgressBar progress = editor.findViewById(R.id.previewProgressBarp);
        return progress == null ? 0 : progress.getProgress();
    }

    private static int photosIn(VideoEditorProject project, VideoEditorProject before, File dcim) {
        int photos = 0;
        for (MediaItem item : project == null || project == before ? new ArrayList<MediaItem>() : project.getVideoEditor().getAllMediaItems()) {
            photos += item.getFilename().startsWith(dcim.getPath()) ? 1 : 0;
        }
        return photos;
    }

    private static Bundle collection(String id, String name) {
        Bundle where = new Bundle();
        where.putString("key_files_where", "media_type=?");
        where.putStringArray("key_files_args", new String[] {"1"});
        where.putParcelable("key_files_uri", ZeroEditingApi.ZERO_LOAD_MEDIA_PROVIDER_URI);
        Bundle collection = new Bundle();
        collection.putString("bkey_collection_id", id);
        collection.putString("bkey_collection_name", name);
        collection.putBundle("bkey_collection_where_params", where);
        return collection;
    }

    /**
     * Steps the main thread on the advancing clock while the background threads work. The
     * loading mask animates for ever: its frames wait for the clock instead of following at once.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        ShadowChoreographer.setPaused(true);
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The editor's player is one for the process: wait for this test's own collection, not an earlier one. */
    private static boolean isLoaded(String title) {
        return HighlightViewManager.getVideoProject() != null && title.equals(HighlightViewManager.getVideoProject().getTitle());
    }
}
