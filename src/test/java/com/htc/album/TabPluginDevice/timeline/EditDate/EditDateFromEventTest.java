/*
 * A Robolectric test of editing a date from an event. It seeds one photo, opens the events tab of
 * the main tab host, clicks the only event, builds the thumbnail activity that click started and
 * waits for a grid of one item. It then selects menu item 98, takes row 0 of the
 * EditDateActionSelectorDialog, builds the EditDateActivity started for a result, sets a day in
 * its date picker and confirms. Finally it reads DATE_TAKEN of the first media store row and
 * checks its year and day of month.
 */
package com.htc.album.TabPluginDevice.timeline.EditDate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.view.Window;

import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.TabPluginDevice.ActivityMainLocalThumbnail;
import com.htc.album.TabPluginDevice.FragmentMainLocalBase;
import com.htc.album.TabPluginDevice.SceneLocalBase2D;
import com.htc.album.TabPluginDevice.timeline.EventsScene;
import com.htc.album.TabPluginDevice.timeline.TimelineItemRow;
import com.htc.album.TabPluginDevice.timeline.TimelineView;
import com.htc.mediamanager.MediaFixture;
import com.htc.sunny2.widget2d.gridview.GridView2D;

import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/** An event's grid (opened from the events tab), menu Edit date: the selector's event row, then a day picked, stores that day as the event's photos' date. */
@RunWith(RobolectricTestRunner.class)
public class EditDateFromEventTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Read anew on each call, so the waitFor lambda below always sees the scene that is current at
     * that moment.
     */
    private static Object scene(Activity activity) {
        return ((FragmentMainLocalBase) activity.getFragmentManager().getFragments().get(0)).getForegroundScene();
    }

    @Test
    public void editDateOfAnEventStoresThePickedDay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaFixture.setUp(app, folder.getRoot(), "IMG_1.jpg");
        MediaFixture.bindService(app);

        ActivityMainTabHost main = Robolectric.buildActivity(ActivityMainTabHost.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ActivityMainTabHost.class)).setup().get();
        // Switches to the events tab and idles the main looper, so the tab's fragment and scene
        // exist before they are read.
        main.switchTab("EventsScene", "EventsScene");
        shadowOf(Looper.getMainLooper()).idle();
        TimelineView events = (TimelineView) ((EventsScene) ((FragmentMainLocalBase) main.tabFragmentReference()).getForegroundScene()).getMainView();
        // Waits until the timeline holds exactly one row; the first child of that row is clicked
        // next.
        MediaFixture.waitFor(() -> events.getChildCount() == 1);
        ((TimelineItemRow) events.getChildAt(0)).getChildAt(0).performClick();
        // The click can start more than one activity, so started intents are taken in order until
        // the one for the thumbnail activity is found.
        Intent open = shadowOf(main).getNextStartedActivity();
        while (!ActivityMainLocalThumbnail.class.getName().equals(open.getComponent().getClassName())) open = shadowOf(main).getNextStartedActivity();
        ActivityMainLocalThumbnail grid = Robolectric.buildActivity(ActivityMainLocalThumbnail.class, open).setup().get();
        // The scene and view types are checked at each poll before the casts, and the wait ends
        // once the grid's adapter holds the one photo.
        MediaFixture.waitFor(() -> scene(grid) instanceof SceneLocalBase2D && ((SceneLocalBase2D<?, ?>) scene(grid)).getMainView() instanceof GridView2D
                && ((GridView2D) ((SceneLocalBase2D<?, ?>) scene(grid)).getMainView()).getSourceAdapter().getCount() == 1);

        // The menu is created and then prepared, as the framework does, before the item with id 98
        // is selected.
        RoboMenu menu = new RoboMenu(grid);
        grid.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        grid.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        grid.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(98));
        // The menu action commits the selector as a fragment; running pending transactions lets
        // findFragmentByTag find it.
        grid.getFragmentManager().executePendingTransactions();
        EditDateActionSelectorDialog selector = (EditDateActionSelectorDialog) grid.getFragmentManager().findFragmentByTag("EditDateActionSelectorDialog");
        // Row 0 of the selector is clicked, and the editor is expected to be started for a result.
        selector.mMainView.performItemClick(selector.mMainView.getAdapter().getView(0, null, selector.mMainView), 0, 0);
        Intent edit = shadowOf(grid).getNextStartedActivityForResult().intent;
        assertEquals(EditDateActivity.class.getName(), edit.getComponent().getClassName());

        EditDateActivity editor = Robolectric.buildActivity(EditDateActivity.class, edit).setup().get();
        // The editor's content holds a group whose first child is the date picker and whose second
        // is the button that saves.
        ViewGroup form = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        ((DatePicker) form.getChildAt(0)).updateDate(2020, Calendar.JANUARY, 2);
        ((Button) form.getChildAt(1)).performClick();
        // Saving finishes the editor; the test waits for that, then expects RESULT_OK.
        MediaFixture.waitFor(() -> editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // DATE_TAKEN is read in milliseconds into a Calendar in the default time zone, so the year
        // and day of month are compared as local values, the same as those set in the picker.
        Calendar day = Calendar.getInstance();
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.DATE_TAKEN}, null, null, null)) {
            // Only the first row is read, since the fixture holds a single photo.
            c.moveToFirst();
            day.setTimeInMillis(c.getLong(0));
        }
        assertEquals(2020, day.get(Calendar.YEAR));
        assertEquals(2, day.get(Calendar.DAY_OF_MONTH));
    }
}

