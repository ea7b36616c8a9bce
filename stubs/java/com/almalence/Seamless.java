// Stand-in for the Almalence face-swap engine (com.almalence.Seamless). It keeps the YUV frames and the
// face rectangles (in the frames' coordinates); each face shows the frame chosen for it, cut out and pasted
// over the base frame, for the preview and for the saved JPEG.
package com.almalence;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.morpho.lib.utils.graphics.ImageConverter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Seamless {
    public enum ImageType { YUV420SP }

    /** One face as it looks in one frame. */
    public static class FaceThumb {
        public Rect mRect;
        public Bitmap mBitmap;

        public FaceThumb(Rect rect, Bitmap bitmap) {
            mRect = rect;
            mBitmap = bitmap;
        }
    }

    private static Seamless sInstance;

    private final List<byte[]> mFrames = new ArrayList<byte[]>();
    private Size mImageSize;
    private Size mScreenSize;
    private int mBaseFrame;
    private List<Rect> mFaces = new ArrayList<Rect>();
    private int[] mChosen = new int[0];

    public static synchronized Seamless getInstance() {
        if (sInstance == null) {
            sInstance = new Seamless();
        }
        return sInstance;
    }

    public void addInputFrame(List<byte[]> frames, Size imageSize, ImageType type) {
        mFrames.clear();
        mFrames.addAll(frames);
        mImageSize = imageSize;
    }

    public void initialize(int baseFrame, ArrayList<ArrayList<Rect>> faces, Size screenSize) {
        mBaseFrame = baseFrame;
        mScreenSize = screenSize;
        mFaces = faces.get(baseFrame) == null ? new ArrayList<Rect>() : new ArrayList<Rect>(faces.get(baseFrame));
        mChosen = new int[mFaces.size()];
        java.util.Arrays.fill(mChosen, baseFrame);
    }

    public void changeFace(int faceIndex, int frameIndex) {
        mChosen[faceIndex] = frameIndex;
    }

    /** The face in every frame, cut out at screen size. */
    public List<FaceThumb> getFacePreview(int faceIndex) {
        Rect rect = scale(mFaces.get(faceIndex), (float) mScreenSize.width / mImageSize.width);
        List<FaceThumb> thumbs = new ArrayList<FaceThumb>();
        for (int i = 0; i < mFrames.size(); i++) {
            Bitmap frame = frame(i, mScreenSize);
            thumbs.add(new FaceThumb(new Rect(rect), Bitmap.createBitmap(frame, rect.left, rect.top, rect.width(), rect.height())));
        }
        return thumbs;
    }

    public Bitmap getPreviewBitmap() {
        return compose(mScreenSize);
    }

    /** The composed photo at full size, as JPEG data. */
    public byte[] processingSaveData() {
        Bitmap photo = compose(mImageSize);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    public void release() {
        mFrames.clear();
        mFaces = new ArrayList<Rect>();
        mChosen = new int[0];
    }

    /** The base frame with each face's box copied from the frame chosen for it, scaled to size. */
    private Bitmap compose(Size size) {
        int w = mImageSize.width, h = mImageSize.height;
        int[] photo = argb(mBaseFrame);
        for (int f = 0; f < mFaces.size(); f++) {
            if (mChosen[f] == mBaseFrame) continue;
            int[] from = argb(mChosen[f]);
            Rect r = new Rect(mFaces.get(f));
            if (!r.intersect(0, 0, w, h)) continue;
            for (int y = r.top; y < r.bottom; y++) {
                System.arraycopy(from, y * w + r.left, photo, y * w + r.left, r.width());
            }
        }
        return scaled(photo, size);
    }

    private static Rect scale(Rect r, float scale) {
        return new Rect((int) (r.left * scale), (int) (r.top * scale), (int) (r.right * scale), (int) (r.bottom * scale));
    }

    private Bitmap frame(int index, Size size) {
        return scaled(argb(index), size);
    }

    private Bitmap scaled(int[] argb, Size size) {
        Bitmap bmp = Bitmap.createBitmap(argb, mImageSize.width, mImageSize.height, Bitmap.Config.ARGB_8888);
        return size.width == mImageSize.width && size.height == mImageSize.height ? bmp
                : Bitmap.createScaledBitmap(bmp, size.width, size.height, true);
    }

    /** The frame's pixels, NV21 turned into ARGB. */
    private int[] argb(int index) {
        int w = mImageSize.width, h = mImageSize.height;
        ByteBuffer rgba = ByteBuffer.allocate(w * h * 4);
        new ImageConverter().yuv420sp2argb8888ByteBuffer(w, h, ByteBuffer.wrap(mFrames.get(index)), rgba);
        int[] argb = new int[w * h];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = 0xff000000 | (rgba.get(i * 4) & 0xff) << 16 | (rgba.get(i * 4 + 1) & 0xff) << 8 | (rgba.get(i * 4 + 2) & 0xff);
        }
        return argb;
    }
}
