/*
 * Sends the photo platform's user-state and link-state broadcasts with extra_state and
 * extra_source_type, lets the main looper deliver them to the app's receiver, then reads the
 * enabled-services bit mask that CloudPrefUtils stores and the platform login flag in
 * PPStateHelper. Each test starts from a saved mask of just 1.
 */
package com.htc.mediamanager.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.htc.mediamanager.cloud.utils.CloudPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The photo platform's sign-in and link broadcasts, as the media manager hears them. */
@RunWith(RobolectricTestRunner.class)
public class PPReceiverTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    private void send(String action, int state, int source) {
        mApp.sendBroadcast(new Intent(action).putExtra("extra_state", state).putExtra("extra_source_type", source));
        // Idling the main looper delivers the broadcast before the test reads any state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signOutShowsAllServicesAgainAndMarksThePlatformSignedOut() {
        CloudPrefUtils.saveEnabledServices(mApp, 1, false);
        PPStateHelper.getInstance().setPPState(true);
        send("com.drarevio.mercury.action.USER_STATE_CHANGE", 3, 9);
        // 1 | 0x1e is 31: sign-out keeps the saved 1 and adds the bits 2, 4, 8 and 16.
        assertEquals(1 | 0x1e, CloudPrefUtils.retreiveEnabledServices(mApp));
        assertFalse(PPStateHelper.getInstance().isPPLogin(mApp, false));
    }

    @Test
    public void unlinkingOneServiceShowsOnlyThatService() {
        CloudPrefUtils.saveEnabledServices(mApp, 1, false);
        send("com.drarevio.mercury.action.LINK_STATE_CHANGE", 3, 4);
        // State 3 for source 4 adds 8 to the saved 1, giving 9; the next broadcast, for source 7,
        // leaves 9 unchanged.
        assertEquals(1 | 8, CloudPrefUtils.retreiveEnabledServices(mApp));
        send("com.drarevio.mercury.action.LINK_STATE_CHANGE", 3, 7);
        assertEquals(1 | 8, CloudPrefUtils.retreiveEnabledServices(mApp));
    }
}
