package com.htc.liveretouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.htc.liveretouch.groupretouch.GroupRetouchEntry;
import com.htc.liveretouch.groupretouch.GroupRetouchEngine;
import com.htc.liveretouch.groupretouch.GroupRetouchPortraitActivity;
import com.htc.mediamanager.MediaFixture;

import host.media.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowToast;

/**
 * The group-retouch editor, reached through its entry as the photo editor launches it: a burst with two faces
 * shows their marks and saves the faces chosen by a swipe; a burst without faces ends in the "no faces" error.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GroupRetouchEditorTest.DeviceBitmap.class)
public class GroupRetouchEditorTest {

    /**
     * The editor looks for faces on frames it takes through Bitmap.copyPixelsToBuffer, which writes ARGB_8888 pixels
     * as RGBA bytes on a phone; the host writes them as BGRA, so here it writes them as a phone does.
     */
    @Implements(value = Bitmap.class, isInAndroidSdk = false)
    public static class DeviceBitmap extends ShadowLegacyBitmap {
        @RealObject private Bitmap bitmap;

        @Implementation
        protected void copyPixelsToBuffer(Buffer dst) {
            int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            for (int c : argb) {
                ((ByteBuffer) dst).put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
            }
        }
    }

    /** A portrait burst of green frames, in each two skin-tone faces (at x 20-60 and 100-140) a shade lighter. */
    private static ArrayList<String> burst(String name, boolean faces) throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ArrayList<String> files = new ArrayList<String>();
        for (int i = 0; i < 5; i++) {
            Bitmap frame = Bitmap.createBitmap(160, 240, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(100, 140, 100));
            float shade = 0.82f + 0.06f * i;
            for (int y = 60; y < 120 && faces; y++)
                for (int x = 20; x < 140; x++)
                    if (x < 60 || x >= 100)
                        frame.setPixel(x, y, Color.rgb((int) (220 * shade), (int) (170 * shade), (int) (140 * shade)));
            File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(jpg)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            files.add(jpg.getPath());
        }
        return files;
    }

    private static GroupRetouchPortraitActivity open(ArrayList<String> files) {
        Intent edit = new Intent("com.htc.liveretouch.EDIT_GROUPRETOUCH")
                .putExtra("MustHave", files.get(0)).putStringArrayListExtra("FilePath", files);
        Activity entry = Robolectric.buildActivity(GroupRetouchEntry.class, edit).setup().get();
        return Robolectric.buildActivity(GroupRetouchPortraitActivity.class,
                shadowOf(entry).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aSwipeChangesTheMarkedFaceAndDoneSavesIt() throws Exception {
        final GroupRetouchPortraitActivity editor = open(burst("IMG_FACES", true));
        MediaFixture.waitFor(() -> editor.getEngine().getState() == EngineState.READY);
        GroupRetouchEngine engine = (GroupRetouchEngine) editor.getEngine();
        assertEquals(2, engine.getBaseFrameScreenSizeFaceRects().size());
        assertTrue(engine.getBaseFrameScreenSizeFaceRects().get(0).getRect().left
                < engine.getBaseFrameScreenSizeFaceRects().get(1).getRect().left);

        // A drag to the right steps the selected (first) face to the next frame.
        long t = SystemClock.uptimeMillis();
        editor.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 300, 0));
        editor.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        editor.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();

        editor.getDoneButtonView().performClick();
        MediaFixture.waitFor(() -> editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(shadowOf(editor).getResultIntent().getStringExtra("fileName"));
        assertEquals(194, Color.red(saved.getPixel(40, 90)), 8);  // the first face from the second frame
        assertEquals(180, Color.red(saved.getPixel(120, 90)), 8); // the second face as in the base frame
    }

    @Test
    public void burstWithoutFacesEndsInTheNoFacesError() throws Exception {
        final GroupRetouchPortraitActivity editor = open(burst("IMG_GROUP", false));
        MediaFixture.waitFor(() -> editor.isFinishing());

        assertEquals(90003, editor.getEngine().getErrorCode());
        assertEquals("No faces found.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, shadowOf(editor).getResultCode());
        assertNull(shadowOf(editor).getResultIntent());
    }
}
