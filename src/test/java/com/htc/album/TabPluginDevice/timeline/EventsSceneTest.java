/*
 * Seeds a temporary DCIM folder with seven photos on two dates, waits for MediaFixture to index
 * them, then opens the main tab host on the timeline scene. It checks that the list shows two date
 * rows, newest first. It then checks that a row's thumbnail line scrolls sideways and keeps its
 * scroll when the row is rebound, that tapping a title starts the thumbnail screen for that
 * collection, and that a pinch swaps in the year scene. Indexing and loading happen off the test
 * thread, so each stage polls with a real sleep plus main-looper idling.
 */
package com.htc.album.TabPluginDevice.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.TabPluginDevice.ActivityMainLocalThumbnail;
import com.htc.album.TabPluginDevice.FragmentMainLocalBase;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.mediamanager.MediaFixture;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen's Timeline tab shows the device's photos grouped by date: one row per date, newest first; a row opens its thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class EventsSceneTest {
    /**
     * Each test gets a fresh root that is removed afterwards; it serves as the storage root passed
     * to MediaFixture.setUp.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Month is a zero-based Calendar constant; date(2024, Calendar.MARCH, 1) returns noon of 1
     * March 2024 in the default time zone.
     */
    private static long date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current seconds and milliseconds, so two calls with the same arguments
        // return equal values.
        c.clear();
        c.set(year, month, day, 12, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void timelineTabGroupsPhotosByDate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dcim = new File(folder.getRoot(), "DCIM");
        // One photo on an early date and six on a later date give the two rows asserted below,
        // with 6 and 1 photos.
        long[] taken = new long[7];
        taken[0] = date(2024, Calendar.MARCH, 1);
        // Photos one minute apart stay on the same day, e.g. i = 3 gives 12:03 on 15 July 2025.
        for (int i = 1; i < taken.length; i++) taken[i] = date(2025, Calendar.JULY, 15) + i * 60000;
        for (int i = 0; i < taken.length; i++) {
            File f = MediaFixture.photo(dcim, "IMG_" + i + ".jpg");
            // The modification time is set to the chosen moment; the date grouping asserted below
            // rests on these times reaching the index.
            f.setLastModified(taken[i]);
        }
        MediaFixture.setUp(app, folder.getRoot());
        // Polls up to 200 × 50 ms (about 10 s) until all seven files are counted; on timeout the
        // loop just ends and the later asserts fail.
        for (int i = 0; i < 200 && MediaFixture.count(app, null) < taken.length; i++) Thread.sleep(50);
        MediaFixture.bindService(app);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ActivityMainTabHost.class);
        ActivityMainTabHost activity = Robolectric.buildActivity(ActivityMainTabHost.class, launch).setup().get();
        // Idling right after this runs the posted tab switch, so the foreground scene can be read
        // next.
        activity.switchTab("EventsScene", "EventsScene");
        shadowOf(Looper.getMainLooper()).idle();
        EventsScene scene = (EventsScene) ((FragmentMainLocalBase) activity.tabFragmentReference()).getForegroundScene();
        TimelineView list = (TimelineView) scene.getMainView();
        // Up to 400 rounds of a 25 ms real sleep plus 25 ms of looper time, ending once two rows
        // are laid out.
        for (int i = 0; i < 400 && list.getChildCount() < 2; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }

        assertEquals(2, list.getChildCount());
        TimelineItemRow newest = (TimelineItemRow) list.getChildAt(0);
        TimelineItemRow oldest = (TimelineItemRow) list.getChildAt(1);
        assertTrue(newest.getCollection().getTime() > oldest.getCollection().getTime());
        assertEquals(6, newest.getCollection().getPhotoCount());
        assertEquals(1, oldest.getCollection().getPhotoCount());
        // each row shows its photos as thumbnails in one line under its title
        assertEquals(6, scene.getThumbnailCount(newest.getCollection()));
        // The sixth cell exists, there is no seventh, and its right edge lies past the row's
        // width, so the line overflows and can scroll.
        View sixth = newest.getCellView(6);
        assertTrue(sixth != null && newest.getCellView(7) == null && sixth.getRight() > newest.getWidth());

        // a sideways drag scrolls the line to its last thumbnail; the row keeps that place when the list binds it again
        float y = newest.getTop() + sixth.getTop() + sixth.getHeight() / 2f;
        // The same down time is reused by every event of the drag.
        long t = SystemClock.uptimeMillis();
        // The press starts 10 px inside the row's right edge, at the sixth cell's vertical centre.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, newest.getWidth() - 10, y, 0));
        // Four moves each cover a quarter of (width − 20). For a 480 px row they step through 355,
        // 240, 125 and 10.
        for (int i = 1; i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, newest.getWidth() - 10 - i * (newest.getWidth() - 20) / 4f, y, 0));
        }
        // The release at x = 10 ends a drag of width − 20 px to the left.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        // The scroll must equal the overflow exactly: the sixth cell's right edge minus the row
        // width, so the last thumbnail ends flush with the row.
        assertEquals(sixth.getRight() - newest.getWidth(), newest.getScrollX());
        // Binding the same view to row 1 and then back to row 0 mimics recycling; the row-0 scroll
        // must come back after the other row used the view.
        list.getAdapter().getView(1, newest, list);
        list.getAdapter().getView(0, newest, list);
        assertEquals(sixth.getRight() - newest.getWidth(), newest.getScrollX());

        // a tap on a row's title opens that span's thumbnails
        newest.getChildAt(0).performClick();
        // Other activities may start first, so the queue is drained until the thumbnail activity
        // appears; if none does, next is null and the next line throws.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && !ActivityMainLocalThumbnail.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        // The started screen must carry the tapped row's collection under "collection_info".
        assertEquals(newest.getCollection().getId(), ((GalleryCollection) next.getParcelableExtra("collection_info")).getId());

        // a pinch in on the tab goes up a level: the years
        View tab = activity.tabFragmentReference().getView();
        // A fresh down time begins the second gesture.
        t = SystemClock.uptimeMillis();
        // Fifteen steps run as follows: step 0 presses one finger, step 1 adds pointer 1, steps
        // 2–13 move, and step 14 lifts pointer 1. The pointer index is shifted into the action
        // bits.
        for (int step = 0; step <= 14; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : step == 14 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // Half the finger gap is 200 at steps 0–1, then 174, 148 and 122, and 96 from step 5
            // on. The fingers close from x = 50/450 to 154/346.
            float half = 200 - 26 * Math.min(4, Math.max(0, step - 1));
            tab.dispatchTouchEvent(twoFingers(t, t + step * 20, action, step == 0 ? 1 : 2, 250 - half, 250 + half));
        }
        // A final single-pointer UP ends the gesture.
        tab.dispatchTouchEvent(twoFingers(t, t + 300, MotionEvent.ACTION_UP, 1, 50, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Two years (2024 and 2025) are expected as two rows in the year list.
        YearScene years = (YearScene) ((FragmentMainLocalBase) activity.tabFragmentReference()).getForegroundScene();
        TimelineView yearList = (TimelineView) years.getMainView();
        for (int i = 0; i < 400 && yearList.getChildCount() < 2; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertEquals(2, yearList.getChildCount());
    }

    /**
     * Builds a touchscreen event with `count` finger pointers with ids 0.., fixed y = 200 and full
     * pressure; with count 1 only x0 is used.
     */
    private static MotionEvent twoFingers(long down, long time, int action, int count, float x0, float x1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = 200;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Meta and button state 0, x/y precision 1, device id 0, edge flags 0, touchscreen source,
        // flags 0.
        return MotionEvent.obtain(down, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
