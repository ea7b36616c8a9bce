// Stand-in for the Almalence object-removal engine (com.almalence.AlmaCLRShot). No engine is on this
// host: it keeps the frames, finds no moving objects, previews and saves the base frame as it is.
package com.almalence;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.util.ArrayList;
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

    /** baseFrame -1 lets the engine choose the frame (the first). */
    public void initialize(Size previewSize, int baseFrame, int sensitivity, int minSize, int ghosting,
            OnProcessingListener listener) {
        mPreviewSize = previewSize;
        setBaseFrame(baseFrame);
        if (listener != null) {
            listener.onProcessingComplete(getObjectInfoList());
        }
    }

    public void setBaseFrame(int baseFrame) {
        mBaseFrame = baseFrame < 0 || baseFrame >= mFrames.size() ? 0 : baseFrame;
    }

    public ObjectInfo[] getObjectInfoList() {
        return new ObjectInfo[0];
    }

    public int getTotalObjNum() {
        return 0;
    }

    public void setObject(int index, boolean remove) {
        if (index < 1 || index > getTotalObjNum()) {
            throw new IllegalArgumentException("no object " + index);
        }
    }

    public Bitmap getPreviewBitmap() {
        if (mFrames.isEmpty() || mPreviewSize == null) {
            return null;
        }
        byte[] jpeg = mFrames.get(mBaseFrame);
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return frame == null ? null : Bitmap.createScaledBitmap(frame, mPreviewSize.width, mPreviewSize.height, true);
    }

    /** The result photo as JPEG data. */
    public byte[] processingSaveData() {
        if (mFrames.isEmpty()) {
            throw new IllegalStateException("no frames");
        }
        return mFrames.get(mBaseFrame);
    }

    public void release() {
        mFrames.clear();
        mPreviewSize = null;
    }
}
