package com.htc.videohighlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.zeroediting.ZoeFixture;
import com.htc.zeroediting.service.VideoEditorProject;
import com.htc.zeroediting.service.ZeroEditingApi;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MusicPickerActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cancelPutsBackTheMusicThePickerFound() throws Exception {
        ZoeFixture.photos(folder.getRoot(), 2);
        ZoeFixture.themeMusicIsPlayable();
        Bundle where = new Bundle();
        where.putString("key_files_where", "media_type=?");
        where.putStringArray("key_files_args", new String[] {"1"});
        where.putParcelable("key_files_uri", ZeroEditingApi.ZERO_LOAD_MEDIA_PROVIDER_URI);
        Bundle collection = new Bundle();
        collection.putString("bkey_collection_id", "collection-4");
        collection.putString("bkey_collection_name", "Beach");
        collection.putBundle("bkey_collection_where_params", where);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MusicPickerActivity.class).putExtra("key_bundle_collection", collection);
        ActivityController<MusicPickerActivity> controller = Robolectric.buildActivity(MusicPickerActivity.class, open).setup();
        MusicPickerActivity picker = controller.get();
        VideoEditorProject project = null;
        for (int i = 0; i < 600 && ((project = HighlightViewManager.getVideoProject()) == null || !"Beach".equals(project.getTitle())); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(project);
        // the picker takes its snapshot when the player reports the load, which ends the loading dialog
        for (int i = 0; i < 200 && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        String found = project.getUserSelectedMusic();
        project.setSelectedMusic("/sdcard/Music/picked.mp3");

        picker.findViewById(com.htc.zeroediting.R.id.cancel_button).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(found, project.getUserSelectedMusic());
        ZoeFixture.close(controller);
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
