package com.htc.inteabm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class FaceLinkTableServiceTest {

    @Test
    public void rebuildingTheFaceLinksTellsTheSearchToReloadAndLetsTheDeviceSleep() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FaceLinkTableService.startYourService(app, new Intent(app, FaceLinkTableService.class));
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildService(FaceLinkTableService.class, started).create().startCommand(0, 1);

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = 0; i < 200 && (sent.isEmpty() || lock.isHeld()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            sent = shadowOf(app).getBroadcastIntents();
        }
        assertEquals("com.htc.visual_search.RELOAD_FACELINKTABLE", sent.get(0).getAction());
        assertFalse(lock.isHeld());
    }
}
