/*
 * Runs the mixing and fade-out audio nodes through the same sequence a controller uses: target
 * format, input pins, prepare, input buffers, then transform. Output is read as 16-bit
 * little-endian samples through the transform callback. Every test frame holds 8 identical mono
 * samples, so any single output sample shows the gain or sum applied at a known time.
 */
package com.htc.videoengine.atransform;

import static org.junit.Assert.assertEquals;

import com.htc.videoengine.common.AudioFormat;
import com.htc.videoengine.interfaces.IAudioTransformNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio transform nodes as the controller runs them: format, pins, prepare, buffers, transform. */
@RunWith(RobolectricTestRunner.class)
public class AudioTransformTest {
    private static AudioFormat format() {
        AudioFormat f = new AudioFormat();
        f.setSampleRate(8000);
        f.setChannelCount(1);
        f.setFrameTime(1000); // 8 samples, 16 bytes a frame
        return f;
    }

    private static ByteBuffer[] frame(int sample) {
        ByteBuffer b = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 8; i++) b.putShort((short) sample);
        b.position(0);
        return new ByteBuffer[] { b };
    }

    /**
     * Copies the 8 samples the node hands to its output callback. The callback must report exactly
     * 16 bytes, one whole frame.
     */
    private static short[] run(IAudioTransformNode node, long pts) throws Exception {
        final short[] out = new short[8];
        node.transform(pts, (upstream, data, size) -> {
            assertEquals(16, size);
            // The duplicate reads without moving the node's buffer position. Its order is set
            // again because a duplicate starts big-endian.
            ByteBuffer b = data[0].duplicate().order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < 8; i++) out[i] = b.getShort();
        });
        return out;
    }

    @Test
    public void mixAddsThePinsAndClips() throws Exception {
        Mix mix = new Mix();
        mix.setTargetOutputFormat(format());
        mix.prepare();
        mix.setInput(0);
        mix.setInput(1);
        mix.setInputBuffer(0, frame(1000), 16);
        mix.setInputBuffer(1, frame(2000), 16);
        // 1000 + 2000 = 3000, which fits in a short.
        assertEquals(3000, run(mix, 0)[0]);
        mix.setInputBuffer(0, frame(30000), 16);
        mix.setInputBuffer(1, frame(30000), 16);
        // 30000 + 30000 = 60000 overflows a short, so the expected sample is clipped to 32767.
        assertEquals(Short.MAX_VALUE, run(mix, 1000)[7]);
    }

    @Test
    public void fadeOutFallsToSilenceOverItsDuration() throws Exception {
        FadeOut fade = new FadeOut();
        fade.setTargetOutputFormat(format());
        fade.setDuration(2000);
        fade.setInput(0);
        fade.prepare();
        fade.setInputBuffer(0, frame(1000), 16);
        short[] first = run(fade, 0);
        assertEquals(1000, first[0]);
        // The expected values fit a gain of 1 - t/2000 with samples 125 apart. Sample 7 sits at t
        // = 875, giving 1000 × 0.5625 = 562.5, rounded to 563. The next frame at t = 1000 starts
        // at half level, 500.
        assertEquals(563, first[7]);
        fade.setInputBuffer(0, frame(1000), 16);
        assertEquals(500, run(fade, 1000)[0]);
    }

    @Test(expected = Exception.class)
    public void fadeOutHasOnlyPinZero() throws Exception {
        // Only pin 0 exists, so asking for pin 1 must throw.
        new FadeOut().setInput(1);
    }
}
