/*
 * Runs BeatAnalyzer over the synthetic theme track from ZoeFixture and checks three outcomes.
 * Steps reported to the listener fall on the track's half-second beats. Auto-trimming ends the
 * music at the dip written by musicWithADip. A file with no decodable track ends in onError.
 * TimedExtractor replaces Robolectric's extractor so that sample times advance with the bytes
 * read, which the beat positions depend on.
 */
package com.htc.zeroediting.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.htc.zeroediting.ZoeFixture;
import com.htc.zeroediting.generator.ScriptGenerator;
import com.htc.zeroediting.util.FileUtils;
import com.htc.zeroediting.ZeroTheme;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import android.media.MediaExtractor;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;

/** Beat detection as the highlight script generator runs it: a track with a loud beat every half second gets cuts and effects on its beats. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BeatAnalyzerTest.TimedExtractor.class)
public class BeatAnalyzerTest {
    /** A device's extractor gives each sample its time (Robolectric's gives 0): here from the bytes of 16-bit mono PCM before it. */
    @Implements(MediaExtractor.class)
    public static class TimedExtractor extends ShadowMediaExtractor {
        /**
         * read counts the bytes handed out so far; sampleTimeUs is fixed before read grows, so it
         * is the start time of the sample being read.
         */
        private long read, sampleTimeUs;

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            // Turns bytes into microseconds for 16-bit mono audio, at two bytes per sample. For
            // example, 16000 bytes at 8000 Hz give 16000 * 1000000 / 2 / 8000 = 1000000.
            // Multiplying first keeps integer division from losing the fraction.
            sampleTimeUs = read * 1000000 / 2 / getTrackFormat(0).getInteger("sample-rate");
            int size = super.readSampleData(buffer, offset);
            // A negative size marks the end of the data and must not move the clock back.
            read += Math.max(size, 0);
            return size;
        }

        @Implementation
        protected long getSampleTime() {
            return sampleTimeUs;
        }
    }

    /**
     * The analyzer thread fills this list and the test thread reads it, so both lock on the list.
     */
    private final List<long[]> steps = new ArrayList<long[]>();
    /**
     * volatile so that the polling loop sees onStop, which the analyzer thread sets.
     */
    private volatile boolean stopped;

    @Test
    public void beatsOfTheTrackBecomeCutsAndEffects() throws Exception {
        ZoeFixture.themeMusicIsPlayable();
        String track = FileUtils.getAudioTrackFilename(new ZeroTheme(ZeroTheme.getSupportZeroTheme()[0]).getId());
        BeatAnalyzer analyzer = new BeatAnalyzer(track, RuntimeEnvironment.getApplication(), ScriptGenerator.OUTRO_TIME);
        analyzer.setBeatAnalyzerListener(new BeatAnalyzer.BeatAnalyzerListener() {
            public void onStart(long musicStart, long musicEnd) {}
            public void onStep(long timeUs, int type) { synchronized (steps) { steps.add(new long[] {timeUs, type}); } }
            public void onStop() { stopped = true; }
            public void onError() {}
            public String onGetBeatsScriptFileName() { return null; }
        });
        analyzer.start();
        // Polls up to 200 times at 50 ms, about 10 s in all.
        for (int i = 0; i < 200 && !stopped; i++) {
            Thread.sleep(50);
        }
        assertTrue(stopped);
        // A beat is heard in the window (1024 samples, 128 ms at 8 kHz) that starts before its half second.
        int cuts = 0, effects = 0;
        synchronized (steps) {
            for (long[] step : steps) {
                // A step counts only if it is after 0 and before the outro, and lies in the last
                // 128 ms before a half-second mark. For example, 872000 µs gives 872000 % 500000 =
                // 372000, the earliest time accepted.
                boolean onBeat = step[0] > 0 && step[0] < 35000000 - ScriptGenerator.OUTRO_TIME && step[0] % 500000 >= 372000;
                cuts += onBeat && step[1] == 1 ? 1 : 0;
                effects += onBeat && step[1] == 2 ? 1 : 0;
            }
        }
        assertTrue("cuts on beats: " + cuts, cuts >= 5);
        assertTrue("effects on beats: " + effects, effects >= 2);
    }

    @Test
    public void autoTrimEndsTheMusicAtTheDeepestPointOfItsDip() throws Exception {
        ZoeFixture.themeMusicIsPlayable();
        String track = FileUtils.getAudioTrackFilename(new ZeroTheme(ZeroTheme.getSupportZeroTheme()[0]).getId());
        // The deepest frame of the dip ends at 32400 ms, which the assertion expects as the
        // music's end in microseconds.
        ZoeFixture.musicWithADip(track, 32400);
        final File script = File.createTempFile("beats", ".json");
        // An empty JSON array serves as the beats script; the listener returns this path to the
        // analyzer.
        try (FileWriter out = new FileWriter(script)) {
            out.write("[]");
        }
        final long[] end = {0};
        BeatAnalyzer analyzer = new BeatAnalyzer(track, RuntimeEnvironment.getApplication(), ScriptGenerator.OUTRO_TIME);
        analyzer.setBeatAnalyzerListener(new BeatAnalyzer.BeatAnalyzerListener() {
            public void onStart(long musicStart, long musicEnd) { end[0] = musicEnd; }
            public void onStep(long timeUs, int type) {}
            public void onStop() {}
            public void onError() {}
            public String onGetBeatsScriptFileName() { return script.getPath(); }
        });
        // There is no polling here, so onStart must have run by the time start(TRIMMING_MEDIUM)
        // returns.
        analyzer.start(BeatAnalyzer.TRIMMING_MEDIUM);
        assertEquals(32400000L, end[0]);
    }

    @Test
    public void musicTheDecoderCannotOpenIsReportedAsAnError() throws Exception {
        final boolean[] error = {false};
        // An empty temporary .mp3 with no extractor track registered for it.
        BeatAnalyzer analyzer = new BeatAnalyzer(File.createTempFile("notes", ".mp3").getPath(), RuntimeEnvironment.getApplication(), ScriptGenerator.OUTRO_TIME);
        analyzer.setBeatAnalyzerListener(new BeatAnalyzer.BeatAnalyzerListener() {
            public void onStart(long musicStart, long musicEnd) {}
            public void onStep(long timeUs, int type) {}
            public void onStop() {}
            public void onError() { error[0] = true; }
            public String onGetBeatsScriptFileName() { return null; }
        });
        analyzer.start();
        // Checked straight after start, so the error must be reported before start returns.
        assertTrue(error[0]);
    }
}
