package com.htc.photoenhancer.cutpaste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Cut and paste, started as the editor starts it (launchMode "cut", FilePath, the photo's uri). */
@RunWith(RobolectricTestRunner.class)
// As the editor's tests: the dual-lens engine library that the paste screen starts loads once, in the native graphics sandbox.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CutPasteTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void cutModeOpensTheCutScreenOnThePhoto() throws Exception {
        File f = folder.newFile("IMG_0003.jpg");
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), PasteActivity.class)
                .putExtra("launchMode", "cut").putExtra("FilePath", f.getPath()).setData(Uri.fromFile(f));
        PasteActivity paste = Robolectric.buildActivity(PasteActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Intent cut = shadowOf(paste).getNextStartedActivity();
        assertEquals(CutActivity.class.getName(), cut.getComponent().getClassName());
        CutActivity cutScreen = Robolectric.buildActivity(CutActivity.class, cut).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The photo to cut from is picked from the collections.
        assertFalse(cutScreen.isFinishing());
        Intent pick = shadowOf(cutScreen).getNextStartedActivity();
        assertEquals("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS", pick.getAction());
        assertEquals("image/*", pick.getType());
    }
}
