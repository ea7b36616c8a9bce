/*
 * Opens the collection picker on a collection described as a media query and checks that, once its
 * highlight has loaded, OK finishes the picker with RESULT_OK. A second test checks that a quick
 * tip shown in landscape is dismissed by onPause. The picker loads in the background, so the test
 * polls the process-wide highlight player until the project titled with this test's collection
 * name appears, idling the main looper between sleeps.
 */
package com.htc.videohighlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import com.htc.videohighlights.fragment.QuickTipsManager;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.zeroediting.ZoeFixture;
import com.htc.zeroediting.service.ZeroEditingApi;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CollaboratorSelectActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pickerLoadsTheCollectionAndOkReturnsToTheDispatcher() throws Exception {
        // Two photos and playable theme music give the collection something to load.
        ZoeFixture.photos(folder.getRoot(), 2);
        ZoeFixture.themeMusicIsPlayable();
        // Selects rows with media_type 1 from the loading provider URI. The collection bundle
        // wraps this with an id and the name expected as the loaded project's title.
        Bundle where = new Bundle();
        where.putString("key_files_where", "media_type=?");
        where.putStringArray("key_files_args", new String[] {"1"});
        where.putParcelable("key_files_uri", ZeroEditingApi.ZERO_LOAD_MEDIA_PROVIDER_URI);
        Bundle collection = new Bundle();
        collection.putString("bkey_collection_id", "collection-5");
        collection.putString("bkey_collection_name", "Party");
        collection.putBundle("bkey_collection_where_params", where);
        // The picker is told to force the collection as current, with the collection bundle
        // attached.
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), CollaboratorSelectActivity.class)
                .putExtra("key_intent_content_picker_force_setcurrent", true).putExtra("key_bundle_collection", collection);
        ActivityController<CollaboratorSelectActivity> controller = Robolectric.buildActivity(CollaboratorSelectActivity.class, pick).setup();
        CollaboratorSelectActivity picker = controller.get();
        // Up to 600 rounds of 50 ms, about 30 s. Each round idles the main looper so posted load
        // callbacks run.
        for (int i = 0; i < 600 && !isLoaded("Party"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(HighlightViewManager.getVideoProject());

        ArrayList<View> ok = new ArrayList<View>();
        // Finds OK by its platform label text rather than an id. ok.get(0) throws if no view
        // carries that text.
        picker.getWindow().getDecorView().findViewsWithText(ok, picker.getString(android.R.string.ok), View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        assertTrue(picker.isFinishing());
        // The result code is read from the activity shadow, which records setResult.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ZoeFixture.close(controller);
    }

    /** A tip under its own key, shown in landscape, goes with the pause. */
    @Test
    public void pauseDismissesTheLandscapeTipOfItsOwnKey() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The tips manager is built on a plain activity with a main-looper handler, so no picker
        // screen is involved.
        QuickTipsManager tips = new QuickTipsManager(activity, activity, new Handler(Looper.getMainLooper()));
        // init is called before any tip is shown.
        tips.init(activity.getWindow().getDecorView(), "tip", "UserDisablePickerTip", true);
        tips.showLandscapeShareMenuQuickTip();
        // The popup is read back from Robolectric's record of the latest popup window.
        PopupWindow bubble = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(bubble.isShowing());
        tips.onPause();
        assertFalse(bubble.isShowing());
    }

    /** The editor's player is one for the process: wait for this test's own collection, not an earlier one. */
    private static boolean isLoaded(String title) {
        return HighlightViewManager.getVideoProject() != null && title.equals(HighlightViewManager.getVideoProject().getTitle());
    }
}
