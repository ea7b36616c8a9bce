/*
 * Connects a colour-mask effect engine to GLSurfaceView callbacks. Setter and gesture methods pass
 * values to the engine straight away, while the shuffle queue and save requests are left as fields
 * for the next drawn frame to consume. Each enter/leave pair takes a snapshot of the current
 * values, so a leave call with needBackup puts them back. finish shuts down the engine and
 * recycles the source and mask bitmaps that the renderer holds.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.htc.fractal.ColorMaskEffect;
import com.htc.photoenhancer.fractal.Fractal;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the colour mask effect: the photo (background, 1003: brightness, contrast, saturation,
 * temperature) under a mask filled with one colour (foreground, 1002: opacity 3005), the mask
 * moved, rotated and scaled by gestures, as PhotoMaskRenderer does for the photo mask.
 */
public class ColorMaskRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "ColorMaskRenderer";

    private IRendererCallback mRendererCallback;
    private IRendererCallback.OnDrawFrameListener mOnDrawFrameListener;
    private ColorMaskEffect mEngine;

    /**
     * This flag makes OnFirstFrameDrawn fire once. Every later frame reports through the
     * draw-frame listener instead.
     */
    private boolean mIsFirstFrameDrawn = false;
    /**
     * saveImage sets this flag and the save branch of renderScene clears it. While a shuffle is
     * queued, the save waits.
     */
    private boolean mPerformSave = false;
    /**
     * Starting the engine is deferred to onDrawFrame. GLSurfaceView calls onSurfaceChanged before
     * the first draw, so the view size is already known by then.
     */
    private boolean mIsSurfaceCreated = false;
    private int mViewWidth;
    private int mViewHeight;

    private String mSrcFilePath;
    private String mFileSavedPath;
    private Bitmap mSrcBitmap = null;
    private Bitmap mMaskBitmap = null;

    // adjustment target: 1002 foreground (the colour mask), 1003 background (the photo)
    private int mAdjustmentTarget = 1003;
    /**
     * This is the photo value that onAdjustment changes. The foreground target always uses 3005
     * instead.
     */
    private int mAdjustmentMode = 3000;
    private int mBlendingMode = 5;
    private int mBlendingModeBackup = 5;
    /**
     * toggleEditTarget has an effect only while this flag is true.
     */
    private boolean mIsAdjustmentMode = false;

    private Fractal.TransformValueSet mMaskTransformValue;
    private Fractal.AdjustmentValueSet mFgAdjustValue;
    private Fractal.AdjustmentValueSet mBgAdjustValue;
    /**
     * These stay null until enterAdjustmentMode fills them with copies of the live values.
     */
    private Fractal.AdjustmentValueSet mFgAdjustBackupValue;
    private Fractal.AdjustmentValueSet mBgAdjustBackupValue;

    /**
     * The queue of shuffle masks. renderScene takes at most one from it on each frame.
     */
    private ArrayList<Bitmap> mShuffleMasks = new ArrayList<Bitmap>();

    public ColorMaskRenderer(Context context) {
        mEngine = new ColorMaskEffect(context);
        mEngine.setBlendingMode(mBlendingMode);
        mMaskTransformValue = new Fractal.TransformValueSet(0.0f, 0.0f, true, 1.0f, 0.0f);
        mFgAdjustValue = new Fractal.AdjustmentValueSet();
        mBgAdjustValue = new Fractal.AdjustmentValueSet();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        mIsSurfaceCreated = true;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        mEngine.setViewSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (mIsSurfaceCreated) {
            // The engine starts once for each surface creation, at the size reported by
            // onSurfaceChanged.
            mEngine.startColorMask(mViewWidth, mViewHeight);
            mIsSurfaceCreated = false;
        }
        renderScene();
    }

    public void finish() {
        mEngine.finish();
        if (mSrcBitmap != null && !mSrcBitmap.isRecycled()) {
            mSrcBitmap.recycle();
        }
        mSrcBitmap = null;
        if (mMaskBitmap != null && !mMaskBitmap.isRecycled()) {
            mMaskBitmap.recycle();
        }
        mMaskBitmap = null;
    }

    public void enterAdjustmentMode() {
        mIsAdjustmentMode = true;
        // Each session starts on the photo target with mode 3000, whatever was chosen before.
        mAdjustmentTarget = 1003;
        mAdjustmentMode = 3000;
        // These are copies, so edits made during the session do not change the snapshot taken
        // here.
        mFgAdjustBackupValue = new Fractal.AdjustmentValueSet(mFgAdjustValue);
        mBgAdjustBackupValue = new Fractal.AdjustmentValueSet(mBgAdjustValue);
    }

    /** needBackup: the adjustments made since enterAdjustmentMode are cancelled. */
    public void leaveAdjustmentMode(boolean needBackup) {
        if (needBackup) {
            // Restores the snapshot and sends all five values to the engine, so the preview
            // matches again.
            mBgAdjustValue = mBgAdjustBackupValue;
            mFgAdjustValue = mFgAdjustBackupValue;
            updateAdjustValueToEngine();
        }
        mIsAdjustmentMode = false;
    }

    public void enterBlendingMode() {
        mBlendingModeBackup = mBlendingMode;
    }

    public void leaveBlendingMode(boolean needBackup) {
        if (needBackup) {
            mBlendingMode = mBlendingModeBackup;
            // A cancelled session sends the restored mode to the engine; without needBackup, the
            // current mode stays.
            mEngine.setBlendingMode(mBlendingMode);
        }
    }

    /** The renderer owns the bitmap from now on. */
    public void setSrcImage(Bitmap bitmap) {
        mEngine.setSrcImage(bitmap);
        // The previous bitmap is recycled only when it differs from the new one, so passing the
        // same bitmap again keeps it alive.
        if (mSrcBitmap != null && mSrcBitmap != bitmap && !mSrcBitmap.isRecycled()) {
            mSrcBitmap.recycle();
        }
        mSrcBitmap = bitmap;
    }

    public void setMaskImage(Bitmap bitmap) {
        mEngine.setMaskImage(bitmap);
        if (mMaskBitmap != null && mMaskBitmap != bitmap && !mMaskBitmap.isRecycled()) {
            mMaskBitmap.recycle();
        }
        mMaskBitmap = bitmap;
    }

    public void setMaskColor(int r, int g, int b) {
        mEngine.setMaskColor(r, g, b);
    }

    /** Gestures move, rotate and scale the mask; x and y are pixel distances on the view. */
    public boolean onMove(float x, float y) {
        // Pixels become a unit in which the whole view spans 2. For example, moving 540 px on a
        // 1080 px wide view gives 1.0. The engine receives the resulting offsets from the
        // transform set.
        mMaskTransformValue.move(x / mViewWidth * 2, y / mViewHeight * 2);
        mEngine.setMaskMoveValue(mMaskTransformValue.getXOffset(), mMaskTransformValue.getYOffset());
        return true;
    }

    public void onRotate(float drad) {
        mMaskTransformValue.rotate(drad);
        // The transform set takes the change, and the engine receives the resulting rotation from
        // getRotate.
        mEngine.setMaskRotateValue(mMaskTransformValue.getRotate());
    }

    public void onScale(float f) {
        mMaskTransformValue.scale(f);
        mEngine.setMaskScaleValue(mMaskTransformValue.getScale());
    }

    /** Changes the current mode's value of the current target by the given percentage. */
    public void onAdjustment(float f) {
        if (mAdjustmentTarget == 1002) {
            // The mask offers only opacity, so mAdjustmentMode is ignored for the foreground.
            mFgAdjustValue.adjustPercentage(3005, f);
        } else {
            mBgAdjustValue.adjustPercentage(mAdjustmentMode, f);
        }
        // All five values are sent, not just the one that changed.
        updateAdjustValueToEngine();
    }

    public void setBlendingMode(int blendingMode) {
        mBlendingMode = blendingMode;
        mEngine.setBlendingMode(blendingMode);
    }

    public void setRendererCallback(IRendererCallback rendererCallback) {
        mRendererCallback = rendererCallback;
    }

    public void setOnDrawFrameListener(IRendererCallback.OnDrawFrameListener onDrawFrameListener) {
        mOnDrawFrameListener = onDrawFrameListener;
    }

    /** The pixels are read on the next drawn frame and handed to onReadyToSave. */
    public void saveImage(String srcPath, String savePath) {
        // Nothing is read here; renderScene reads the frame on the GL thread's next draw.
        mPerformSave = true;
        mSrcFilePath = srcPath;
        mFileSavedPath = savePath;
    }

    /** In adjustment mode: switches between the colour mask and the photo. */
    public void toggleEditTarget() {
        if (mIsAdjustmentMode) {
            mAdjustmentTarget = mAdjustmentTarget == 1002 ? 1003 : 1002;
        }
    }

    public int getCurrentEditTarget() {
        return mAdjustmentTarget;
    }

    public float getCurrentAdjustmentPercentageValue() {
        return mAdjustmentTarget == 1002 ? mFgAdjustValue.getAdjustPercentageValue(3005)
                : mBgAdjustValue.getAdjustPercentageValue(mAdjustmentMode);
    }

    public String getCurrentAdjustmentDisplayValue() {
        return getAdjustmentDisplayValue(mAdjustmentTarget == 1002 ? 3005 : mAdjustmentMode);
    }

    /** Opacity (3005) is the mask's; the other modes are the photo's. */
    public String getAdjustmentDisplayValue(int mode) {
        return mode == 3005 ? mFgAdjustValue.getAdjustDisplayValue(mode) : mBgAdjustValue.getAdjustDisplayValue(mode);
    }

    public void setAdjustmentMode(int adjustMode) {
        mAdjustmentMode = adjustMode;
    }

    /** Queues a mask of the shuffle; upload: it is also loaded as the engine's temporary mask. */
    public void shuffle(Bitmap tmp, boolean upload) {
        if (upload) {
            mEngine.loadTempMask(tmp);
        }
        // With one shuffle(a, true) call and two shuffle(..., false) calls for b and c, the queue
        // becomes [a, b, c].
        mShuffleMasks.add(tmp);
    }

    public boolean inShuffle() {
        return !mShuffleMasks.isEmpty();
    }

    public void reset() {
        // Resets the gesture transform and both value sets, then sends every resulting value so
        // the engine matches the reset state.
        mMaskTransformValue.reset();
        mBgAdjustValue.reset();
        mFgAdjustValue.reset();
        mEngine.setMaskMoveValue(mMaskTransformValue.getXOffset(), mMaskTransformValue.getYOffset());
        mEngine.setMaskScaleValue(mMaskTransformValue.getScale());
        mEngine.setMaskRotateValue(mMaskTransformValue.getRotate());
        updateAdjustValueToEngine();
    }

    private void renderScene() {
        boolean setLastMask = false;
        if (!mShuffleMasks.isEmpty()) {
            // Every shuffle frame draws new random photo adjustments.
            mBgAdjustValue.random();
            updateAdjustValueToEngine();
            // Take the queue [a, b, c]. Frame 1 sets mask b, leaving [a, c]. Frame 2 sets c,
            // leaving [a]. Frame 3 draws with the engine's temporary mask and then installs a as
            // the mask, which empties the queue. Each setMaskImage call recycles the mask it
            // replaces.
            if (mShuffleMasks.size() == 1) {
                mEngine.useTempMask();
                setLastMask = true;
            } else {
                setMaskImage(mShuffleMasks.remove(1));
            }
        } else if (mPerformSave && mSrcBitmap != null) {
            // The frame is saved at the source bitmap's size, not the view's size, at 4 bytes per
            // pixel. For example, a 4000 x 3000 source needs 48,000,000 bytes.
            int width = mSrcBitmap.getWidth();
            int height = mSrcBitmap.getHeight();
            ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
            mEngine.saveFrame(pixels, width, height);
            if (mRendererCallback != null) {
                mRendererCallback.onReadyToSave(pixels, mSrcFilePath, mFileSavedPath, width, height);
            }
            // The request is cleared even when no callback is set. If there is no source bitmap,
            // the request stays pending.
            mPerformSave = false;
        }
        mEngine.drawFrame();
        if (setLastMask) {
            // The temporary mask was used for drawing; once the frame is drawn, the first queued
            // bitmap becomes the real mask.
            setMaskImage(mShuffleMasks.remove(0));
        }
        if (!mIsFirstFrameDrawn) {
            mIsFirstFrameDrawn = true;
            if (mRendererCallback != null) {
                mRendererCallback.OnFirstFrameDrawn();
            }
        } else if (mOnDrawFrameListener != null) {
            mOnDrawFrameListener.onDrawFrameDone();
        }
        Log.d(TAG, "frame drawn");
    }

    private void updateAdjustValueToEngine() {
        // The photo gets brightness, contrast, saturation and temperature; the mask gets only
        // opacity.
        mEngine.setImageBrightness(mBgAdjustValue.getBrightness());
        mEngine.setImageContrast(mBgAdjustValue.getContrast());
        mEngine.setImageSaturation(mBgAdjustValue.getSaturation());
        mEngine.setImageTemperature(mBgAdjustValue.getTemperature());
        mEngine.setMaskOpacity(mFgAdjustValue.getOpacity());
    }
}
