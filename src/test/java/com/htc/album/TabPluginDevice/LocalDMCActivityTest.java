package com.htc.album.TabPluginDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalDMCActivityTest {

    private LocalDMCFragment start(String action) {
        Intent intent = new Intent(action).setClassName("com.htc.album", LocalDMCActivity.class.getName());
        LocalDMCActivity activity = Robolectric.buildActivity(LocalDMCActivity.class, intent).setup().get();
        assertTrue(activity.currentFragment() instanceof LocalDMCFragment);
        return (LocalDMCFragment) activity.currentFragment();
    }

    @Test
    public void playToTvShowsTheDmcSceneOfTheCallersAction() {
        assertEquals("LocalBurstShotDMCScene", start("com.htc.album.action.LAUNCH_LOCAL_BURSTSHOT_PHOTO_DMC").onJumpToScene());
        assertEquals("LocalPhotoDMCScene", start("com.htc.album.action.LAUNCH_LOCAL_PHOTO_DMC").onJumpToScene());
    }
}
