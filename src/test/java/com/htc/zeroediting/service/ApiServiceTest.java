/*
 * Exercises ApiService in-process under Robolectric. A test registers an ApiServiceListener and
 * calls loadVideoEditorBySql with a request id. serve then hands every service start the app
 * queued to a newly created service, and awaitHeard runs the main looper until the listener flags
 * that id. Results pass from the listener to the test through the loaded, failure and heard
 * fields, which each listener sets only for its own request id. Other cases drive the editor
 * screen's share through export to a send notification, and test script decoration, orientation
 * counting and a cut-off expansion file.
 */
package com.htc.zeroediting.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.ListView;

import com.android.media.videoeditor.AudioTrack;
import com.android.media.videoeditor.MediaItem;
import com.htc.assetsloader.LocalImageVideoAssetsLoader;
import com.htc.videohighlights.VideoHighlightActivity6;
import com.htc.videohighlights.fragment.FragmentInput;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.zero.library.collaborate.CollaborateEvent;
import com.htc.zero.library.collaborate.Collaborator;
import com.htc.zeroediting.ZeroTheme;
import com.htc.zeroediting.ZoeFixture;
import com.htc.zeroediting.generator.EffectGenerator;
import com.htc.zeroediting.playlist.common.MediaSourceUnit;
import com.htc.zeroediting.playlist.v2.MediaSourceUnitMpovGroup;
import com.htc.zeroediting.script.component.Effect;
import com.htc.zeroediting.script.component.MediaSource;
import com.htc.zeroediting.script.component.MpovCommand;
import com.htc.zeroediting.script.component.ScriptItem;
import com.htc.zeroediting.script.component.Transition;
import com.htc.zeroediting.util.ExpansionFileUtils;
import com.htc.zeroediting.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set from the listener callback for the request under test and read once awaitHeard returns.
     */
    private VideoEditorProject loaded;
    private Exception failure;
    private boolean heard;

    @Test
    public void photosOfACollectionBecomeASavedProject() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dcim = ZoeFixture.photos(folder.getRoot(), 3);
        String theme = ZeroTheme.getSupportZeroTheme()[0];
        ZoeFixture.themeMusicIsPlayable();
        ApiService.registerListener(new ApiServiceListener() {
            @Override
            public void onVideoEditorLoaded(String projectPath, VideoEditorProject project, List<MediaItem> mediaItems,
                    List<? extends AudioTrack> audioTracks, long requestId, Exception exception) {
                // an earlier test's listener or load may still answer in this process: wait for this request
                if (requestId != 1L) return;
                // Id 1 is the request id passed to loadVideoEditorBySql below.
                heard = true;
                loaded = project;
                failure = exception;
            }
        }, app);

        // The collection id names the project, Trip becomes its title, and 1L is the request id
        // the listener waits for.
        ApiService.loadVideoEditorBySql(app, null, ZeroEditingApi.ZERO_LOAD_MEDIA_PROVIDER_URI, "media_type=?", new String[] {"1"},
                "collection-1", theme, "Trip", "2026-12-17", null, null, ZeroEditingApi.GEN_PROJECT_ACTION_NORMAL, 1L, null, 0, 0,
                null, null);
        // The load call only queues a service start on the app, and nothing runs until serve
        // delivers it.
        serve(app);
        awaitHeard();
        assertNull(failure);
        assertEquals("Trip", loaded.getTitle());
        boolean playsAPhoto = false;
        // At least one item must come from the fixture's DCIM folder; other items, such as theme
        // clips, are ignored.
        for (MediaItem item : loaded.getVideoEditor().getAllMediaItems()) {
            playsAPhoto |= item.getFilename().startsWith(dcim.getPath());
        }
        assertTrue("the play list shows the collection's photos", playsAPhoto);
        // The project counts as saved once its metadata file exists in the project folder.
        assertTrue(new File(loaded.getPath(), VideoEditorProject.PROJECT_METADATA_FILENAME).exists());
    }

    @Test
    public void remixOfACollaborateEventKeepsItsSharedItems() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dcim = ZoeFixture.photos(folder.getRoot(), 4);
        ZoeFixture.themeMusicIsPlayable();
        // the editor's current event (FragmentInput, as the editor opened it): three of the four photos are shared
        CollaborateEvent event = new CollaborateEvent();
        Collaborator owner = new Collaborator();
        List<String> shared = new ArrayList<String>();
        List<com.htc.zero.library.collaborate.MediaItem> shares = new ArrayList<com.htc.zero.library.collaborate.MediaItem>();
        for (int i = 0; i < 3; i++) {
            com.htc.zero.library.collaborate.MediaItem share = new com.htc.zero.library.collaborate.MediaItem();
            share.setPath(new File(dcim, "IMG_" + i + ".jpg").getPath());
            shared.add(share.getPath());
            shares.add(share);
        }
        owner.setShareList(shares);
        event.addCollaborator(owner);
        // FragmentInput's current instance is global, so the finally below clears the event even
        // when the load throws, and later tests do not see it.
        FragmentInput.getCurrent().setCollaborateEvent(event);
        final long requestId = 66L;
        ApiService.registerListener(new ApiServiceListener() {
            @Override
            public void onVideoEditorLoaded(String projectPath, VideoEditorProject project, List<MediaItem> mediaItems,
                    List<? extends AudioTrack> audioTracks, long id, Exception exception) {
                // an earlier test's listener or load may still answer in this process: wait for this request
                if (id == requestId) {
                    heard = true;
                    loaded = project;
                    failure = exception;
                }
            }
        }, app);
        try {
            // The fourth photo, IMG_3, is in the media store but not among the shares.
            ApiService.loadVideoEditorBySql(app, null, ZeroEditingApi.ZERO_LOAD_MEDIA_PROVIDER_URI, "media_type=?", new String[] {"1"},
                    "event-6", ZeroTheme.getSupportZeroTheme()[0], "Party", "2026-12-17", null, null,
                    ZeroEditingApi.GEN_PROJECT_ACTION_REMIX_B, requestId, null, 0, 0, null, null);
            serve(app);
            awaitHeard();
        } finally {
            FragmentInput.getCurrent().setCollaborateEvent(null);
        }
        assertNull(failure);
        // the remix plays the shared photos only (beside the theme's own end clip)
        List<String> photos = new ArrayList<String>();
        for (MediaItem item : loaded.getVideoEditor().getAllMediaItems()) {
            // Only items under DCIM count, so clips the theme brings are skipped.
            if (item.getFilename().startsWith(dcim.getPath())) {
                photos.add(item.getFilename());
            }
        }
        assertFalse("the remix keeps items", photos.isEmpty());
        // containsAll requires every DCIM photo played to be one of the three shared paths.
        assertTrue(photos + " are shared", shared.containsAll(photos));
    }

    /**
     * firstPath holds the first load's project folder, and analysedProject the project name from
     * the reload's analysis report. reloading is volatile because the test loop writes it and the
     * listener reads it.
     */
    private String analysedProject;
    private String firstPath;
    private volatile boolean reloading;

    /**
     * Both the editor XML and the metadata file must exist; a null path, before the first
     * callback, is never saved.
     */
    private static boolean saved(String projectPath) {
        return projectPath != null && new File(projectPath, "videoeditor.xml").exists()
                && new File(projectPath, VideoEditorProject.PROJECT_METADATA_FILENAME).exists();
    }

    @Test
    public void reloadingASavedProjectReportsItsMusicAnalysed() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ZoeFixture.photos(folder.getRoot(), 3);
        ZoeFixture.themeMusicIsPlayable();
        final long first = 71L, again = 72L;
        ApiService.registerListener(new ApiServiceListener() {
            @Override
            public void onVideoEditorLoaded(String projectPath, VideoEditorProject project, List<MediaItem> mediaItems,
                    List<? extends AudioTrack> audioTracks, long id, Exception exception) {
                // Set for either request id; the loop clears heard before each load.
                heard |= id == first || id == again;
                if (id == first) {
                    firstPath = projectPath;
                }
                if (id == again) {
                    loaded = project;
                }
            }

            @Override
            public void onMusicAnalysisFinished(long startTime, long endTime, String coverPath, String projectName) {
                // only the report of this test's reload counts
                if (reloading) {
                    analysedProject = projectName;
                }
            }
        }, app);
        // The same collection is loaded twice with the same title and theme: request 71 makes the
        // project, and 72 is issued only once that project is on disk.
        for (long id : new long[] {first, again}) {
            heard = false;
            // Set before the load so that only analysis reports from the second pass are kept.
            reloading = id == again;
            ApiService.loadVideoEditorBySql(app, null, ZeroEditingApi.ZERO_LOAD_MEDIA_PROVIDER_URI, "media_type=?", new String[] {"1"},
                    "collection-7", ZeroTheme.getSupportZeroTheme()[0], "Walk", "2026-12-17", null, null,
                    ZeroEditingApi.GEN_PROJECT_ACTION_NORMAL, id, null, 0, 0, null, null);
            serve(app);
            // the reload finds a saved project only once the first load has written both of its files
            for (int i = 0; i < 600 && (id == first ? !heard || !saved(firstPath) : loaded == null || analysedProject == null); i++) {
                // Each round runs the main looper's queued work and then sleeps 50 ms, up to 600
                // rounds. The first pass waits for its callback and both saved files, and the
                // second for the loaded project and its analysis report.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
        // The analysis report must name the reloaded project.
        assertEquals(loaded.getName(), analysedProject);
    }

    @Test
    public void queriesWithNothingLoadedOrExportingAreAnswered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starts without a service thread left from an earlier test.
        ApiService.stopThreadBasedApiService();
        // an export that an earlier test started may still run in this process: this case has none
        ApiService.mExportZeroFlag = false;
        final List<Message> replies = new ArrayList<Message>();
        Messenger caller = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the reply, because the looper recycles msg once
                // handleMessage returns.
                replies.add(Message.obtain(msg));
            }
        });
        ServiceController<ApiService> service = Robolectric.buildService(ApiService.class).create();
        int id = 1;
        // Two commands go to one service with start ids 1 and 2, the audio query and then the
        // cancel, and their replies are read back in that order.
        for (int op : new int[] {ZeroEditingApi.OP_VIDEO_EDITOR_SHOEBOX_QUERY_AUDIO, ZeroEditingApi.OP_VIDEO_EDITOR_CANCEL_EXPORT}) {
            Intent request = new Intent(app, ApiService.class).putExtra(ZeroEditingApi.PARAM_OP, op).putExtra(ZeroEditingApi.PARAM_MESSENGER, caller);
            service.withIntent(request).startCommand(0, id++);
        }
        // Waits up to 200 steps of about 50 ms for both replies.
        for (int i = 0; i < 200 && replies.size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(ZeroEditingApi.MSG_USER_SELECT_AUDIO_OR_NOT, replies.get(0).what);
        // The query's reply must say no export is running, as the flag was cleared above.
        assertFalse(replies.get(0).getData().getBoolean(ZeroEditingApi.PARAM_ZERO_IS_EXPORTING));
        // a cancel with no export running tells the caller it is done, as cancelled
        assertEquals(ZeroEditingApi.MSG_COMPLETE_ZERO_PROGRESS, replies.get(1).what);
        assertTrue(replies.get(1).getData().getBoolean(ZeroEditingApi.PARAM_CANCELLED));
    }

    /** A making that fails before it moves the saved editor aside (no photo to make it of) keeps that editor, not the .tmp an earlier making left. */
    @Test
    public void aMakingOfNoContentKeepsTheSavedEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no photos written, the selection matches nothing, so the making has no content.
        ZoeFixture.photos(folder.getRoot(), 0);
        ZoeFixture.themeMusicIsPlayable();
        // The folder is named by the SHA-512 hash of collection-12, and the making for that
        // collection is expected to use it.
        File project = new File(FileUtils.getProjectsRootDir(app), FileUtils.hashStringBySHA512("collection-12", null));
        project.mkdirs();
        Files.write(new File(project, "videoeditor.xml").toPath(), "saved".getBytes());
        // A leftover .tmp with different content, so that the final read can tell which file ended
        // up as videoeditor.xml.
        Files.write(new File(project, "videoeditor.xml.tmp").toPath(), "earlier".getBytes());
        ApiService.registerListener(new ApiServiceListener() {
            @Override
            public void onVideoEditorLoaded(String projectPath, VideoEditorProject made, List<MediaItem> mediaItems,
                    List<? extends AudioTrack> audioTracks, long requestId, Exception exception) {
                heard |= requestId == 12L;
                failure = requestId == 12L ? exception : failure;
            }
        }, app);
        // Unlike the other loads, the theme is null here; 12L is the request id the listener
        // filters on.
        ApiService.loadVideoEditorBySql(app, null, ZeroEditingApi.ZERO_LOAD_MEDIA_PROVIDER_URI, "media_type=?", new String[] {"1"},
                "collection-12", null, "Empty", "2026-12-17", null, null, ZeroEditingApi.GEN_PROJECT_ACTION_NORMAL, 12L, null, 0, 0, null, null);
        serve(app);
        awaitHeard();
        // String.valueOf shows whatever came back instead, null included, when the failure is not
        // a NoContentException.
        assertTrue(String.valueOf(failure), failure instanceof NoContentException);
        assertEquals("saved", new String(Files.readAllBytes(new File(project, "videoeditor.xml").toPath())));
    }

    @Test
    @Config(shadows = ZoeFixture.SurfaceInputCodec.class)
    public void theEditorsShareExportsTheVideoAndOffersItToSend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ZoeFixture.photos(folder.getRoot(), 2);
        ZoeFixture.themeMusicIsPlayable();
        // Gives the export storage 1 << 20 blocks, of which 1 << 19 are free and available, so a
        // free-space check finds room.
        ShadowStatFs.registerStats(FileUtils.getExportStorage(), 1 << 20, 1 << 19, 1 << 19);
        // the phone: no Zoe app takes the highlight, one app sends videos
        shadowOf(app).checkActivities(true);
        ComponentName sender = new ComponentName("org.example.send", "org.example.send.Send");
        IntentFilter sends = new IntentFilter(Intent.ACTION_SEND);
        sends.addCategory(Intent.CATEGORY_DEFAULT);
        sends.addDataType("video/*");
        // With activity checks on, an unmatched start fails as it does on a device, so this
        // registered activity and filter are the only way a video send can resolve.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(sender);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(sender, sends);
        // Unlike the player test's request, this where bundle also carries the provider uri.
        Bundle where = new Bundle();
        where.putString("key_files_where", "media_type=?");
        where.putStringArray("key_files_args", new String[] {"1"});
        where.putParcelable("key_files_uri", ZeroEditingApi.ZERO_LOAD_MEDIA_PROVIDER_URI);
        Bundle collection = new Bundle();
        collection.putString("bkey_collection_id", "collection-8");
        collection.putString("bkey_collection_name", "Lake");
        collection.putBundle("bkey_collection_where_params", where);
        // setup takes the screen through its lifecycle up to visible with the collection as an
        // intent extra.
        Intent open = new Intent(app, VideoHighlightActivity6.class).putExtra("key_bundle_collection", collection);
        ActivityController<VideoHighlightActivity6> editor = Robolectric.buildActivity(VideoHighlightActivity6.class, open).setup();
        // Waits for the screen's current project to be the one titled Lake, so the menu click acts
        // on it.
        for (int i = 0; i < 600 && !(HighlightViewManager.getVideoProject() != null && "Lake".equals(HighlightViewManager.getVideoProject().getTitle())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The share's requests to the service are queued on the app, and serveOnce hands them
        // over.
        shadowOf(editor.get()).clickMenuItem(com.htc.zeroediting.R.id.menu_broadcast);
        // the share offers the apps that send a video; the user picks the one there is
        ServiceController<ApiService> service = Robolectric.buildService(ApiService.class).create();
        // Each step hands any queued starts to this one service, until the chooser dialog shows.
        for (int i = 0; i < 600 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            serveOnce(app, service);
        }
        assertTrue("the share reads the project's script and offers where to send", ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView targets = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        // Picks the only target the chooser lists.
        targets.performItemClick(null, 0, 0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent send = null;
        // Waits up to 1200 steps of about 50 ms for a notification whose tap intent is
        // ACTION_SEND.
        for (int i = 0; i < 1200 && send == null; i++) {
            serveOnce(app, service);
            for (Notification shown : shadowOf(notifications).getAllNotifications()) {
                Intent tap = shown.contentIntent != null ? shadowOf(shown.contentIntent).getSavedIntent() : null;
                // Keeps a send intent once found; other notifications leave send as it was.
                send = tap != null && Intent.ACTION_SEND.equals(tap.getAction()) ? tap : send;
            }
        }
        // the exported video waits in a notification that sends it with the picked app
        assertEquals(sender, send.getComponent());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // exportTo was captured by serveOnce from the load request that carried the export's file
        // name.
        assertTrue(new File(exportTo).length() > 0);
        // in the media store the video is titled by its file's name
        try (Cursor video = app.getContentResolver().query((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM), new String[] {"title"}, null, null, null)) {
            assertTrue(video.moveToFirst());
            // The regex drops the last dot and everything after it, so clip.mp4 becomes clip.
            assertEquals(new File(exportTo).getName().replaceFirst("\\.[^.]*$", ""), video.getString(0));
        }
        // Waits for the service thread to end so that no work outlives the test.
        ZoeFixture.close(editor);
    }

    /** The last batch of a making: its last cut holds a low beat before the final item, and all of it plays, ending in the outro. */
    @Test
    public void theLastCutOfSeveralItemsIsKeptForTheOutro() {
        // A local subclass only to reach decorateScripts, called with true for the last batch.
        class Ending extends EffectGenerator {
            Ending() {
                super(ZeroTheme.getSupportZeroTheme()[0], 0, false, false);
            }

            List<ScriptItem> decorate(ArrayList<ScriptItem> scripts) {
                return decorateScripts(scripts, true);
            }
        }
        // two cuts, the last with a low beat (no transition), then the final item
        int[] transitions = {1, 1, 0, 0};
        // Four items 2 s apart, each given an empty effect, source and command so that decoration
        // finds every part it reads.
        ArrayList<ScriptItem> batch = new ArrayList<ScriptItem>();
        for (int i = 0; i < transitions.length; i++) {
            ScriptItem item = new ScriptItem(i);
            item.setTimeStamp(i * 2000000L);
            item.setTransition(new Transition(transitions[i], 0, 0));
            item.setEffect(new Effect());
            item.setMediaSource(new MediaSource());
            item.setMpovCommand(new MpovCommand());
            batch.add(item);
        }
        List<Integer> kept = new ArrayList<Integer>();
        for (ScriptItem item : new Ending().decorate(batch)) {
            kept.add(item.getIndex());
        }
        // Because containsAll is used, item 0 may be dropped and the order may change, but items
        // 1, 2 and 3 must all be kept.
        assertTrue(kept + " holds the last cut and the final item", kept.containsAll(Arrays.asList(1, 2, 3)));
    }

    /** A portrait photo first and a landscape video: the video becomes the mixed cut's host and counts once among the landscape views. */
    @Test
    public void aVideoThatBecomesTheHostCountsOnce() {
        ArrayList<MediaSourceUnit> units = new ArrayList<MediaSourceUnit>();
        // The first unit, type 0, is portrait at 1080x1920, and the second, type 1, is landscape
        // at 1920x1080.
        for (int type : new int[] {0, 1}) {
            LocalImageVideoAssetsLoader.FeedItem item = new LocalImageVideoAssetsLoader.FeedItem(null, type);
            item.setPubDate(new Date());
            item.setSize(type == 0 ? new Point(1080, 1920) : new Point(1920, 1080));
            units.add(new MediaSourceUnit("/sdcard/DCIM/" + type, type, 5000, item));
        }
        MediaSourceUnitMpovGroup group = new MediaSourceUnitMpovGroup(0);
        group.initGroup(units);
        // One landscape view, not two: the video taken as host is not counted a second time.
        assertEquals(1, group.getLandscapeNumber());
    }

    /** An expansion file whose packed resources stop part way is not marked extracted, so the next start extracts it again. */
    @Test
    public void anExtractionThatStopsPartWayIsNotMarkedDone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] data = new byte[8192];
        // A fixed seed gives the same bytes each run, and random bytes barely compress, so the
        // entry's data fills most of the packed stream.
        new Random(1).nextBytes(data);
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(packed)) {
            zip.putNextEntry(new ZipEntry("effects/star.png"));
            zip.write(data);
        }
        // the packed resources end in the middle of their first file
        byte[] cut = Arrays.copyOf(packed.toByteArray(), packed.size() / 2);
        // The main expansion file path under Android/obb on external storage, built from the
        // package name and the version code.
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName() + "/main."
                + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode + "." + app.getPackageName() + ".obb");
        obb.getParentFile().mkdirs();
        // This first write, with no padding, only measures the length the padding is worked out
        // from.
        writeObb(obb, cut, 0);
        // the size of the expansion file the app ships with
        writeObb(obb, cut, 52714519 - obb.length());
        // as in a fresh process: the expansion file's path is not one an earlier test's storage gave
        Field context = ExpansionFileUtils.class.getDeclaredField("sContext");
        context.setAccessible(true);
        context.set(null, null);
        try {
            assertEquals(ExpansionFileUtils.FailCode.EXTRACT_FAIL, ExpansionFileUtils.checkAndExtractObb(app));
        } finally {
            // Deleted even when the assertion fails, so the large file does not stay in storage
            // for later tests.
            obb.delete();
        }
    }

    /**
     * Writes obb as a zip holding the cut resources under vh/zip_effects_pack.zip, then a stored
     * entry of padding zero bytes. A stored entry must declare its size and CRC before its data,
     * so the CRC is first computed over the same 1 MiB chunks that are written afterwards. For
     * example, a padding of 2.5 MiB gives chunks of 1, 1 and 0.5 MiB.
     */
    private static void writeObb(File obb, byte[] packed, long padding) throws Exception {
        byte[] zeros = new byte[1 << 20];
        CRC32 crc = new CRC32();
        for (long left = padding; left > 0; left -= zeros.length) {
            crc.update(zeros, 0, (int) Math.min(left, zeros.length));
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("vh/zip_effects_pack.zip"));
            zip.write(packed);
            ZipEntry pad = new ZipEntry("pad");
            pad.setMethod(ZipEntry.STORED);
            pad.setSize(padding);
            pad.setCrc(crc.getValue());
            zip.putNextEntry(pad);
            for (long left = padding; left > 0; left -= zeros.length) {
                zip.write(zeros, 0, (int) Math.min(left, zeros.length));
            }
        }
    }

    /**
     * The export's file name, taken from the load request that the share sends; null until
     * serveOnce sees one.
     */
    private String exportTo;

    /** One step of the main thread on the advancing clock, handing the service the requests the editor sent. */
    private void serveOnce(Application app, ServiceController<ApiService> service) throws InterruptedException {
        ZoeFixture.step();
        // Drains every queued start, not just one, and hands each to the same service.
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
            if (sent.getIntExtra(ZeroEditingApi.PARAM_OP, -1) == ZeroEditingApi.OP_VIDEO_EDITOR_LOAD_BY_SQL) {
                exportTo = sent.getStringExtra(ZeroEditingApi.PARAM_FILENAME);
            }
            // Every command gets start id 1.
            service.withIntent(sent).startCommand(0, 1);
        }
    }

    /** The requests the app sent (listener registration, load) reach a new service in order. */
    private static void serve(Application app) {
        // A new service for each call; start ids count up from 1 in queue order.
        ServiceController<ApiService> service = Robolectric.buildService(ApiService.class).create();
        Intent request;
        for (int id = 1; (request = shadowOf(app).getNextStartedService()) != null; id++) {
            service.withIntent(request).startCommand(0, id);
        }
    }

    private void awaitHeard() throws InterruptedException {
        // Up to 600 rounds, each running the main looper's queued work and then sleeping 50 ms,
        // about 30 s in all.
        for (int i = 0; i < 600 && !heard; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
