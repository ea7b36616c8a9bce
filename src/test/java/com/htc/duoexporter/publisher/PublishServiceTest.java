/*
 * Exercises the publish service under Robolectric. The publish activity is built with export
 * items, and the test takes the BIND_TASK intent it starts and runs it through a
 * ServiceController. Later start commands on the same controller deliver CHECK_TASK and
 * CANCEL_TASK intents, and the service answers CHECK_TASK through the Messenger in the intent. The
 * test reads that answer's what code from a list the main looper fills. A third test calls
 * HtcShareItemPublisher.preprocess directly with no active network and expects it to throw.
 */
package com.htc.duoexporter.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.htc.duoshare.PublishActivity;
import com.htc.exporter.IHtmlExporterWrapper.EXPORT_ITEM_TYPE;
import com.htc.exporter.IHtmlExporterWrapper.ExportItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The upload service, started by the share screen's publish step and asked about its task as the app asks. */
@RunWith(RobolectricTestRunner.class)
public class PublishServiceTest {
    /**
     * Every reply the service sends to a check() messenger, in arrival order; lastReply reads the
     * newest.
     */
    private final List<Message> replies = new ArrayList<Message>();

    /**
     * Builds a CHECK_TASK intent for task 0 whose messenger records replies on the main looper.
     */
    private Intent check() {
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The Looper recycles a message after handleMessage returns, so a copy is kept,
                // not the original.
                replies.add(Message.obtain(msg));
            }
        });
        return new Intent("com.htc.duoexporter.CHECK_TASK").putExtra("taskId", 0).putExtra("messenger", messenger);
    }

    /**
     * Idles the looper so pending replies are delivered first; it throws if no reply has arrived
     * at all.
     */
    private int lastReply() {
        shadowOf(Looper.getMainLooper()).idle();
        return replies.get(replies.size() - 1).what;
    }

    @Test
    public void publishStartsAnUploadTaskWithItsNotificationAndCancelEndsIt() {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<ExportItem> items = new ArrayList<ExportItem>();
        items.add(new ExportItem(app.getCacheDir() + "/index.html", EXPORT_ITEM_TYPE.HTML, true, 0));
        // The "share_mdoe" key is used exactly as spelled; this test sends 1 and the workspace
        // test sends 0.
        Intent publish = new Intent(app, PublishActivity.class).putExtra("export_account", "someone@example.com")
                .putExtra("title", "Duo").putExtra("share_mdoe", 1).putParcelableArrayListExtra("export_data", items);
        Robolectric.buildActivity(PublishActivity.class, publish).setup();
        // The publish activity's only effect checked here is the service intent it started, with
        // the BIND_TASK action.
        Intent bind = shadowOf(app).getNextStartedService();
        assertEquals("com.htc.duoexporter.BIND_TASK", bind.getAction());

        ServiceController<PublishService> service =
                Robolectric.buildService(PublishService.class, bind).create().startCommand(0, 1);
        // Starting the task must post at least one notification.
        assertNotEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        service.withIntent(check()).startCommand(0, 2);
        // -2147483646 is Integer.MIN_VALUE + 2, and the no-task reply below is Integer.MIN_VALUE +
        // 3.
        assertEquals(-2147483646, lastReply()); // running

        // After a cancel, a new check for task 0 must report that no task is left.
        service.withIntent(new Intent("com.htc.duoexporter.CANCEL_TASK")).startCommand(0, 3);
        service.withIntent(check()).startCommand(0, 4);
        assertEquals(-2147483645, lastReply()); // no task
    }

    @Test
    public void cancellingAMacroImagePublishRemovesItsExportWorkspace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The workspace directory holds a file, so deleting it takes the directory's contents too.
        File workspace = new File(app.getCacheDir(), "export_macro");
        workspace.mkdirs();
        new File(workspace, "index.html").createNewFile();
        ArrayList<ExportItem> items = new ArrayList<ExportItem>();
        items.add(new ExportItem(workspace + "/index.html", EXPORT_ITEM_TYPE.HTML, true, 0));
        Intent publish = new Intent(app, PublishActivity.class).putExtra("export_account", "someone@example.com")
                .putExtra("share_mdoe", 0).putExtra("export_workspace", workspace.getPath())
                .putParcelableArrayListExtra("export_data", items);
        Robolectric.buildActivity(PublishActivity.class, publish).setup();

        ServiceController<PublishService> service = Robolectric.buildService(PublishService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        service.withIntent(new Intent("com.htc.duoexporter.CANCEL_TASK")).startCommand(0, 2);
        // The cancel must have removed the workspace named by export_workspace.
        assertFalse(workspace.exists());
    }

    /** Offline, the htcShare share request never gets through, and preprocess reports it instead of going on. */
    @Test(expected = Exception.class)
    public void aShareRequestThatNeverGetsThroughFailsThePreprocess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With no active network info, the share request cannot be made; the test passes only if
        // preprocess throws.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        List<IItemPublisher.Item> items = new ArrayList<IItemPublisher.Item>();
        items.add(new IItemPublisher.Item(app.getCacheDir() + "/index.html", "index.html", "text/html", null));
        new HtcShareItemPublisher(app, "someone@example.com", "token").preprocess(new IItemPublisher.Context(), items);
    }
}
