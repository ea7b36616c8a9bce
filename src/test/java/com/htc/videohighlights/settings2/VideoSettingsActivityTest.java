/*
 * Tests the music settings screen and the audio analysis behind it. Cancel must finish with
 * RESULT_CANCELED. Done, on the intent that IntentHelper.launchVideoSetting builds, must return
 * the chosen file and an end time. The analysis tests feed synthetic audio: a fixture track with a
 * dip for ValleyDetector, and a silent mono AAC track served by ShadowMediaExtractor through a
 * pass-through ShadowMediaCodec decoder for CheapSoundFile.
 */
package com.htc.videohighlights.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;

import com.htc.videohighlights.util.IntentHelper;
import com.htc.zeroediting.ZeroTheme;
import com.htc.zeroediting.ZoeFixture;
import com.htc.zeroediting.detector.ValleyDetector;
import com.htc.zeroediting.detector.soundfile.CheapSoundFile;
import com.htc.zeroediting.util.FileUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoSettingsActivityTest {

    @Test
    public void cancelClosesTheSettingsWithoutAResult() {
        VideoSettingsActivity settings = Robolectric.setupActivity(VideoSettingsActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(com.htc.zeroediting.R.id.cancel).performClick();

        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void doneHandsTheMusicTrimBackToTheMusicPicker() throws Exception {
        ZoeFixture.themeMusicIsPlayable();
        String music = FileUtils.getAudioTrackFilename(new ZeroTheme(ZeroTheme.getSupportZeroTheme()[0]).getId());
        Activity picker = Robolectric.setupActivity(Activity.class);
        // A plain activity launches the settings, so the intent the helper builds can be taken
        // from its started-for-result queue and handed to the screen unchanged.
        IntentHelper.launchVideoSetting(picker, null, null, music, music, 1, 0, 2000, 12000, false, false);
        Intent trim = shadowOf(picker).getNextStartedActivityForResult().intent;
        VideoSettingsActivity settings = Robolectric.buildActivity(VideoSettingsActivity.class, trim).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(com.htc.zeroediting.R.id.done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(music, shadowOf(settings).getResultIntent().getStringExtra(VideoSettingsActivity.USER_SELECTED_FILE_PATH));
        // Only the extra's presence is checked, so the test does not depend on how the screen
        // derives the end time.
        assertTrue(shadowOf(settings).getResultIntent().hasExtra(VideoSettingsActivity.TRIMMING_AUDIO_END_TIME));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void suggestedEndOfANewTrackIsTheDeepestPointOfItsDip() throws Exception {
        File track = File.createTempFile("song", ".mp3");
        ZoeFixture.musicWithADip(track.getPath(), 32400);
        ValleyDetector detector = new ValleyDetector(track.getPath(), 35000000L);
        detector.generateEndPoint(RuntimeEnvironment.getApplication(), "audio/mpeg");

        // The expected value is the fixture's dip position, 32400, times 1000.
        assertEquals(32400000L, detector.getMusicEndTimeUs());
    }

    @Test
    public void monoAacTrackGetsItsLoudnessFrames() throws Exception {
        File track = File.createTempFile("song", ".m4a");
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1);
        format.setLong(MediaFormat.KEY_DURATION, 10000000L);
        // 8000 samples a second, two bytes each, for 10 seconds gives 8000 * 2 * 10 = 160000 zero
        // bytes, which matches the 10-second duration set on the format.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(track.getPath()), format, new byte[8000 * 2 * 10]);
        // The decoder copies each input buffer straight to its output, so the zero bytes reach the
        // frame analysis unchanged.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        CheapSoundFile sound = CheapSoundFile.create(track.getPath(), RuntimeEnvironment.getApplication());

        assertTrue(sound.getNumFrames() > 0);
    }
}
