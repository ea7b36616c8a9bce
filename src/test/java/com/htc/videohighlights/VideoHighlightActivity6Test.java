package com.htc.videohighlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.zeroediting.ZoeFixture;
import com.htc.zeroediting.service.ZeroEditingApi;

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
public class VideoHighlightActivity6Test {

    @Test
    public void editorShowsItsMainPageWithClipsThemeAndMusicRows() {
        Intent edit = new Intent("com.htc.videohighlight.intent.action.EDIT_FROM_GC");
        ActivityController<VideoHighlightActivity6> controller = Robolectric.buildActivity(VideoHighlightActivity6.class, edit).setup();
        VideoHighlightActivity6 editor = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = editor.findViewById(com.htc.zeroediting.R.id.sense60_listview);
        assertNotNull(rows);
        shadowOf(rows).populateItems();
        assertEquals(3, rows.getAdapter().getCount());
        controller.pause().stop().destroy();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void themeAndMusicRowsOpenTheirPickersOnceTheHighlightIsLoaded() throws Exception {
        ZoeFixture.photos(folder.getRoot(), 2);
        ZoeFixture.themeMusicIsPlayable();
        Bundle where = new Bundle();
        where.putString("key_files_where", "media_type=?");
        where.putStringArray("key_files_args", new String[] {"1"});
        where.putParcelable("key_files_uri", ZeroEditingApi.ZERO_LOAD_MEDIA_PROVIDER_URI);
        Bundle collection = new Bundle();
        collection.putString("bkey_collection_id", "collection-6");
        collection.putString("bkey_collection_name", "Zoo");
        collection.putBundle("bkey_collection_where_params", where);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), VideoHighlightActivity6.class).putExtra("key_bundle_collection", collection);
        ActivityController<VideoHighlightActivity6> controller = Robolectric.buildActivity(VideoHighlightActivity6.class, open).setup();
        VideoHighlightActivity6 editor = controller.get();
        for (int i = 0; i < 600 && !isLoaded("Zoo"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = editor.findViewById(com.htc.zeroediting.R.id.sense60_listview);
        shadowOf(rows).populateItems();
        Class<?>[] pickers = {ThemePickerActivity.class, MusicPickerActivity.class};
        for (int row = 1; row <= 2; row++) {
            rows.performItemClick(rows.getChildAt(row), row, rows.getAdapter().getItemId(row));
            ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
            assertEquals(pickers[row - 1].getName(), picker.intent.getComponent().getClassName());
            // 1010 and 1011: the results the editor reads back
            assertEquals(1009 + row, picker.requestCode);
        }
        controller.pause().stop().destroy();
    }

    /** The editor's player is one for the process: wait for this test's own collection, not an earlier one. */
    private static boolean isLoaded(String title) {
        return HighlightViewManager.getVideoProject() != null && title.equals(HighlightViewManager.getVideoProject().getTitle());
    }
}
