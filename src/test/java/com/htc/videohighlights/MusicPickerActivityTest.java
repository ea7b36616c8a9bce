/*
 * Exercises the music picker on a highlight loaded from a collection. Cancel restores the music
 * the picker recorded when loading finished, Done and cancel both close the picker, and a trim
 * result aimed at another project folder is written into that folder's saved project. The library
 * screen can also be opened twice. The longest test follows a user from the gallery's highlight
 * through the editor's music row, the picker and the library screen to a saved highlight. It
 * passes each started activity's intent and result between activities by hand and waits on the
 * process-wide highlight player for loads. Loading runs in the background, so waits poll with
 * main-looper idles and sleeps.
 */
package com.htc.videohighlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.htc.album.TabPluginDevice.LocalThumbnailBaseScene2DTest;
import com.htc.videohighlights.GPpicker.ViewPagerMusicPickerActivity;
import com.htc.videohighlights.fragment.ui.dialog.LoadingProgress;
import com.htc.videohighlights.fragment.picker.MusicItem;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.zeroediting.ZoeFixture;
import com.htc.zeroediting.service.VideoEditorProject;
import com.htc.zeroediting.service.ZeroEditingApi;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicPickerActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cancelPutsBackTheMusicThePickerFound() throws Exception {
        ZoeFixture.photos(folder.getRoot(), 2);
        ActivityController<MusicPickerActivity> controller = openOnLoadedHighlight("collection-4", "Beach");
        MusicPickerActivity picker = controller.get();
        VideoEditorProject project = HighlightViewManager.getVideoProject();
        // This is the music the picker recorded when the load was reported. setSelectedMusic then
        // changes the project so cancel has something to undo.
        String found = project.getUserSelectedMusic();
        project.setSelectedMusic("/sdcard/Music/picked.mp3");

        picker.findViewById(com.htc.zeroediting.R.id.cancel_button).performClick();
        assertTrue(picker.isFinishing());
        // The assertion reads the same project object, so the restore happened on the loaded
        // project itself.
        assertEquals(found, project.getUserSelectedMusic());
        ZoeFixture.close(controller);
    }

    /** Cancel before the highlight has loaded (no snapshot taken yet) closes the picker. */
    @Test
    public void cancelBeforeTheHighlightLoadedClosesThePicker() throws Exception {
        ActivityController<MusicPickerActivity> controller = Robolectric.buildActivity(MusicPickerActivity.class).setup();
        MusicPickerActivity picker = controller.get();
        picker.findViewById(com.htc.zeroediting.R.id.cancel_button).performClick();
        assertTrue(picker.isFinishing());
        ZoeFixture.close(controller);
    }

    /** A trim result for another highlight than the loaded one puts its music in that highlight's saved project. */
    @Test
    public void trimResultOfAnotherHighlightIsSavedInThatHighlight() throws Exception {
        ZoeFixture.photos(folder.getRoot(), 2);
        ActivityController<MusicPickerActivity> controller = openOnLoadedHighlight("collection-4", "Beach");
        File other = folder.newFolder("other");
        // Saves a project named Other into its own folder so the trim result has a saved project
        // to update.
        new VideoEditorProject(null, other.getPath(), "Other").saveToXml();
        Intent trimmed = new Intent().putExtra("USER_SELECTED_FILE_PATH", "/sdcard/Music/trimmed.mp3")
                .putExtra("PROJECT_FILE_PATH", other.getPath());
        // Delivered straight to onActivityResult with request code 1004 and the other folder's
        // path, while Beach stays the loaded highlight.
        controller.get().onActivityResult(1004, MusicPickerActivity.RESULT_OK, trimmed);
        // Reading the folder's XML back shows the music was written to that saved project, not
        // only set in memory.
        assertEquals("/sdcard/Music/trimmed.mp3", VideoEditorProject.fromXml(null, other.getPath()).getUserSelectedMusic());
        ZoeFixture.close(controller);
    }

    /**
     * From the gallery's highlight entry, the editor's music row, then the picker's "my library" row: a track of the
     * device's music picked there is the highlight's music, in the editor's preview after Done and in the saved highlight.
     */
    @Test
    @Config(shadows = ZoeFixture.SurfaceInputCodec.class)
    public void trackPickedInTheMusicLibraryIsTheSavedHighlightsMusic() throws Exception {
        File track = new File(folder.getRoot(), "Music/Song.mp3");
        track.getParentFile().mkdirs();
        // A small file at the track's path. The samples the app decodes come from the extractor
        // data registered for that path below.
        Files.write(track.toPath(), new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        // the device decodes the song: a steady tone of level 0x1234 (the theme's track beats at 0x6000)
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", 8000, 1);
        // 35,000,000 µs is 35 s, the length of the sample buffer below.
        format.setLong(MediaFormat.KEY_DURATION, 35000000L);
        // 8000 samples a second × 2 bytes × 35 s = 560,000 bytes of 16-bit mono samples.
        ByteBuffer song = ByteBuffer.allocate(8000 * 2 * 35).order(ByteOrder.LITTLE_ENDIAN);
        while (song.hasRemaining()) {
            song.putShort((short) 0x1234);
        }
        // Registers the format and samples under this file's data source, so an extractor opened
        // on the path reads them.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(track.getPath()), format, song.array());
        ZoeFixture.photos(folder.getRoot(), 2);
        // Opens the highlight the way the gallery's entry does, over the photos in the temporary
        // folder.
        ActivityController<VideoHighlightActivity6> controller = LocalThumbnailBaseScene2DTest.openAlbumsHighlight(folder.getRoot(), 2);
        VideoHighlightActivity6 editor = controller.get();
        // Waits for the project titled DCIM and for the loading progress to be hidden before
        // touching the editor's rows.
        VideoHighlightActivity6Test.waitFor(() -> HighlightViewManager.getVideoProject() != null && "DCIM".equals(HighlightViewManager.getVideoProject().getTitle()) && !LoadingProgress.isShowing());
        VideoEditorProject made = HighlightViewManager.getVideoProject();
        ListView rows = editor.findViewById(com.htc.zeroediting.R.id.sense60_listview);
        // The shadow lays out the list's children so getChildAt returns row views.
        shadowOf(rows).populateItems();
        VideoHighlightActivity6Test.waitFor(() -> rows.getChildAt(2).isEnabled());
        // Clicking row 2 starts the picker for result. That recorded intent is then used to build
        // a real picker activity.
        rows.performItemClick(rows.getChildAt(2), 2, rows.getAdapter().getItemId(2));
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        ActivityController<MusicPickerActivity> pickerController = Robolectric.buildActivity(MusicPickerActivity.class, pick.intent).setup();
        MusicPickerActivity picker = pickerController.get();
        // Waits until the latest dialog is no longer showing before reading the picker's rows.
        VideoHighlightActivity6Test.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        ListView pickerRows = picker.findViewById(com.htc.zeroediting.R.id.music_picker_listview);
        int library = 0;
        // Scans the adapter for the row whose identity is the my-music position. If no row
        // matches, the scan runs past the end and throws.
        while (!MusicItem.SEARCH_MY_MUSIC_POS.equals(((MusicItem) pickerRows.getAdapter().getItem(library)).getIdentityID())) {
            library++;
        }
        // The clicked view is made by the adapter for that position, since the picker list's
        // children are not laid out here.
        pickerRows.performItemClick(pickerRows.getAdapter().getView(library, null, pickerRows), library, library);
        ShadowActivity.IntentForResult open = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(ViewPagerMusicPickerActivity.class.getName(), open.intent.getComponent().getClassName());
        ViewPagerMusicPickerActivity libraryScreen = Robolectric.buildActivity(ViewPagerMusicPickerActivity.class, open.intent).setup().get();
        // Waits until the library list exists and holds at least one track.
        VideoHighlightActivity6Test.waitFor(() -> libraryScreen.findViewById(com.htc.zeroediting.R.id.music_picker_listview) != null
                && ((ListView) libraryScreen.findViewById(com.htc.zeroediting.R.id.music_picker_listview)).getAdapter().getCount() > 0);
        ListView tracks = libraryScreen.findViewById(com.htc.zeroediting.R.id.music_picker_listview);
        // The first track is the only song registered on this host.
        tracks.performItemClick(tracks.getAdapter().getView(0, null, tracks), 0, tracks.getAdapter().getItemId(0));
        // The library screen's result code and intent are passed to the picker against the intent
        // that opened the library.
        shadowOf(picker).receiveResult(open.intent, shadowOf(libraryScreen).getResultCode(), shadowOf(libraryScreen).getResultIntent());
        picker.findViewById(com.htc.zeroediting.R.id.done_button).performClick();
        // Done's result goes back to the editor the same way, and the picker is then torn down.
        shadowOf(editor).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        pickerController.pause().stop().destroy();
        // the editor's preview reloads the highlight over the picked track
        VideoHighlightActivity6Test.waitFor(() -> HighlightViewManager.getVideoProject() != made && !LoadingProgress.isShowing());
        // The reloaded editor's first audio track must be the picked file.
        assertEquals(track.getPath(), HighlightViewManager.getVideoProject().getVideoEditor().getAllAudioTracks().get(0).getFilename());
        // the saved highlight's sound (raw samples on this host) is the song's, faded out at its end
        ShortBuffer saved = ByteBuffer.wrap(Files.readAllBytes(new File(VideoHighlightActivity6Test.save(editor, () -> { })).toPath()))
                .order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        // A peak of 0x1234 rather than the theme's 0x6000 shows the song replaced the theme track.
        // A fade at the end only lowers samples, so the peak is unchanged.
        assertEquals(0x1234, VideoHighlightActivity6Test.loudest(saved));
        ZoeFixture.close(controller);
    }

    /** The music library opens again on a device without Zoe music files (its groups are built once, not twice). */
    @Test
    public void theMusicLibraryOpensASecondTime() throws Exception {
        // Two full create-to-destroy cycles; the test passes if neither throws.
        for (int i = 0; i < 2; i++) {
            Robolectric.buildActivity(ViewPagerMusicPickerActivity.class).setup().pause().stop().destroy();
        }
    }

    /** The music picker opened on a collection of the media folder, once its highlight is loaded (the loading dialog gone). */
    private static ActivityController<MusicPickerActivity> openOnLoadedHighlight(String id, String name) throws Exception {
        ZoeFixture.themeMusicIsPlayable();
        Bundle where = new Bundle();
        where.putString("key_files_where", "media_type=?");
        where.putStringArray("key_files_args", new String[] {"1"});
        where.putParcelable("key_files_uri", ZeroEditingApi.ZERO_LOAD_MEDIA_PROVIDER_URI);
        Bundle collection = new Bundle();
        collection.putString("bkey_collection_id", id);
        collection.putString("bkey_collection_name", name);
        collection.putBundle("bkey_collection_where_params", where);
        // Same media_type 1 collection query as the other tests, with the id and name given by the
        // caller.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MusicPickerActivity.class).putExtra("key_bundle_collection", collection);
        ActivityController<MusicPickerActivity> controller = Robolectric.buildActivity(MusicPickerActivity.class, open).setup();
        VideoEditorProject project = null;
        // Polls up to 600 × 50 ms, about 30 s. It requires this collection's name as the title, so
        // a project left by an earlier test is not taken.
        for (int i = 0; i < 600 && ((project = HighlightViewManager.getVideoProject()) == null || !name.equals(project.getTitle())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(project);
        // the picker takes its snapshot when the player reports the load, which ends the loading dialog
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return controller;
    }

    @Test
    public void doneClosesTheMusicPicker() throws Exception {
        ActivityController<MusicPickerActivity> controller = Robolectric.buildActivity(MusicPickerActivity.class).setup();
        MusicPickerActivity picker = controller.get();
        // Runs work posted during setup before Done is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(com.htc.zeroediting.R.id.done_button).performClick();
        assertTrue(picker.isFinishing());
        ZoeFixture.close(controller);
    }
}
