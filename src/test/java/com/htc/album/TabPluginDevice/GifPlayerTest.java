/*
 * Writes a tiny animated GIF into the app's files directory and opens it in the GIF player
 * activity through the Path extra. It then checks that the player counted both frames and put a
 * drawable on its image view. Last, it checks that the player finished once the queued main-thread
 * work ran.
 */
package com.htc.album.TabPluginDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GifPlayerTest {

    /** A 1x1 GIF of two frames (white, then black), no delay. */
    private static File writeTwoFrameGif() throws Exception {
        // The header, then each frame's block, then one final byte are written in that order; the
        // frame-count assert depends on both frame blocks being present.
        byte[] header = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, 0};
        byte[] white = {0x21, (byte) 0xF9, 4, 0, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0};
        byte[] black = {0x21, (byte) 0xF9, 4, 0, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4C, 1, 0};
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "two.gif");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header);
            out.write(white);
            out.write(black);
            out.write(0x3B);
        }
        return file;
    }

    /**
     * The 60 s timeout makes the test fail, rather than hang, if playback never finishes.
     */
    @Test(timeout = 60000)
    public void playsEveryFrameOfTheGifThenCloses() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifPlayer.class)
                .putExtra("Path", writeTwoFrameGif().getAbsolutePath());
        GifPlayer player = Robolectric.buildActivity(GifPlayer.class, intent).setup().get();

        assertEquals(2, player.mGifPresenter.mFrameCount);
        assertNotNull(player.mImageView.getDrawable());
        // Runs every task queued on the main looper, including the playback steps, after which the
        // player is expected to be finishing.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isFinishing());
    }
}
