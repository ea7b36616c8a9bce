/*
 * Robolectric tests of face-link table upkeep. The first test starts FaceLinkTableService through
 * its startYourService helper, runs the recorded start by hand and polls until a broadcast has
 * been sent and the latest wake lock has been released. The second test builds links for two faces
 * with FaceLearner, then replays a deletion step by step and checks the surviving image's user
 * link.
 */
package com.htc.inteabm.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import com.htc.inteabm.faceapp.FaceInfo;
import com.htc.inteabm.faceapp.FaceLinkTableHelper;
import com.htc.inteabm.learner.FaceLearner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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
        // Under Robolectric the start is only recorded, so its intent is taken back and its
        // command is run on a built service.
        Robolectric.buildService(FaceLinkTableService.class, started).create().startCommand(0, 1);

        // The latest wake lock is taken as the service's own; the loop waits both for a broadcast
        // and for this lock to be released.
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

    @Test
    public void deletingAFaceUserKeepsTheMovedUsersLinks() {
        Application app = RuntimeEnvironment.getApplication();
        FaceInfo dark = new FaceInfo(), light = new FaceInfo();
        dark.features = new byte[] {0, 0};
        light.features = new byte[] {-1, -1};
        // The byte vectors 0,0 and -1,-1 are as far apart as bytes allow, and they are given to
        // images 10 and 20.
        new FaceLearner(app, true).phaseOneIdentification(Arrays.asList(dark, light), Arrays.asList(10L, 20L), Arrays.asList(2L, 1L));

        // As the media service does when image 10, the only one of user 0, is deleted.
        FaceLearner learner = new FaceLearner(app, true);
        learner.Init();
        // prepareToDelete gets the id while its link rows still exist; the rows are removed only
        // afterwards, and deleteUserFromAlbum runs after reloadTable has read the trimmed table.
        learner.prepareToDelete(new ArrayList(Arrays.asList(10L)));
        new FaceLinkTableHelper(app).DeleteRecordByMediaId("10");
        learner.reloadTable();
        learner.deleteUserFromAlbum();

        HashMap byUser = new HashMap(), byImage = new HashMap();
        // getTables fills the maps passed in; byImage maps an image id to the list of user ids
        // linked to it.
        new FaceLinkTableHelper(app).getTables(byUser, byImage, new HashMap());
        // After user 0 is removed, the remaining user is renumbered to 0, and image 20 must still
        // link to it.
        assertEquals(Arrays.asList(0L), byImage.get(20L));
    }
}
