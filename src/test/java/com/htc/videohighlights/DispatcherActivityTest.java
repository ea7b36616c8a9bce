/*
 * Checks how the entry activity routes its launch intents: a shared collection, a media data URI,
 * or a plain launch when another picker is installed. In each case the dispatcher starts a picker
 * for result. Its reaction to that result decides whether the editor activity starts, and the
 * dispatcher finishes either way. The activity shadow records started activities instead of
 * launching them, so each result is delivered by hand.
 */
package com.htc.videohighlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.htc.lib1.cc.widget.HtcAlertDialog;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DispatcherActivityTest {

    @Test
    public void sharedCollectionGoesThroughThePickerToTheEditor() {
        // The share action carries the collection id that must be forwarded to the picker.
        Intent share = new Intent("com.htc.zero.SHARE_COLLECTION").putExtra("collection_id", "7");
        DispatcherActivity dispatcher = Robolectric.buildActivity(DispatcherActivity.class, share).setup().get();
        ShadowActivity shadow = shadowOf(dispatcher);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(CollaboratorSelectActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The result below is delivered against this same picker intent and request code.
        assertEquals(1004, picker.requestCode);
        assertEquals("7", picker.intent.getStringExtra("collection_id"));

        // Here the picked ids arrive as a String array; the third test sends them as an ArrayList.
        Intent picked = new Intent().putExtra("GC_DOWNLOADED_FILE_ID_LIST", new String[] {"3"});
        // receiveResult looks up the request code recorded for this intent and calls
        // onActivityResult with it.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, picked);
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(VideoHighlightActivity6.class.getName(), editor.getComponent().getClassName());
        assertTrue(dispatcher.isFinishing());
    }

    @Test
    public void dataUriPreselectsThatItemAndCancelEndsTheFlow() {
        // No action, only a video content URI. Its last path segment, 42, is expected as the item
        // to select first.
        Intent view = new Intent().setData(Uri.parse("content://media/external/video/media/42"));
        DispatcherActivity dispatcher = Robolectric.buildActivity(DispatcherActivity.class, view).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(dispatcher).getNextStartedActivityForResult();
        assertEquals("com.htc.videohighlight.intent.action.EDIT_FROM_GC", picker.intent.getAction());
        assertEquals("42", picker.intent.getStringArrayExtra("key_intent_gc_first_select_uri")[0]);

        // The cancel carries no data intent.
        shadowOf(dispatcher).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // only the picker was started: the editor is not
        assertEquals(CollaboratorSelectActivity.class.getName(),
                shadowOf(dispatcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dispatcher.isFinishing());
    }

    @Test
    public void withAGcPickerTheUserMayPickThereAndThePickOpensTheEditor() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers another app's picker component with the shadow package manager. Its filter for
        // the request action, default category and any MIME type lets a query for that action find
        // it.
        ComponentName gc = new ComponentName("com.htc.gc.companion", "com.htc.gc.companion.Picker");
        IntentFilter picks = new IntentFilter("com.htc.gc.companion.intent.action.REQUEST_GC_PICKER");
        picks.addCategory(Intent.CATEGORY_DEFAULT);
        picks.addDataType("*/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gc);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gc, picks);
        // A launch with no action or data, so the dispatcher has to choose between pickers.
        DispatcherActivity dispatcher = Robolectric.buildActivity(DispatcherActivity.class, new Intent()).setup().get();
        // the check for the GC picker runs in the background, then offers both pickers
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof HtcAlertDialog); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The chooser's list comes from the dialog shadow. Clicking position 1, the second row,
        // must start a picker with request code 1003 rather than the collection picker's 1004.
        ListView pickers = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        pickers.performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult pick = shadowOf(dispatcher).getNextStartedActivityForResult();
        assertEquals(1003, pick.requestCode);

        ArrayList<String> picked = new ArrayList<String>();
        picked.add("5");
        shadowOf(dispatcher).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("GC_DOWNLOADED_FILE_ID_LIST", picked));
        Intent edit = shadowOf(dispatcher).getNextStartedActivity();
        // The picked list must reach the editor unchanged.
        assertEquals(picked, edit.getStringArrayListExtra("GC_DOWNLOADED_FILE_ID_LIST"));
        assertEquals(VideoHighlightActivity6.class.getName(),
                app.getPackageManager().resolveActivity(edit, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        assertTrue(dispatcher.isFinishing());
    }
}
