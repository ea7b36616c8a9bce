package com.htc.album.TabPluginDLNA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.htc.htcdlnainterface.DLNAMediaServers;
import com.htc.sunny2.widget2d.gridview.GridView2D;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainMediaListTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        DLNAMediaServers.unregister("uuid:nas");
    }

    private static GridView2D findGrid(View view) {
        if (view instanceof GridView2D) return (GridView2D) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView2D grid = findGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) return grid;
            }
        }
        return null;
    }

    /** The media list, started as the browser starts it, shows the directory's photos in its grid. */
    @Test
    public void theServersDirectoryShowsItsPhotosInTheGrid() throws Exception {
        File share = folder.newFolder("share");
        new File(share, "Camera").mkdir();
        new File(share, "Camera/a.jpg").createNewFile();
        new File(share, "Camera/b.jpg").createNewFile();
        DLNAMediaServers.register("uuid:nas", "Home NAS", share);
        DLNAServiceDirectory path = new DLNAServiceDirectory();
        path.push(new DLNADirectoryInfo(DLNAMediaServers.ROOT_CONTAINER, "Home NAS", "", 1));
        path.push(new DLNADirectoryInfo("Camera", "Camera", DLNAMediaServers.ROOT_CONTAINER, 2));
        Bundle browse = new Bundle();
        browse.putString("server_id", "uuid:nas");
        browse.putString("server_name", "Home NAS");
        browse.putParcelableArrayList("directory_info", path.exportDirectories());
        Intent intent = new Intent("com.htc.album.action.DLNA_BROWSE_DMS").putExtra("browse_info", browse);

        ActivityMainMediaList list = Robolectric.buildActivity(ActivityMainMediaList.class, intent).setup().get();
        GridView2D grid = findGrid(list.getWindow().getDecorView());
        assertNotNull(grid);
        for (int i = 0; i < 50 && (grid.getSourceAdapter() == null || grid.getSourceAdapter().getCount() < 2); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getSourceAdapter().getCount(); i++) {
            names.add(((DLNAMediumInfo) grid.getSourceAdapter().getItem(i)).getDisplayName());
        }
        java.util.Collections.sort(names);
        assertEquals("[a.jpg, b.jpg]", names.toString());
    }
}
