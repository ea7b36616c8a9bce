package com.htc.videohighlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.htc.videohighlights.GPpicker.ViewPagerMusicPickerActivity;
import com.htc.videohighlights.fragment.picker.MusicItem;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.zeroediting.ZoeFixture;
import com.htc.zeroediting.service.VideoEditorProject;
import com.htc.zeroediting.service.ZeroEditingApi;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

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
        String found = project.getUserSelectedMusic();
        project.setSelectedMusic("/sdcard/Music/picked.mp3");

        picker.findViewById(com.htc.zeroediting.R.id.cancel_button).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(found, project.getUserSelectedMusic());
        ZoeFixture.close(controller);
    }

    /** The picker's "my library" row opens the music library; a track of the device's music picked there becomes the highlight's music. */
    @Test
    public void trackPickedInTheMusicLibraryBecomesTheHighlightsMusic() throws Exception {
        File music = new File(folder.getRoot(), "Music");
        music.mkdirs();
        File track = new File(music, "Song.mp3");
        Files.write(track.toPath(), new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0});
        ZoeFixture.photos(folder.getRoot(), 2);
        ActivityController<MusicPickerActivity> controller = openOnLoadedHighlight("collection-12", "Lake");
        MusicPickerActivity picker = controller.get();
        ListView rows = picker.findViewById(com.htc.zeroediting.R.id.music_picker_listview);
        int library = 0;
        while (!MusicItem.SEARCH_MY_MUSIC_POS.equals(((MusicItem) rows.getAdapter().getItem(library)).getIdentityID())) {
            library++;
        }
        rows.performItemClick(rows.getAdapter().getView(library, null, rows), library, library);
        ShadowActivity.IntentForResult open = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(ViewPagerMusicPickerActivity.class.getName(), open.intent.getComponent().getClassName());

        ViewPagerMusicPickerActivity libraryScreen = Robolectric.buildActivity(ViewPagerMusicPickerActivity.class, open.intent).setup().get();
        ListView tracks = libraryScreen.findViewById(com.htc.zeroediting.R.id.music_picker_listview);
        for (int i = 0; i < 200 && tracks.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        tracks.performItemClick(tracks.getAdapter().getView(0, null, tracks), 0, tracks.getAdapter().getItemId(0));
        shadowOf(picker).receiveResult(open.intent, shadowOf(libraryScreen).getResultCode(), shadowOf(libraryScreen).getResultIntent());
        assertEquals(track.getPath(), HighlightViewManager.getVideoProject().getUserSelectedMusic());
        ZoeFixture.close(controller);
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
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MusicPickerActivity.class).putExtra("key_bundle_collection", collection);
        ActivityController<MusicPickerActivity> controller = Robolectric.buildActivity(MusicPickerActivity.class, open).setup();
        VideoEditorProject project = null;
        for (int i = 0; i < 600 && ((project = HighlightViewManager.getVideoProject()) == null || !name.equals(project.getTitle())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(project);
        // the picker takes its snapshot when the player reports the load, which ends the loading dialog
        for (int i = 0; i < 200 && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return controller;
    }

    @Test
    public void doneClosesTheMusicPicker() throws Exception {
        ActivityController<MusicPickerActivity> controller = Robolectric.buildActivity(MusicPickerActivity.class).setup();
        MusicPickerActivity picker = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(com.htc.zeroediting.R.id.done_button).performClick();
        assertTrue(picker.isFinishing());
        ZoeFixture.close(controller);
    }
}
