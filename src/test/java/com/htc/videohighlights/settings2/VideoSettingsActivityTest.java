package com.htc.videohighlights.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.htc.videohighlights.util.IntentHelper;
import com.htc.zeroediting.ZeroTheme;
import com.htc.zeroediting.ZoeFixture;
import com.htc.zeroediting.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        IntentHelper.launchVideoSetting(picker, null, null, music, music, 1, 0, 2000, 12000, false, false);
        Intent trim = shadowOf(picker).getNextStartedActivityForResult().intent;
        VideoSettingsActivity settings = Robolectric.buildActivity(VideoSettingsActivity.class, trim).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(com.htc.zeroediting.R.id.done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(music, shadowOf(settings).getResultIntent().getStringExtra(VideoSettingsActivity.USER_SELECTED_FILE_PATH));
        assertTrue(shadowOf(settings).getResultIntent().hasExtra(VideoSettingsActivity.TRIMMING_AUDIO_END_TIME));
        assertTrue(settings.isFinishing());
    }
}
