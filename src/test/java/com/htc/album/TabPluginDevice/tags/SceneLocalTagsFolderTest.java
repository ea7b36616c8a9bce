/*
 * A Robolectric test seeds two fixture photos, inserts one tag row and links it to one photo
 * through the media manager provider's tables, then opens the local album screen on its tags
 * scene. It checks that the tag grid shows a single cell labelled with the tag's name. It also
 * checks that clicking the cell starts the thumbnail activity, whose tag grid lists only the
 * linked photo. All inserts run before the service is bound and the activity is built.
 */
package com.htc.album.TabPluginDevice.tags;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.htc.album.TabPluginDevice.ActivityMainLocal;
import com.htc.album.TabPluginDevice.ActivityMainLocalThumbnail;
import com.htc.album.TabPluginDevice.FragmentMainLocalBase;
import com.htc.album.mapview.DataPartitionShadow;
import com.htc.mediamanager.MediaFixture;
import com.htc.sunny2.widget2d.gridview.GridView2D;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** The local album screen's tags scene lists the device's tags; a tap opens the tag's items. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DataPartitionShadow.class)
public class SceneLocalTagsFolderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tagsSceneListsATagAndOpensItsPhotos() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MediaFixture.setUp(app, folder.getRoot(), "a.jpg", "b.jpg");
        // External storage is marked mounted before the provider inserts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentValues tag = new ContentValues();
        tag.put("Tag_name", "Trip");
        tag.put("Tag_type", 1);
        Uri tagUri = app.getContentResolver().insert(Uri.parse("content://mediamanager/Tag_info_Table"), tag);
        ContentValues item = new ContentValues();
        // The new tag's id is the last path segment of the URI returned by the insert, parsed as a
        // long.
        item.put("Tag_id", Long.parseLong(tagUri.getLastPathSegment()));
        // Links the tag to b.jpg alone, so only one of the two photos belongs to it.
        item.put("Media_Provider_image_id", MediaFixture.id(app, "b.jpg"));
        app.getContentResolver().insert(Uri.parse("content://mediamanager/Image_tab_Table"), item);
        MediaFixture.bindService(app);

        ActivityMainLocal activity = Robolectric.buildActivity(ActivityMainLocal.class, new Intent(app, ActivityMainLocal.class)).setup().get();
        // as the tags' error scene goes back to the tags
        activity.gotoScene(null, "SceneLocalTagsFolder", true);
        SceneLocalTagsFolder scene = (SceneLocalTagsFolder) activity.getForegroundScene();
        GridView2D grid = (GridView2D) scene.getMainView();
        // Waits for any cell to appear, then asserts exactly one, matching the single inserted
        // tag.
        MediaFixture.waitFor(() -> grid.getChildCount() > 0);
        assertEquals(1, grid.getChildCount());
        // The label is the second child of the cell's view group, and its text must equal the
        // inserted Tag_name.
        assertEquals("Trip", ((TextView) ((ViewGroup) grid.getChildAt(0)).getChildAt(1)).getText().toString());

        // Clicking the first cell starts the thumbnail activity, which is then built from the
        // started intent.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMainLocalThumbnail.class.getName(), next.getComponent().getClassName());
        ActivityMainLocalThumbnail thumbnails = Robolectric.buildActivity(ActivityMainLocalThumbnail.class, next).setup().get();
        SceneTagPhotoThumbnail2D tagGrid = (SceneTagPhotoThumbnail2D) ((FragmentMainLocalBase) thumbnails.currentFragment()).getForegroundScene();
        ListAdapter items = ((GridView2D) tagGrid.getMainView()).getSourceAdapter();
        MediaFixture.waitFor(() -> items.getCount() > 0);
        // One item: b.jpg carries the tag and a.jpg does not.
        assertEquals(1, items.getCount());
    }
}
