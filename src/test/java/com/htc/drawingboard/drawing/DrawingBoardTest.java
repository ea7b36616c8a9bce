/*
 * Drives the drawing feature under Robolectric. The pre-process activity starts the board for a
 * result, and a synthetic stroke on the pen view enables saving. The saved file's path then comes
 * back through the board's result into the pre-process activity's own result. Other tests cover
 * the tool box's first layout, a cancelled drawing and StorageUtil's free-space check on a faked
 * StatFs. Queued main-thread work runs when the tests idle the shadow main looper.
 */
package com.htc.drawingboard.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.htc.drawingboard.R;
import com.htc.drawingboard.util.StorageUtil;
import com.htc.drawingboard.widget.ToolBoxLayout;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DrawingBoardTest {

    @Test
    public void strokeOnABlankCanvasIsSavedAndHandedBack() throws Exception {
        // the phone's storage: mounted, with room
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // registerStats takes the total, free and available block counts for the path, here
        // 100000, 50000 and 50000.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        DrawingPreProcessActivity pre = Robolectric.buildActivity(DrawingPreProcessActivity.class,
                new Intent("com.htc.drawingboard.internal.LAUNCH_DRAWING")).setup().get();
        // The board is not launched automatically; the test takes the intent the pre-process
        // activity started for a result and builds the board from it by hand.
        Intent draw = shadowOf(pre).getNextStartedActivityForResult().intent;
        assertEquals("com.htc.drawingboard.PORTRAIT_DRAW", draw.getAction());
        // The default is true, so this passes only if the extra is present and false, meaning the
        // board opens with nothing to draw on.
        assertFalse(draw.getBooleanExtra("havePicToDrawOn", true));

        // The board gets a copy of the started intent, so it sees the same action and extras.
        DrawActivity board = Robolectric.buildActivity(DrawActivity.class, new Intent(draw)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The pen view is found by position, as the second child of R.id.main, so reordering that
        // layout's children breaks this lookup.
        View pen = ((ViewGroup) board.findViewById(R.id.main)).getChildAt(1);
        // a frame on the screen: the pen view prepares its canvas when first drawn
        pen.draw(new Canvas(Bitmap.createBitmap(Math.max(1, pen.getWidth()), Math.max(1, pen.getHeight()),
                Bitmap.Config.ARGB_8888)));
        // One stroke: down at (60, 80), moves 30 ms apart to (120, 140) and (200, 230), then up at
        // the last point; every event shares the down time t.
        long t = SystemClock.uptimeMillis();
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 80, 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 120, 140, 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_MOVE, 200, 230, 0));
        pen.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 200, 230, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // The save button is found by content description anywhere under the decor view, not by
        // id.
        View save = find(board.getWindow().getDecorView(), board.getString(R.string.drawingboard_comm_va_save));
        assertNotNull("the save button", save);
        assertTrue("a stroke enables saving", save.isEnabled());
        save.performClick();
        // The result is waited for by idling the looper and sleeping, at most 500 × 20 ms = 10 s.
        // If it never comes, the result-code assertion or saved.getStringExtra fails below.
        for (int i = 0; i < 500 && shadowOf(board).getResultIntent() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent saved = shadowOf(board).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(board).getResultCode());
        File drawing = new File(saved.getStringExtra("filePath"));
        assertTrue(drawing.length() > 0);

        // Hands the board's result back to the pre-process activity under the same intent it
        // started, as if the board had returned.
        shadowOf(pre).receiveResult(draw, Activity.RESULT_OK, saved);
        Intent result = shadowOf(pre).getResultIntent();
        // The caller's result must carry a file URI of the saved drawing and the JPEG MIME type.
        assertEquals(Uri.fromFile(drawing), result.getParcelableExtra("fileUri"));
        assertEquals("image/jpeg", result.getType());
        assertTrue(pre.isFinishing());
    }

    @Test
    public void toolBoxIsLaidOutOnStart() {
        DrawActivity board = Robolectric.buildActivity(DrawActivity.class,
                new Intent("com.htc.drawingboard.PORTRAIT_DRAW")).setup().get();
        // the tool box joins its layout's first measure, so the first layout gives it a size
        assertTrue(((ToolBoxLayout) board.findViewById(R.id.toolbox)).getToolBoxContent().getHeight() > 0);
    }

    @Test
    public void cancelledDrawingCancelsTheCaller() {
        // The extra key is used exactly as spelled; the value 2 leads to the landscape action
        // asserted below.
        DrawingPreProcessActivity pre = Robolectric.buildActivity(DrawingPreProcessActivity.class,
                new Intent("com.htc.drawingboard.internal.LAUNCH_DRAWING").putExtra("preferOrienation", 2))
                .setup().get();
        Intent draw = shadowOf(pre).getNextStartedActivityForResult().intent;
        assertEquals("com.htc.drawingboard.LANDSCAPE_DRAW", draw.getAction());
        // A cancel with no data must cancel the caller too and finish it.
        shadowOf(pre).receiveResult(draw, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pre).getResultCode());
        assertTrue(pre.isFinishing());
    }

    @Test
    public void aLargerFileAfterASmallOneIsCheckedAgainstItsOwnSize() {
        // 1000 free blocks of 4096 bytes: room for 1 MiB spare, not for 1 MiB plus 8 MiB
        // the external root that StorageUtil read when it was first loaded
        String root = org.robolectric.util.ReflectionHelpers.getStaticField(StorageUtil.class, "ExternalStorageDirectoryPath");
        // With 4096-byte blocks, 1000 free blocks are 4,096,000 bytes, about 3.9 MiB. That covers
        // a 1 MiB reserve but not 1 MiB plus 8 MiB = 9 MiB.
        ShadowStatFs.registerStats(root, 100000, 1000, 1000);
        // A zero-byte file needs only the reserve, so storage is not full.
        assertFalse(StorageUtil.checkStorageFullWithSize(0, root + "/a.jpg"));
        // 8 << 20 is 8,388,608 bytes. The call must report full, so the earlier answer for the
        // small file cannot be reused.
        assertTrue(StorageUtil.checkStorageFullWithSize(8 << 20, root + "/b.jpg"));
    }

    /**
     * Depth-first search returning the first view whose content description equals the text.
     * String.valueOf turns a missing description into "null", so such views never match a real
     * label.
     */
    private static View find(View view, String description) {
        if (view == null) return null;
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }
}
