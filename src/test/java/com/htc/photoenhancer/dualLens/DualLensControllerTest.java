/*
 * Checks the order of calls the dual-lens controller makes on its bound service. A recording stub
 * answers the bind for the service intent, and initializeEngine is driven. The recorded list then
 * shows the callback registered before the engine starts, with the connection left bound and the
 * returned proxy reaching the same stub.
 */
package com.htc.photoenhancer.dualLens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;

import com.htc.duallensservice.Dualservice;
import com.htc.duallensservice.IDepthMapCallback;
import com.htc.duallensservice.IDuallensService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DualLensControllerTest {

    /** The service end of the binding: records the calls that reach it. */
    private static class RecordingService extends IDuallensService.Stub {
        /**
         * Each call that reaches the stub appends one line of text, so the list's order is the
         * order of calls; the remaining methods record nothing.
         */
        final List<String> calls = new ArrayList<String>();
        public void initalizeEngine(String uri, String who) { calls.add("init " + uri + " " + who); }
        public void finalizeEngine() { calls.add("finalize"); }
        public void regDepthMapCallback(IDepthMapCallback cb, String who) { calls.add("reg " + who); }
        public void unregDepthMapCallback(IDepthMapCallback cb, String who) { calls.add("unreg " + who); }
        public void abortImg(String fileName) { }
        public void abort() { }
        public void resume() { }
        public void forceWarp(String w) { }
    }

    @Test
    public void initializeEngineBindsDualserviceAndRegistersBeforeInit() throws RemoteException {
        Application app = RuntimeEnvironment.getApplication();
        RecordingService service = new RecordingService();
        Intent bind = new Intent("com.htc.duallensservice.ConnectRemoteService").setClass(app, Dualservice.class);
        // A bind for exactly this action and class is answered with the recording stub.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, Dualservice.class), service);

        IDuallensService proxy = DualLensController.getInstance("test").initializeEngine(app, "/sdcard/a.jpg", "PhotoEnhancer");
        // Idling the main looper runs the posted service connection, after which both recorded
        // calls are expected.
        ShadowLooper.idleMainLooper();

        // The depth-map callback is registered under the client's name before the engine starts.
        assertEquals(2, service.calls.size());
        assertEquals("reg PhotoEnhancer", service.calls.get(0));
        assertEquals("init /sdcard/a.jpg PhotoEnhancer", service.calls.get(1));
        // The binding stays open for the status callback.
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
        // The proxy returned by initializeEngine forwards to the same stub, so its call is the
        // third one recorded.
        proxy.finalizeEngine();
        ShadowLooper.idleMainLooper();
        assertEquals("finalize", service.calls.get(2));
    }
}
