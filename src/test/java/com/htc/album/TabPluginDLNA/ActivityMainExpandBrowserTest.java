/*
 * Opens the media server browser from the main screen's menu and checks what it shows for servers
 * set up through DLNAHost.withServer. The checks cover the header text, one group per server, one
 * child per directory after expansion, the intent a directory click starts with its browse path,
 * and the children kept across a refresh. DLNA answers arrive on the main looper, so the test
 * idles it after each step that asks for data. The "uuid:nas" server is removed after each test so
 * it cannot appear in the next one.
 */
package com.htc.album.TabPluginDLNA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.R;
import com.htc.album.mapview.DataPartitionShadow;
import com.htc.htcdlnamiddlelayer.DLNAService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataPartitionShadow.class)
public class ActivityMainExpandBrowserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        DLNAService.unregisterServer("uuid:nas");
    }

    /** The main screen's "Media servers" menu (the timeline scene's, handed on by its tab) opens the browser and closes the main screen. */
    private ActivityMainExpandBrowser openFromMainScreen() {
        ActivityMainTabHost main = Robolectric.buildActivity(ActivityMainTabHost.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Switching to the events tab first makes its scene's menu, which holds the media server
        // item, the one the host builds.
        main.switchTab("EventsScene", "EventsScene");
        // Idling lets the tab switch finish on the main thread before the menu is built.
        shadowOf(Looper.getMainLooper()).idle();
        RoboMenu menu = new RoboMenu(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        // Preparing the menu before selecting runs the same callbacks a real options menu would,
        // so the item is in its shown state.
        assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(CommonLocalMenuID.LANDING_MEDIA_SERVER)));
        // Choosing the item both finishes the main screen and starts the browser; that started
        // intent is used to build the browser.
        assertTrue(main.isFinishing());
        Intent launch = shadowOf(main).getNextStartedActivity();
        assertEquals("com.htc.album.action.DLNA_ExpandableListview", launch.getAction());
        return Robolectric.buildActivity(ActivityMainExpandBrowser.class, launch).setup().get();
    }

    @Test
    public void aServersDirectoryOpensTheMediaListWithItsPath() throws Exception {
        File share = folder.newFolder("share");
        new File(share, "Camera").mkdir();
        new File(share, "Camera/a.jpg").createNewFile();
        new File(share, "Music").mkdir();
        DLNAHost.withServer("uuid:nas", "Home NAS", share);

        ActivityMainExpandBrowser browser = openFromMainScreen();
        // the DLNA service answers through the main thread
        shadowOf(Looper.getMainLooper()).idle();
        TextView header = browser.findViewById(R.id.dlna_bottom_text_id);
        assertEquals("Media servers", header.getText().toString());
        ExpandableListView list = browser.findViewById(R.id.dlna_expandable_list);
        // One group, for the single server set up above.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());

        list.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The two children are the share's directories Camera and Music; the file inside Camera is
        // not listed at this level.
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        list.performItemClick(null, 1, 0);   // flat position 1: the first directory, "Camera"
        shadowOf(Looper.getMainLooper()).idle();

        Intent open = shadowOf(browser).getNextStartedActivity();
        assertEquals("com.htc.album.action.DLNA_BROWSE_DMS", open.getAction());
        Bundle browse = open.getBundleExtra("browse_info");
        // The browse bundle names the server both by its id and by its friendly name, as given to
        // withServer.
        assertEquals("uuid:nas", browse.getString("server_id"));
        assertEquals("Home NAS", browse.getString("server_name"));
        // shown: directory 1 of the path (the server's top, then Camera with its one photo)
        assertEquals(Arrays.asList("1", "0", "Home NAS", "", "2", "Camera", "Camera", "0", "1"),
                new ArrayList<Object>(browse.getParcelableArrayList("directory_info")));
    }

    @Test
    public void anExpandedServerKeepsItsDirectoriesOnRefresh() throws Exception {
        File share = folder.newFolder("share");
        new File(share, "Camera").mkdir();
        DLNAHost.withServer("uuid:nas", "Home NAS", share);
        ActivityMainExpandBrowser browser = openFromMainScreen();
        // The list is built and expanded as in the first test, now with one directory in the
        // share.
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = browser.findViewById(R.id.dlna_expandable_list);
        list.expandGroup(0);
        shadowOf(Looper.getMainLooper()).idle();

        RoboMenu menu = new RoboMenu(browser);
        browser.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        browser.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(android.view.Menu.FIRST + 5));   // Refresh
        shadowOf(Looper.getMainLooper()).idle();
        // After Refresh the server's group still lists its one directory instead of dropping its
        // children.
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void withoutServersTheBrowserSaysSo() {
        ActivityMainExpandBrowser browser = openFromMainScreen();
        TextView header = browser.findViewById(R.id.dlna_bottom_text_id);
        // With no server set up, the header shows the empty-state text instead of "Media servers".
        assertEquals("No media servers found", header.getText().toString());
    }
}
