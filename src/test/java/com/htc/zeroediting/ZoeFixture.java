package com.htc.zeroediting;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.htc.zeroediting.service.ApiService;
import com.htc.zeroediting.util.FileUtils;

import host.media.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** The host's part for the highlight tests: a media folder of photos in the media store, and the theme's track. */
public class ZoeFixture {
    /**
     * Writes count photos under root/DCIM and feeds the media store from root; returns DCIM. As in
     * a fresh process, no in-process service is left from an earlier test.
     */
    public static File photos(File root, int count) throws Exception {
        ApiService.stopThreadBasedApiService();
        File dcim = new File(root, "DCIM");
        dcim.mkdirs();
        for (int i = 0; i < count; i++) {
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(40 * i, 90, 200));
            try (FileOutputStream out = new FileOutputStream(new File(dcim, "IMG_" + i + ".jpg"))) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        System.setProperty("media", root.getAbsolutePath());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // the app ran before: the weekly clean-up of projects that no collection of the phone holds is not due
        new File(FileUtils.getProjectsRootDir(RuntimeEnvironment.getApplication()), "last_clean_up").createNewFile();
        return dcim;
    }

    /**
     * Waits 50 ms, then runs the main thread on its clock moved on by the time waited: the engine's
     * delays and timeouts are on that clock, which so never runs ahead of the threads' real work.
     */
    public static void step() throws InterruptedException {
        long start = System.nanoTime();
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(System.nanoTime() - start));
    }

    /**
     * Closes a screen that holds the player, as the user leaves it, and waits (up to 10 s) for the
     * player's teardown to end with its service thread: work left running would outlive the test,
     * whose end clears the loopers that work waits on.
     */
    public static void close(ActivityController<?> screen) throws InterruptedException {
        screen.pause().stop().destroy();
        for (int i = 0; i < 200 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> "IntentProcessor-thread-based".equals(t.getName())); i++) {
            step();
        }
    }

    /** The themes' tracks (shipped with the expansion file), the device's audio decoder for them and its audio encoder. */
    public static void themeMusicIsPlayable() throws Exception {
        int rate = 8000;
        int seconds = 35;
        MediaFormat format = MediaFormat.createAudioFormat("audio/mpeg", rate, 1);
        format.setLong(MediaFormat.KEY_DURATION, seconds * 1000000L);
        byte[] pcm = new byte[rate * 2 * seconds];
        for (int i = 0; i < pcm.length; i += 2) {
            // a loud beat every half second over a quiet bed
            pcm[i + 1] = (byte) ((i / 2) % (rate / 2) < rate / 20 ? 0x60 : 0x02);
        }
        for (String theme : ZeroTheme.getSupportZeroTheme()) {
            String path = FileUtils.getAudioTrackFilename(new ZeroTheme(theme).getId());
            File track = new File(path);
            track.getParentFile().mkdirs();
            track.createNewFile();
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm);
        }
        ShadowMediaCodec.addDecoder("audio/mpeg", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        deviceAudioEncoder();
    }

    /**
     * Writes path as a 35 s mono MP3 (48 kHz, 24 ms frames): a quiet first 3 s, then loud, but for
     * a dip whose deepest frame ends at dipMs; a frame's loudness is its global gain.
     */
    public static void musicWithADip(String path, int dipMs) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            for (int i = 0; i < 35000 / 24; i++) {
                int distance = Math.abs((i + 1) * 24 - dipMs) / 24;
                int gain = i < 125 ? 100 : distance < 10 ? 150 + 5 * distance : 200;
                byte[] frame = new byte[96];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = 0x14;
                frame[3] = (byte) 0xC0;
                // the side info's first global gain: bits 39 to 46 after the header
                frame[8] = (byte) (gain >> 7);
                frame[9] = (byte) (gain << 1);
                out.write(frame);
            }
        }
    }

    /** The device's AAC encoder, as the export uses it: an input buffer holds a whole 20 ms stereo frame (3528 bytes). */
    public static void deviceAudioEncoder() {
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    /**
     * The device's codecs as the export uses its video encoder: the input is a surface, and the
     * end of that input ends the encoder's stream (Robolectric's codec has neither).
     */
    @Implements(MediaCodec.class)
    public static class SurfaceInputCodec extends ShadowMediaCodec {
        @RealObject
        private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            return new Surface(new SurfaceTexture(0));
        }

        @Implementation
        protected void signalEndOfInputStream() {
            codec.queueInputBuffer(codec.dequeueInputBuffer(-1), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }
}
