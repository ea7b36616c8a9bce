package com.htc.album.TabPluginDevice.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.htc.mediamanager.MediaFixture;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The timeline's events: photos of two dates in the media store make two spans, newest first. */
@RunWith(RobolectricTestRunner.class)
public class EventsAdapterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static long date(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, 12, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void photosOfTwoDatesMakeTwoSpansNewestFirst() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dcim = new File(folder.getRoot(), "DCIM");
        dcim.mkdirs();
        long[] taken = {date(2024, Calendar.MARCH, 1), date(2025, Calendar.JULY, 15)};
        for (int i = 0; i < taken.length; i++) {
            File f = new File(dcim, "IMG_" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(new byte[] {1, 2, 3});
            }
            f.setLastModified(taken[i]);
        }
        MediaFixture.setUp(app, folder.getRoot());
        for (int i = 0; i < 200 && MediaFixture.count(app, null) < 2; i++) Thread.sleep(50);
        MediaFixture.bindService(app);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle extras = new Bundle();
        extras.putInt("key_integer_service_type", 1);
        EventsAdapter adapter = new EventsAdapter(activity, new Handler(Looper.getMainLooper()), 0, 1023, extras, null);
        adapter.load();
        for (int i = 0; i < 400 && adapter.isLoadingInProgress(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, adapter.getCount());
        assertTrue(adapter.getItem(0).getTime() > adapter.getItem(1).getTime());
        assertEquals(1, adapter.getPositionForTime(taken[0]));
        adapter.release();
    }
}
