package com.htc.imagematch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageSelectActivityTest {

    @Test
    public void searchWithoutAnEntryPhotoSaysSoAndCloses() throws InterruptedException {
        ImageSelectActivity activity = Robolectric.buildActivity(ImageSelectActivity.class,
                new Intent("com.htc.studio.LAUNCH_VISUAL_SEARCH")).setup().get();
        // The local feature scan runs in the background first; the entry photo is read after it.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        assertEquals("This format is not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
