/*
 * Writes a blank 400×100 PNG, opens the panorama viewer on its file uri and expects a loaded
 * panorama. Built with an empty intent, the viewer finishes instead.
 */
package com.htc.album.addons.panoramaplus;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ActivityPanoramaViewerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void showsThePanoramaItIsGivenAndClosesWithoutOne() throws Exception {
        File file = folder.newFile("pano.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real encoded PNG, four times wider than tall, gives the viewer decodable data.
            Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent().setDataAndType(Uri.fromFile(file), "image/png");
        ActivityPanoramaViewer viewer = Robolectric.buildActivity(ActivityPanoramaViewer.class, intent).setup().get();
        assertNotNull(viewer.getPanorama());

        // An intent without data must make the viewer finish during setup.
        ActivityPanoramaViewer none = Robolectric.buildActivity(ActivityPanoramaViewer.class, new Intent()).setup().get();
        assertTrue(none.isFinishing());
    }
}
