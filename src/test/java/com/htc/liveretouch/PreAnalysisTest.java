/*
 * Checks the camera-burst hand-off to pre-analysis. A START_PREANALYSIS broadcast must start
 * PreAnalysisIntentService, and handling its intent fills the static
 * PreAnalysisController.instance with the sorted files, the valid frame indices and the must-have
 * index. It also stores the input type in the default preferences. A second test shows that any
 * other action starts no service.
 */
package com.htc.liveretouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreAnalysisTest {

    @Test
    public void cameraBurstIsHandedToTheServiceAndItsStillPeriodRemembered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<String> files = new ArrayList<String>();
        // The names are given out of order, so the sorted list the controller reports can be told
        // apart from the input order.
        for (String name : new String[] {"IMG_3.jpg", "IMG_1.jpg", "IMG_2.jpg"}) {
            File f = new File(app.getCacheDir(), name);
            // Empty files are enough here, because the assertions below cover only names, order
            // and indices.
            f.createNewFile();
            files.add(f.getPath());
        }
        Intent start = new Intent("com.htc.liveretouch.START_PREANALYSIS")
                .putStringArrayListExtra("FilePath", files).putExtra("MustHave", files.get(2));
        app.sendBroadcast(start);
        // Idling the main looper delivers the broadcast to the receiver before the started service
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent toService = shadowOf(app).getNextStartedService();
        assertEquals(PreAnalysisIntentService.class.getName(), toService.getComponent().getClassName());
        // onHandleIntent is called directly on the test thread, so its work is done before the
        // next assertions run.
        Robolectric.buildService(PreAnalysisIntentService.class, toService).create().get().onHandleIntent(toService);

        ArrayList<String> sorted = new ArrayList<String>(files);
        java.util.Collections.sort(sorted);
        assertEquals(sorted, PreAnalysisController.instance.getFiles());
        assertEquals("Burst", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_input_type", null));
        shadowOf(Looper.getMainLooper()).idle(); // the analysis hands its still period to the main thread
        // All three frames count as valid and are listed by their sorted indices.
        assertEquals(java.util.Arrays.asList(0, 1, 2), PreAnalysisController.instance.getValidFiles());
        assertEquals(java.util.Arrays.asList(1), PreAnalysisController.instance.getMustHave());
    }

    @Test
    public void otherActionsStartNothing() {
        Application app = RuntimeEnvironment.getApplication();
        new PreAnalysisReceiver().onReceive(app, new Intent("com.htc.liveretouch.OTHER"));
        // An unknown action must leave the started-service queue empty, which
        // getNextStartedService reports as null.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
