package com.htc.photoenhancer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The editor's landing page: take or pick a photo, then it opens in the editor. */
@RunWith(RobolectricTestRunner.class)
public class LandingPageTest {
    private static final Uri PICKED = Uri.parse("content://media/external/images/media/12");

    @Test
    public void aPickedPhotoOpensInTheEditor() {
        LandingPage page = Robolectric.buildActivity(LandingPage.class).setup().get();
        ShadowActivity shadow = shadowOf(page);
        page.findViewById(R.id.gallery_container).performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        shadow.clearNextStartedActivities();
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
        Intent edit = shadow.getNextStartedActivity();
        assertEquals(PhotoEnhancer.class.getName(), edit.getComponent().getClassName());
        assertEquals(PICKED, edit.getData());
    }

    @Test
    public void aCapturedPhotoOpensInTheEditorAndACancelledOneDoesNot() {
        LandingPage page = Robolectric.buildActivity(LandingPage.class).setup().get();
        ShadowActivity shadow = shadowOf(page);
        page.findViewById(R.id.camera_container).performClick();
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());

        shadow.clearNextStartedActivities();
        shadow.receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertEquals(null, shadow.getNextStartedActivity());
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, new Intent().setData(PICKED));
        assertEquals(PhotoEnhancer.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
