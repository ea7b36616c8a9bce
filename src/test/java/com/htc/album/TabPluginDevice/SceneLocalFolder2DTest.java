package com.htc.album.TabPluginDevice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.mediamanager.MMService;
import com.htc.mediamanager.MediaFixture;
import com.htc.sunny2.widget2d.gridview.GridView2D;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen, started as the launcher starts it, shows the device's albums in its Albums tab; a tap opens one. */
@RunWith(RobolectricTestRunner.class)
public class SceneLocalFolder2DTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void albumsTabShowsEachFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File pictures = new File(folder.getRoot(), "Pictures");
        pictures.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "b.jpg"))) {
            out.write(new byte[] {1, 2, 3});
        }
        MediaFixture.setUp(app, folder.getRoot(), "a.jpg");
        Intent bind = new Intent().setClassName(app, MMService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, MMService.class.getName()),
                Robolectric.buildService(MMService.class, bind).create().get().onBind(bind));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ActivityMainTabHost.class);
        ActivityMainTabHost activity = Robolectric.buildActivity(ActivityMainTabHost.class, launch).setup().get();
        SceneLocalFolder2D scene = (SceneLocalFolder2D) ((FragmentMainLocalBase) activity.tabFragmentReference()).getForegroundScene();
        GridView2D grid = (GridView2D) scene.getMainView();
        for (int i = 0; i < 400 && grid.getChildCount() < 2; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        // the names the grid's cells show
        TreeSet<String> names = new TreeSet<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup cell = (ViewGroup) grid.getChildAt(i);
            names.add(((TextView) cell.getChildAt(1)).getText().toString());
        }
        assertEquals("[DCIM, Pictures]", names.toString());

        // a tap opens that album's thumbnails
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && !ActivityMainLocalThumbnail.class.getName().equals(next.getComponent().getClassName())) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        String tapped = ((TextView) ((ViewGroup) grid.getChildAt(1)).getChildAt(1)).getText().toString();
        assertEquals(tapped, ((GalleryCollection) next.getParcelableExtra("collection_info")).getDisplayName());
    }
}
