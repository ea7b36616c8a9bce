package com.htc.album.TabPluginDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.media.videoeditor.MediaItem;
import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.mediamanager.MediaFixture;
import com.htc.sunny2.widget2d.gridview.GridView2D;
import com.htc.videohighlights.VideoHighlightActivity6;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.zeroediting.ZoeFixture;
import com.htc.zeroediting.service.VideoEditorProject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class LocalThumbnailBaseScene2DTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An album's grid, opened from the launcher's Albums tab: its highlight entry (ZeroEditingPreviewPlayerHelper) opens the editor on the album's photos. */
    @Test
    public void albumsHighlightLoadsItsPhotosInTheEditor() throws Exception {
        File dcim = ZoeFixture.photos(folder.getRoot(), 2);
        ActivityController<VideoHighlightActivity6> editor = openAlbumsHighlight(folder.getRoot(), 2);
        waitFor(() -> itemsIn(dcim, ".jpg") > 0);
        // the highlight's script picks among the album's photos
        assertTrue(itemsIn(dcim, ".jpg") > 0);
        ZoeFixture.close(editor);
    }

    /** A camera's clip in the album (the media store reads its size and duration) joins the album's highlight. */
    @Test
    public void albumsClipJoinsItsHighlight() throws Exception {
        // the clip alone: the highlight's script picks at random among an album's items
        File dcim = ZoeFixture.photos(folder.getRoot(), 0);
        // a 1280x720, 3 s MP4 as far as its header boxes go (moov: mvhd, trak: tkhd)
        ByteBuffer mvhd = ByteBuffer.allocate(100).putInt(12, 1000).putInt(16, 3000);
        ByteBuffer tkhd = ByteBuffer.allocate(84).putInt(76, 1280 << 16).putInt(80, 720 << 16);
        try (FileOutputStream out = new FileOutputStream(new File(dcim, "VID_0.mp4"))) {
            out.write(box("ftyp", "isom".getBytes()));
            out.write(box("moov", concat(box("mvhd", mvhd.array()), box("trak", box("tkhd", tkhd.array())))));
        }
        ActivityController<VideoHighlightActivity6> editor = openAlbumsHighlight(folder.getRoot(), 1);
        waitFor(() -> itemsIn(dcim, ".mp4") > 0);
        assertEquals(1, itemsIn(dcim, ".mp4"));
        ZoeFixture.close(editor);
    }

    /** From the launcher's Albums tab, the album (of count items of the media folder root) and its grid's highlight entry; gives the editor it opens. */
    public static ActivityController<VideoHighlightActivity6> openAlbumsHighlight(File root, int count) throws Exception {
        return Robolectric.buildActivity(VideoHighlightActivity6.class, albumsHighlight(root, count)).setup();
    }

    /** The album's highlight entry, reached as openAlbumsHighlight reaches it; gives the editor's intent that it sends. */
    public static Intent albumsHighlight(File root, int count) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ZoeFixture.themeMusicIsPlayable();
        MediaFixture.setUp(app, root);
        MediaFixture.bindService(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ActivityMainTabHost.class);
        ActivityMainTabHost home = Robolectric.buildActivity(ActivityMainTabHost.class, launch).setup().get();
        GridView2D albums = (GridView2D) ((SceneLocalFolder2D) ((FragmentMainLocalBase) home.tabFragmentReference()).getForegroundScene()).getMainView();
        waitFor(() -> albums.getChildCount() == 1);
        albums.performItemClick(albums.getChildAt(0), 0, 0);
        Intent album = shadowOf(home).getNextStartedActivity();
        while (!ActivityMainLocalThumbnail.class.getName().equals(album.getComponent().getClassName())) {
            album = shadowOf(home).getNextStartedActivity();
        }
        ActivityMainLocalThumbnail grid = Robolectric.buildActivity(ActivityMainLocalThumbnail.class, album).setup().get();
        LocalThumbnailBaseScene2D scene = (LocalThumbnailBaseScene2D) ((FragmentMainLocalBase) grid.currentFragment()).getForegroundScene();
        waitFor(() -> ((GridView2D) scene.getMainView()).getSourceAdapter().getCount() == count);

        scene.mHeaderView.findViewById(com.htc.album.R.id.thumbnail_header_image).performClick();
        Intent open = shadowOf(grid).getNextStartedActivity();
        assertEquals(VideoHighlightActivity6.class.getName(), open.getComponent().getClassName());
        return open;
    }

    /** The album's items of this kind in the editor's highlight (its player is one for the process: this test's album, not an earlier one). */
    private static int itemsIn(File dcim, String kind) {
        VideoEditorProject project = HighlightViewManager.getVideoProject();
        int items = 0;
        for (MediaItem item : project == null || project.getVideoEditor() == null || !"DCIM".equals(project.getTitle()) ? new ArrayList<MediaItem>() : project.getVideoEditor().getAllMediaItems()) {
            items += item.getFilename().startsWith(dcim.getPath()) && item.getFilename().endsWith(kind) ? 1 : 0;
        }
        return items;
    }

    private static byte[] box(String type, byte[] payload) {
        return ByteBuffer.allocate(8 + payload.length).putInt(8 + payload.length).put(type.getBytes()).put(payload).array();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        return ByteBuffer.allocate(a.length + b.length).put(a).put(b).array();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        ShadowChoreographer.setPaused(true);
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
