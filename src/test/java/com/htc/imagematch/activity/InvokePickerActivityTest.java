/*
 * Robolectric tests of the picker launcher screen, which asks for an image through ACTION_PICK on
 * setup and lets the result decide whether it starts visual search or simply finishes. The first
 * test checks that the pick request resolves to the album picker, and that a chosen media URI is
 * rewritten to the mediamanager authority before the search starts. The second test checks that a
 * cancelled pick starts nothing.
 */
package com.htc.imagematch.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InvokePickerActivityTest {

    @Test
    public void pickedImageLaunchesVisualSearchWithMediaManagerUri() {
        ActivityController<InvokePickerActivity> controller =
                Robolectric.buildActivity(InvokePickerActivity.class, new Intent()).setup();
        InvokePickerActivity activity = controller.get();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // This resolves only if the test build's manifest declares this picker activity for image
        // picks.
        assertEquals("com.htc.album.picker.PickerFolderActivity",
                activity.getPackageManager().resolveActivity(pick, 0).activityInfo.name);

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.htc.studio.LAUNCH_VISUAL_SEARCH", search.getAction());
        // Only the authority changes: the path external/images/media/7 and the id 7 are kept.
        assertEquals("content://mediamanager/media/external/images/media/7", search.getData().toString());
        assertEquals(ImageSelectActivity.class.getName(), activity.getPackageManager().resolveActivity(search, 0).activityInfo.name);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledPickOnlyFinishes() {
        InvokePickerActivity activity =
                Robolectric.buildActivity(InvokePickerActivity.class, new Intent()).setup().get();
        // Taking the pick request off the started-activity queue leaves only what the cancelled
        // result itself starts, so the null check below is meaningful.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }
}
