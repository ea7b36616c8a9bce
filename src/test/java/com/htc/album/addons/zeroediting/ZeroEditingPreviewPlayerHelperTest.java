package com.htc.album.addons.zeroediting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.ListView;

import com.htc.album.modules.collection.GalleryCollection;
import com.htc.videohighlights.VideoHighlightActivity6;
import com.htc.videohighlights.fragment.FragmentInput;
import com.htc.zeroediting.ZoeFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ZeroEditingPreviewPlayerHelperTest {
    @Test
    public void galleryOpensTheEditorOnTheCollection() throws Exception {
        Activity gallery = Robolectric.setupActivity(Activity.class);
        GalleryCollection trip = new GalleryCollection(gallery, 0, "album", "42", "Trip");
        ZeroEditingPreviewPlayerHelper.launchVideoHighlightActivity(gallery, Configuration.ORIENTATION_PORTRAIT, trip);

        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(VideoHighlightActivity6.class.getName(), open.getComponent().getClassName());
        ActivityController<VideoHighlightActivity6> controller = Robolectric.buildActivity(VideoHighlightActivity6.class, open).setup();
        VideoHighlightActivity6 editor = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("42", FragmentInput.getCurrent().getEventValue(FragmentInput.ID_EVENTID));
        assertEquals("Trip", FragmentInput.getCurrent().getEventValue(FragmentInput.ID_EVENT_NAME));
        ListView rows = editor.findViewById(com.htc.zeroediting.R.id.sense60_listview);
        assertNotNull(rows);
        ZoeFixture.close(controller);
    }
}
