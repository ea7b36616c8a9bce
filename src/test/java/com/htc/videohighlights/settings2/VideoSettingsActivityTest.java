package com.htc.videohighlights.settings2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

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
}
