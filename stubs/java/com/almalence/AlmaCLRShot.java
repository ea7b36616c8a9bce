// Stand-in for the Almalence object-removal engine (com.almalence.AlmaCLRShot): a moving object is where a frame differs from the frames' median; removed objects show the median.
package com.almalence;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AlmaCLRShot {
    public enum ImageType { JPEG, YUV420SP }

    public interface OnProcessingListener {
        void onObjectCreated(ObjectInfo objInfo);

        void onProcessingComplete(ObjectInfo[] objInfoList);
    }

    /** One moving object: its thumbnail and its bounds in the preview. */
    public static class ObjectInfo {
        private final Bitmap mThumbnail;
        private final Rect mRect;

        public ObjectInfo(Bitmap thumbnail, Rect rect) {
            mThumbnail = thumbnail;
            mRect = rect;
        }

        public Rect getRect() {
            return mRect;
        }

        public Bitmap getThumbnail() {
            return mThumbnail;
        }
    }

    private static AlmaCLRShot sInstance;

    private final List<byte[]> mFrames = new ArrayList<byte[]>();
    private Size mPreviewSize;
    private int mBaseFrame;
    private final List<FoundObject> mObjects = new ArrayList<FoundObject>();
    private int[][] mPixels;
    private int[] mBackground;
    private int mWidth;
    private int mHeight;

    private static class FoundObject {
        final ObjectInfo info;
        final int frame;
        final boolean[] mask;
        boolean removed = true;

        FoundObject(ObjectInfo info, int frame, boolean[] mask) {
            this.info = info;
            this.frame = frame;
            this.mask = mask;
        }
    }

    public static synchronized AlmaCLRShot getInstance() {
        if (sInstance == null) {
            sInstance = new AlmaCLRShot();
        }
        return sInstance;
    }

    public void addInputFrame(List<byte[]> frames, Size size, ImageType type) {
        mFrames.clear();
        mFrames.addAll(frames);
    }

    /**
     * baseFrame -1 lets the engine choose the frame (the first). Objects are found here; the listener
     * hears of them later, on the main thread, after what its caller has queued there.
     */
    public void initialize(Size previewSize, int baseFrame, int sensitivity, int minSize, int ghosting,
            final OnProcessingListener listener) {
        mPreviewSize = previewSize;
        setBaseFrame(baseFrame);
        detectObjects(sensitivity, minSize);
        if (listener != null) {
            final ObjectInfo[] objects = getObjectInfoList();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    listener.onProcessingComplete(objects);
                }
            });
        }
    }

    public void setBaseFrame(int baseFrame) {
        mBaseFrame = baseFrame < 0 || baseFrame >= mFrames.size() ? 0 : baseFrame;
    }

    /** Each frame's pixels that differ from the per-pixel median of all frames form one object. */
    private void detectObjects(int sensitivity, int minSize) {
        mObjects.clear();
        mPixels = new int[mFrames.size()][];
        for (int f = 0; f < mFrames.size(); f++) {
            byte[] jpeg = mFrames.get(f);
            Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            if (frame == null || (f > 0 && (frame.getWidth() != mWidth || frame.getHeight() != mHeight))) {
                throw new IllegalArgumentException("frame " + f + " cannot be read");
            }
            mWidth = frame.getWidth();
            mHeight = frame.getHeight();
            mPixels[f] = new int[mWidth * mHeight];
            frame.getPixels(mPixels[f], 0, mWidth, 0, 0, mWidth, mHeight);
        }
        mBackground = new int[mWidth * mHeight];
        int[] channel = new int[mFrames.size()];
        for (int p = 0; p < mBackground.length; p++) {
            int color = 0xff000000;
            for (int shift = 0; shift <= 16; shift += 8) {
                for (int f = 0; f < channel.length; f++) {
                    channel[f] = (mPixels[f][p] >> shift) & 0xff;
                }
                Arrays.sort(channel);
                color |= channel[channel.length / 2] << shift;
            }
            mBackground[p] = color;
        }
        int threshold = Math.max(16, 96 - sensitivity);
        for (int f = 0; f < mPixels.length; f++) {
            boolean[] mask = new boolean[mBackground.length];
            Rect bounds = null;
            int count = 0;
            for (int p = 0; p < mask.length; p++) {
                if (difference(mPixels[f][p], mBackground[p]) > threshold) {
                    mask[p] = true;
                    count++;
                    int x = p % mWidth, y = p / mWidth;
                    if (bounds == null) {
                        bounds = new Rect(x, y, x + 1, y + 1);
                    } else {
                        bounds.union(x, y, x + 1, y + 1);
                    }
                }
            }
            if (bounds != null && count >= Math.max(1, minSize)) {
                Bitmap thumbnail = Bitmap.createBitmap(mPixels[f], bounds.top * mWidth + bounds.left, mWidth,
                        bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
                mObjects.add(new FoundObject(new ObjectInfo(thumbnail, bounds), f, mask));
            }
        }
    }

    private static int difference(int a, int b) {
        return Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)) + Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff))
                + Math.abs((a & 0xff) - (b & 0xff));
    }

    /** The base frame with each removed object's pixels from the median and each kept one's from its frame. */
    private Bitmap compose() {
        int[] out = mPixels[mBaseFrame].clone();
        for (FoundObject object : mObjects) {
            int[] source = object.removed ? mBackground : mPixels[object.frame];
            for (int p = 0; p < out.length; p++) {
                if (object.mask[p]) {
                    out[p] = source[p];
                }
            }
        }
        return Bitmap.createBitmap(out, mWidth, mHeight, Bitmap.Config.ARGB_8888);
    }

    public ObjectInfo[] getObjectInfoList() {
        ObjectInfo[] list = new ObjectInfo[mObjects.size()];
        for (int i = 0; i < list.length; i++) {
            ObjectInfo info = mObjects.get(i).info;
            // A copy each time: the caller recycles the thumbnails it is handed.
            list[i] = new ObjectInfo(info.getThumbnail().copy(Bitmap.Config.ARGB_8888, false), info.getRect());
        }
        return list;
    }

    public int getTotalObjNum() {
        return mObjects.size();
    }

    /** index counts from 1. */
    public void setObject(int index, boolean remove) {
        if (index < 1 || index > getTotalObjNum()) {
            throw new IllegalArgumentException("no object " + index);
        }
        mObjects.get(index - 1).removed = remove;
    }

    public Bitmap getPreviewBitmap() {
        if (mPixels == null || mPreviewSize == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(compose(), mPreviewSize.width, mPreviewSize.height, true);
    }

    /** The result photo as JPEG data. */
    public byte[] processingSaveData() {
        if (mPixels == null) {
            throw new IllegalStateException("no frames");
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        compose().compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        return jpeg.toByteArray();
    }

    public void release() {
        mFrames.clear();
        mObjects.clear();
        mPixels = null;
        mBackground = null;
        mPreviewSize = null;
    }
}
