package com.htc.zeroediting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.os.Bundle;

import com.htc.zeroediting.service.VideoEditorProject;
import com.htc.zeroediting.service.ZeroEditingApi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZeroEditingPreviewPlayerImplTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new CopyOnWriteArrayList<String>();

    private void waitFor(String event) throws InterruptedException {
        for (int i = 0; i < 600 && !events.contains(event); i++) {
            // the engine's retries wait on the clock
            ZoeFixture.step();
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    @Test
    public void embeddedPlayerLoadsACollectionThenPlaysAndStopsItsPreview() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ZoeFixture.photos(folder.getRoot(), 2);
        String theme = ZeroTheme.getSupportZeroTheme()[0];
        ZoeFixture.themeMusicIsPlayable();

        ZeroEditingPreviewPlayerInterfaceV2 player = (ZeroEditingPreviewPlayerInterfaceV2) new ZeroEditingPreviewPlayerFactoryImpl().getPreviewPlayer(app);
        player.init(app);
        player.setListener(new ZeroEditingPreviewPlayerListener() {
            public void onLoad() { events.add("load"); }
            public void onSetAspectRatio(int ratio) { }
            public void onError(int errorCode) { events.add("error " + errorCode); }
            public void onStart() { events.add("start"); }
            public void onStop() { events.add("stop"); }
            public void onDurationFinished() { }
            public int onCallback(int type, Bundle args) { return 0; }
        });
        // the collection as the gallery hands it over
        Bundle where = new Bundle();
        where.putString("key_files_where", "media_type=?");
        where.putStringArray("key_files_args", new String[] {"1"});
        Bundle collection = new Bundle();
        collection.putString("bkey_collection_id", "collection-2");
        collection.putString("bkey_collection_name", "Picnic");
        collection.putBundle("bkey_collection_where_params", where);
        Bundle request = new Bundle();
        request.putBundle("key_bundle_collection", collection);
        request.putString("theme_id", theme);
        request.putInt("key_texture_width", 640);
        request.putInt("key_texture_height", 360);
        request.putParcelable(ZeroEditingApi.KEY_LOAD_MEDIA_PROVIDER_URI, ZeroEditingApi.ZERO_LOAD_MEDIA_PROVIDER_URI);
        // without a project the preview is refused (error 4: no project)
        assertEquals(-1, player.startPreview(new SurfaceTexture(0), 0, new Bundle()));
        assertEquals("[error 4]", events.toString());

        assertEquals(0, player.load(request));
        waitFor("load");
        assertEquals("Picnic", ((VideoEditorProject) player.getVideoProject()).getTitle());
        // the engine takes the project's play list for the preview
        assertEquals(0, player.startPreview(new SurfaceTexture(0), 0, new Bundle()));
        waitFor("start");
        assertEquals(0, player.stopPreview());
        player.deInit();
    }
}
