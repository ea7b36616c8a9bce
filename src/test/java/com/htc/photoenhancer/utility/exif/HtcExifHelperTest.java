/*
 * Writes tiny JPEGs into the app cache, stamps one of them with a maker note through
 * ExifInterface, and then asks HtcExifHelper.getCameraId for the camera id. A note laid out as
 * expected yields the id it carries. A JPEG without a note, or a path with no file behind it,
 * yields -1.
 */
package com.htc.photoenhancer.utility.exif;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which camera took a photo, read from its HTC maker note (the face fusion screen asks it). */
@RunWith(RobolectricTestRunner.class)
public class HtcExifHelperTest {
    /**
     * Writes an 8x8 blank bitmap as a JPEG so that ExifInterface has a real JPEG to edit. A file
     * of the same name is overwritten, so each test gets a fresh one.
     */
    private static File jpeg(Context context, String name) throws Exception {
        File f = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    @Test
    public void cameraIdComesFromTheMakerNote() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File f = jpeg(context, "front.jpg");
        // "htc", big-endian, a header entry (tag 0, format 4, 1 component) with 1 entry, then
        // entry 0x10 (format 4, 1 component) holding camera id 1.
        byte[] note = {'h', 't', 'c', 'M', 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 1, 0, 0, 0, 1,
                0, 0, 0, 0x10, 0, 0, 0, 4, 0, 0, 0, 1, 0, 0, 0, 1};
        ExifInterface exif = new ExifInterface(f.getPath());
        // The bytes go in as a US-ASCII string because setAttribute only takes strings. Every byte
        // here is below 128, so each one maps to a single character. saveAttributes then rewrites
        // the file, so getCameraId reads the note back from disk.
        exif.setAttribute(ExifInterface.TAG_MAKER_NOTE, new String(note, StandardCharsets.US_ASCII));
        exif.saveAttributes();
        assertEquals(1, HtcExifHelper.getCameraId(context, f.getPath()));
    }

    @Test
    public void noMakerNoteOrNoFileGivesMinusOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(-1, HtcExifHelper.getCameraId(context, jpeg(context, "plain.jpg").getPath()));
        // none.jpg is never created, so this line covers the missing-file case rather than a JPEG
        // without a note.
        assertEquals(-1, HtcExifHelper.getCameraId(context, new File(context.getCacheDir(), "none.jpg").getPath()));
    }
}
