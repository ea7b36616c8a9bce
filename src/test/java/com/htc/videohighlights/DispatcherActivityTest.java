package com.htc.videohighlights;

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
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DispatcherActivityTest {

    @Test
    public void sharedCollectionGoesThroughThePickerToTheEditor() {
        Intent share = new Intent("com.htc.zero.SHARE_COLLECTION").putExtra("collection_id", "7");
        DispatcherActivity dispatcher = Robolectric.buildActivity(DispatcherActivity.class, share).setup().get();
        ShadowActivity shadow = shadowOf(dispatcher);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(CollaboratorSelectActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(1004, picker.requestCode);
        assertEquals("7", picker.intent.getStringExtra("collection_id"));

        Intent picked = new Intent().putExtra("GC_DOWNLOADED_FILE_ID_LIST", new String[] {"3"});
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, picked);
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(VideoHighlightActivity6.class.getName(), editor.getComponent().getClassName());
        assertTrue(dispatcher.isFinishing());
    }

    @Test
    public void dataUriPreselectsThatItemAndCancelEndsTheFlow() {
        Intent view = new Intent().setData(Uri.parse("content://media/external/video/media/42"));
        DispatcherActivity dispatcher = Robolectric.buildActivity(DispatcherActivity.class, view).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(dispatcher).getNextStartedActivityForResult();
        assertEquals("com.htc.videohighlight.intent.action.EDIT_FROM_GC", picker.intent.getAction());
        assertEquals("42", picker.intent.getStringArrayExtra("key_intent_gc_first_select_uri")[0]);

        shadowOf(dispatcher).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // only the picker was started: the editor is not
        assertEquals(CollaboratorSelectActivity.class.getName(),
                shadowOf(dispatcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dispatcher.isFinishing());
    }
}
