/*
 * Reproduces a release racing the decode thread in MediaSource. The prepare callback starts a
 * thread that calls stop(true), and once that thread is blocked it issues a seek that
 * reinitialises the codec. Two latches order the steps: the callback waits until start has
 * returned, and the test thread waits until the release thread has been started before joining it.
 * The test passes only if stop returns within the 20-second join.
 */
package com.htc.media;

import static org.junit.Assert.assertFalse;

import com.htc.media.interfaces.IMediaSource;
import com.htc.zeroediting.ZeroTheme;
import com.htc.zeroediting.ZoeFixture;
import com.htc.zeroediting.util.FileUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A theme's music as the engine's audio source decodes it. */
@RunWith(RobolectricTestRunner.class)
public class MediaSourceTest {

    @Test(timeout = 60000)
    public void aReleaseEndsWhileTheDecodeThreadReinitialisesTheCodec() throws Exception {
        // Makes the music of the first supported theme decodable, since the source below opens
        // that track.
        ZoeFixture.themeMusicIsPlayable();
        String path = FileUtils.getAudioTrackFilename(new ZeroTheme(ZeroTheme.getSupportZeroTheme()[0]).getId());
        IMediaSource source = MediaSource.create(path, 1, 0, null);
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch stopping = new CountDownLatch(1);
        Thread release = new Thread(() -> source.stop(true));
        source.setPerpareListener(new IMediaSource.PrepareListener() {
            @Override
            public void onPrepared(long pts) {
                // here the track has ended before it was prepared, so a seek re-initialises the
                // codec; the engine's release stops the source at that moment
                try {
                    // Blocks until start(true) has returned on the test thread, so the release
                    // cannot begin before start is done.
                    started.await();
                } catch (InterruptedException e) {
                    return;
                }
                release.start();
                stopping.countDown();
                // Busy-waits until the release thread is parked inside stop, so the seek lands
                // exactly while the release is waiting.
                while (release.getState() != Thread.State.WAITING && release.getState() != Thread.State.TIMED_WAITING) {
                    Thread.yield();
                }
                source.seek(1000, 0);
            }

            @Override
            public void onPrepareError(Exception reason) {
            }
        });
        source.start(true);
        started.countDown();
        // Without this wait, join could run before release.start and return at once on a thread
        // that never ran.
        stopping.await();
        release.join(TimeUnit.SECONDS.toMillis(20));
        assertFalse("the release still waits for the decode thread", release.isAlive());
    }
}
