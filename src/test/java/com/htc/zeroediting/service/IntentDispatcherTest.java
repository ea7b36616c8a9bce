/*
 * Robolectric tests for two entry points. A start intent to IntentDispatcher carrying a task id
 * should be sent on as the notification broadcast, after which the service stops itself. With
 * ApiService created, camera pause and resume broadcasts should turn into start requests for
 * ApiService, but only when they name the camera package as sender. The serviceRequests helper
 * drains Robolectric's record of started services and keeps those aimed at ApiService.
 */
package com.htc.zeroediting.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IntentDispatcherTest {
    @Test
    public void notificationTapBringsTheRunningEditorToTheFront() {
        Application app = RuntimeEnvironment.getApplication();
        // Seeds the default preferences with the string set {"5"} under "taskId", matching the int
        // 5 carried in the tap's "takId" extra.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("taskId", Collections.singleton("5")).commit();
        Intent tap = new Intent(app, IntentDispatcher.class).putExtra("takId", 5);
        // create() then startCommand(0, 1) run onCreate and onStartCommand at once, with flags 0
        // and start id 1.
        IntentDispatcher dispatcher = Robolectric.buildService(IntentDispatcher.class, tap).create().startCommand(0, 1).get();

        // Every broadcast sent through the application is recorded in order; only the first is
        // checked.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(ZeroEditingApi.NOTIFICATION_BROADCAST_ACTION, sent.get(0).getAction());
        assertEquals(5, sent.get(0).getIntExtra("takId", -1));
        assertTrue(shadowOf(dispatcher).isStoppedBySelf());
    }

    /** The requests sent to the service so far. */
    private static List<Intent> serviceRequests(Application app) {
        List<Intent> requests = new ArrayList<Intent>();
        // getNextStartedService removes and returns the oldest recorded start, or null once none
        // are left, so each call of this helper sees only starts made since the previous call.
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
            if (ApiService.class.getName().equals(sent.getComponent().getClassName())) {
                requests.add(sent);
            }
        }
        return requests;
    }

    @Test
    public void cameraPausesAndResumesTheBackgroundExportOthersAreIgnored() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ApiService.stopThreadBasedApiService();
        ServiceController<ApiService> service = Robolectric.buildService(ApiService.class).create();
        app.sendBroadcast(new Intent(ZeroEditingApi.PARAM_REQUEST_FROM_CAMERA_TO_PAUSE_EXPORT).putExtra("requested_from", "com.other.app"));
        // Broadcasts reach their receivers only when queued main-looper work is run.
        shadowOf(Looper.getMainLooper()).idle();
        // A pause from another package must start nothing; this call also empties the record
        // before the next step.
        assertTrue(serviceRequests(app).isEmpty());

        app.sendBroadcast(new Intent(ZeroEditingApi.PARAM_REQUEST_FROM_CAMERA_TO_PAUSE_EXPORT).putExtra("requested_from", "com.android.camera"));
        app.sendBroadcast(new Intent(ZeroEditingApi.PARAM_REQUEST_FROM_CAMERA_TO_RESUME_EXPORT).putExtra("requested_from", "com.android.camera"));
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> requests = serviceRequests(app);
        // Exactly two requests are expected, pause then resume, in the order the broadcasts were
        // sent.
        assertEquals(2, requests.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(ZeroEditingApi.OP_VIDEO_EDITOR_SWITCH_SAVE_SPEED, requests.get(i).getIntExtra(ZeroEditingApi.PARAM_OP, -1));
            // 2 suspends the export, 3 resumes it
            assertEquals(2 + i, requests.get(i).getIntExtra(ZeroEditingApi.PARAM_SWITCH_EXPORT_SPEED, -1));
        }
        // The service is closed and its thread waited for: the thread's start-up reads the app's package once per
        // run and keeps what it read, and after this test the package is gone.
        service.destroy();
        ((Thread) ReflectionHelpers.getField(service.get(), "mIntentProcessor")).join(10_000);
    }
}
