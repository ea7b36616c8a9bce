package com.htc.videohighlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoHighlightActivity6Test {

    @Test
    public void editorShowsItsMainPageWithClipsThemeAndMusicRows() {
        Intent edit = new Intent("com.htc.videohighlight.intent.action.EDIT_FROM_GC");
        ActivityController<VideoHighlightActivity6> controller = Robolectric.buildActivity(VideoHighlightActivity6.class, edit).setup();
        VideoHighlightActivity6 editor = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = editor.findViewById(com.htc.zeroediting.R.id.sense60_listview);
        assertNotNull(rows);
        shadowOf(rows).populateItems();
        assertEquals(3, rows.getAdapter().getCount());
        controller.pause().stop().destroy();
    }
}
