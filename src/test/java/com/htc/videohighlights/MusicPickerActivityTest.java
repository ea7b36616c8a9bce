package com.htc.videohighlights;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicPickerActivityTest {

    @Test
    public void doneClosesTheMusicPicker() {
        MusicPickerActivity picker = Robolectric.setupActivity(MusicPickerActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        picker.findViewById(com.htc.zeroediting.R.id.done_button).performClick();
        assertTrue(picker.isFinishing());
    }
}
