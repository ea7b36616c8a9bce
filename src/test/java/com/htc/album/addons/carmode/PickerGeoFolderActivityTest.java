package com.htc.album.addons.carmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Intent;
import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PickerGeoFolderActivityTest {

    @Test
    public void carModePickerShowsEventsAndClosesWhenTheCarDockIsLeft() {
        Intent intent = new Intent("com.htc.album.ACTION_PICK_NF_SINGLE_ITEM").setType("image/*");
        ActivityController<PickerGeoFolderActivity> controller = Robolectric.buildActivity(PickerGeoFolderActivity.class, intent).setup();
        PickerGeoFolderActivity activity = controller.get();

        assertTrue(activity.currentFragment() instanceof PickerGeoFolderFragment);
        assertEquals("PickerGeoEventScene", ((PickerGeoFolderFragment) activity.currentFragment()).onJumpToScene());
        // the picker's parameters are kept in its intent for the scenes
        assertEquals(0x1 | 0x100, activity.getIntent().getIntExtra("key_picker_mode", 0));
        assertEquals(0x10f, activity.getIntent().getIntExtra("key_int_supported_media_types", 0));

        assertFalse(activity.isFinishing());
        activity.sendBroadcast(new Intent(UiModeManager.ACTION_EXIT_CAR_MODE));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void photoStepPicksOneOrSeveralByTheCallersAction() {
        Intent single = new Intent("com.htc.album.ACTION_PICK_NF_GEO_PHOTO");
        PickerGeoPhotoActivity one = Robolectric.buildActivity(PickerGeoPhotoActivity.class, single).setup().get();
        assertEquals("PickerSingleItemScene", ((PickerGeoPhotoFragment) one.currentFragment()).onJumpToScene());

        Intent multiple = new Intent("com.htc.album.ACTION_PICK_NF_MULTIPLE_ITEM");
        PickerGeoPhotoActivity many = Robolectric.buildActivity(PickerGeoPhotoActivity.class, multiple).setup().get();
        assertEquals("PickerMultiItemScene", ((PickerGeoPhotoFragment) many.currentFragment()).onJumpToScene());
    }
}
