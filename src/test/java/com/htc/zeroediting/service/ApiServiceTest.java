package com.htc.zeroediting.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.os.Looper;

import com.android.media.videoeditor.AudioTrack;
import com.android.media.videoeditor.MediaItem;
import com.htc.zeroediting.ZeroTheme;
import com.htc.zeroediting.util.FileUtils;

import host.media.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VideoEditorProject loaded;
    private Exception failure;
    private boolean heard;

    /** The device's part: the theme's track (shipped with the expansion file) and an audio decoder for it. */
    static void themeMusicIsPlayable(String path) throws Exception {
        File track = new File(path);
        track.getParentFile().mkdirs();
        track.createNewFile();
        int rate = 8000;
        int seconds = 35;
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", rate, 1);
        format.setLong(MediaFormat.KEY_DURATION, seconds * 1000000L);
        byte[] pcm = new byte[rate * 2 * seconds];
        for (int i = 0; i < pcm.length; i += 2) {
            // a loud beat every half second over a quiet bed
            pcm[i + 1] = (byte) ((i / 2) % (rate / 2) < rate / 20 ? 0x60 : 0x02);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm);
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    @Test
    public void photosOfACollectionBecomeASavedProject() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dcim = folder.newFolder("DCIM");
        for (int i = 0; i < 3; i++) {
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(40 * i, 90, 200));
            try (FileOutputStream out = new FileOutputStream(new File(dcim, "IMG_" + i + ".jpg"))) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        String theme = ZeroTheme.getSupportZeroTheme()[0];
        themeMusicIsPlayable(FileUtils.getAudioTrackFilename(new ZeroTheme(theme).getId()));
        System.setProperty("media", folder.getRoot().getAbsolutePath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ApiService.registerListener(new ApiServiceListener() {
            @Override
            public void onVideoEditorLoaded(String projectPath, VideoEditorProject project, List<MediaItem> mediaItems,
                    List<? extends AudioTrack> audioTracks, long requestId, Exception exception) {
                heard = true;
                loaded = project;
                failure = exception;
            }
        }, app);

        ApiService.loadVideoEditorBySql(app, null, ZeroEditingApi.ZERO_LOAD_MEDIA_PROVIDER_URI, "media_type=?", new String[] {"1"},
                "collection-1", theme, "Trip", "2026-12-17", null, null, ZeroEditingApi.GEN_PROJECT_ACTION_NORMAL, 1L, null, 0, 0,
                null, null);
        // the requests the app sent (listener registration, load) reach the service in order
        ServiceController<ApiService> service = Robolectric.buildService(ApiService.class).create();
        Intent request;
        for (int id = 1; (request = shadowOf(app).getNextStartedService()) != null; id++) {
            service.withIntent(request).startCommand(0, id);
        }
        for (int i = 0; i < 600 && !heard; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNull(failure);
        assertEquals("Trip", loaded.getTitle());
        boolean playsAPhoto = false;
        for (MediaItem item : loaded.getVideoEditor().getAllMediaItems()) {
            playsAPhoto |= item.getFilename().startsWith(dcim.getPath());
        }
        assertTrue("the play list shows the collection's photos", playsAPhoto);
        assertTrue(new File(loaded.getPath(), VideoEditorProject.PROJECT_METADATA_FILENAME).exists());
    }
}
