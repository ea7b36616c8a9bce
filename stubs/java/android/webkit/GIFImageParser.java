// Stand-in for the removed platform GIF parser (android.webkit.GIFImageParser): hands on to the HTC GIF parser stand-in.
package android.webkit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

public class GIFImageParser extends com.htc.lib1.GIFImageParser {

    public void SetData(String path) {
        setDataPath(path);
    }

    public void Release() {
        release();
    }

    /** The frame at index, composed over the ones before it, as ARGB pixels of the image's size. */
    public int[] frameBufferAtIndex(int index) {
        Bitmap frame = getFrame(index);
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        return pixels;
    }

    /** A bitmap of the image's size, to take one frame after another. */
    public Bitmap nativeAllocFrameBitmap() {
        Bitmap first = getFrame(0);
        return Bitmap.createBitmap(first.getWidth(), first.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /** Draws the frame at index (composed over the ones before it) into bitmap. */
    public void nativeGetFrameBitmap(int index, Bitmap bitmap) {
        bitmap.eraseColor(Color.TRANSPARENT);
        new Canvas(bitmap).drawBitmap(getFrame(index), 0, 0, null);
    }
}
