package com.htc.album.TabPluginDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.htc.sunny2.fullfilmview.FullFilmView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalDMCActivityTest {

    private LocalDMCActivity start(String action) {
        Intent intent = new Intent(action).setClassName("com.htc.album", LocalDMCActivity.class.getName())
                .putExtra("from_gallery", true).putExtra("Render", "uuid:tv")
                .putExtra("collection_info", new BurstShotCollection(RuntimeEnvironment.getApplication(), 7, "/sdcard/DCIM/100MEDIA/B.jpg"));
        return Robolectric.buildActivity(LocalDMCActivity.class, intent).setup().get();
    }

    private static LocalDMCFragment fragment(LocalDMCActivity activity) {
        assertTrue(activity.currentFragment() instanceof LocalDMCFragment);
        return (LocalDMCFragment) activity.currentFragment();
    }

    private static boolean has(View view, Class<?> type) {
        if (type.isInstance(view)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (has(((ViewGroup) view).getChildAt(i), type)) return true;
            }
        }
        return false;
    }

    /** Play to TV shows the caller's photos full screen in the DMC scene of its action. */
    @Test
    public void playToTvShowsTheDmcSceneOfTheCallersAction() {
        LocalDMCActivity activity = start("com.htc.album.action.LAUNCH_LOCAL_PHOTO_DMC");
        assertTrue(fragment(activity).getForegroundScene() instanceof LocalPhotoDMCScene);
        assertTrue(has(activity.getWindow().getDecorView(), FullFilmView.class));
        assertTrue(fragment(start("com.htc.album.action.LAUNCH_LOCAL_BURSTSHOT_PHOTO_DMC")).getForegroundScene() instanceof LocalBurstShotDMCScene);
    }

    /** Back from a burst on the TV goes to the camera shots' DMC scene on the same renderer. */
    @Test
    public void backFromABurstGoesToTheCameraShots() {
        LocalDMCActivity activity = start("com.htc.album.action.LAUNCH_LOCAL_BURSTSHOT_PHOTO_DMC");
        fragment(activity).getForegroundScene().onBackPressed();
        assertEquals("com.htc.album.action.LAUNCH_LOCAL_PHOTO_DMC", activity.getIntent().getAction());
        assertTrue(fragment(activity).getForegroundScene() instanceof LocalPhotoDMCScene);
        assertEquals("uuid:tv", activity.getIntent().getStringExtra("Render"));
    }
}
