// Stand-in for the Almalence face-swap engine (com.almalence.Seamless). It keeps the YUV frames and the
// face rectangles (in screen coordinates); each face shows the frame chosen for it, cut out and pasted
// over the base frame, for the preview and for the saved JPEG.
package com.almalence;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.ByteArrayOutputStream;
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
        Rect rect = mFaces.get(faceIndex);
        List<FaceThumb> thumbs = new ArrayList<FaceThumb>();
        for (int i = 0; i < mFrames.size(); i++) {
            Bitmap frame = frame(i, mScreenSize);
            thumbs.add(new FaceThumb(new Rect(rect), Bitmap.createBitmap(frame, rect.left, rect.top, rect.width(), rect.height())));
        }
        return thumbs;
    }

    public Bitmap getPreviewBitmap() {
        return compose(mScreenSize, 1f);
    }

    /** The composed photo at full size, as JPEG data. */
    public byte[] processingSaveData() {
        Bitmap photo = compose(mImageSize, (float) mImageSize.width / mScreenSize.width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    public void release() {
        mFrames.clear();
        mFaces = new ArrayList<Rect>();
        mChosen = new int[0];
    }

    private Bitmap compose(Size size, float scale) {
        Bitmap result = frame(mBaseFrame, size).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        for (int f = 0; f < mFaces.size(); f++) {
            if (mChosen[f] == mBaseFrame) continue;
            Rect r = mFaces.get(f);
            Rect at = new Rect((int) (r.left * scale), (int) (r.top * scale), (int) (r.right * scale), (int) (r.bottom * scale));
            canvas.drawBitmap(frame(mChosen[f], size), at, at, null);
        }
        return result;
    }

    private Bitmap frame(int index, Size size) {
        YuvImage yuv = new YuvImage(mFrames.get(index), ImageFormat.NV21, mImageSize.width, mImageSize.height, null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        yuv.compressToJpeg(new Rect(0, 0, mImageSize.width, mImageSize.height), 95, jpeg);
        byte[] data = jpeg.toByteArray();
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        return Bitmap.createScaledBitmap(bmp, size.width, size.height, true);
    }
}
