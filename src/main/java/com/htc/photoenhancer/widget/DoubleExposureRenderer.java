/*
 * Keeps a two-image blend editor's state in Java and forwards each change to a
 * DoubleExposureEffect engine that draws on a GLSurfaceView's GL thread. Public calls move or
 * scale the top image, pick an edit target, adjust brightness, contrast, saturation or
 * temperature, choose a blending mode, swap the images or request a save. Most of them update a
 * local value set and then push the result to the engine. Adjustment and blending edits are
 * bracketed by enter and leave calls: entry takes a backup, and a cancelled leave restores it.
 * onDrawFrame starts the engine once per new surface, serves a pending save by reading the frame
 * into a buffer for the callback, then draws.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.htc.fractal.DoubleExposureEffect;
import com.htc.photoenhancer.fractal.Fractal;
import com.htc.photoenhancer.fractal.Fractal.AdjustmentValueSet;
import com.htc.photoenhancer.fractal.Fractal.TransformValueSet;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DoubleExposureRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = DoubleExposureRenderer.class.getSimpleName();

    /**
     * Does all drawing and pixel readback; this class only tracks values and forwards them to it.
     */
    private DoubleExposureEffect mEngine;

    /**
     * Current base image. switchImages swaps it with mTopBitmap, and its size sets the size of the
     * save buffer.
     */
    private Bitmap mSrcBitmap;
    private Bitmap mTopBitmap;
    private int mViewWidth;
    private int mViewHeight;

    // fractal transform value sets
    private TransformValueSet mTopTransformValue = new TransformValueSet();
    /**
     * Adjustment sets belong to edit targets, not to images. While mIsAdjustmentSwitched is false,
     * the fg set feeds the top image and the bg set the base image; once it is true, the roles
     * reverse.
     */
    private AdjustmentValueSet mFgAdjustValue = new AdjustmentValueSet();
    private AdjustmentValueSet mBgAdjustValue = new AdjustmentValueSet();
    /**
     * Snapshots taken by enterAdjustmentMode; leaveAdjustmentMode(true) makes them the live sets
     * again.
     */
    private AdjustmentValueSet mFgAdjustBackupValue = new AdjustmentValueSet();
    private AdjustmentValueSet mBgAdjustBackupValue = new AdjustmentValueSet();
    /**
     * Flipped by each switchImages call; decides which engine image each adjustment set is applied
     * to.
     */
    private boolean mIsAdjustmentSwitched = false;

    /**
     * Set by onSurfaceCreated and cleared by the next onDrawFrame, so engine start-up runs once
     * per new surface and after onSurfaceChanged has stored the view size.
     */
    private boolean mIsSurfaceCreated = false;

    // edit targets are 1002 and 1003; adjustment modes are 3000 (brightness),
    // 3001 (contrast), 3002 (saturation) and 3003 (temperature)
    private int mTransformTarget = 1002;
    /**
     * Seeded from mTransformTarget by enterAdjustmentMode, then toggled independently of it.
     */
    private int mAdjustmentTarget = 1002;
    private int mAdjustmentMode = 3000;

    private int mBlendingMode = 0;
    /**
     * Value restored by leaveBlendingMode(true); it is refreshed by each enterBlendingMode call.
     */
    private int mBlendingModeBackup = mBlendingMode;

    private boolean mIsAdjustmentMode = false;

    private IRendererCallback mRendererCallback;

    /**
     * Volatile so that a request set by saveImage on another thread is seen by onDrawFrame on the
     * GL thread.
     */
    private volatile boolean mPerformSave = false;
    /**
     * Never reset here, so OnFirstFrameDrawn fires once for the renderer's lifetime even if the
     * surface is recreated.
     */
    private boolean mIsFirstFrameDrawn;

    private String mSrcFilePath;
    private String mFileSavedPath;

    public DoubleExposureRenderer(Context context) {
        mEngine = new DoubleExposureEffect(context);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        Log.d(TAG, "onDrawFrame");
        // Deferred here from onSurfaceCreated so that startDoubleExposure gets the size stored by
        // onSurfaceChanged, which GLSurfaceView calls before the first draw.
        if (mIsSurfaceCreated) {
            mEngine.clearTexture();
            mEngine.startDoubleExposure(mViewWidth, mViewHeight);
            mIsSurfaceCreated = false;
        }

        // A pending save is served before drawFrame in the same frame. The buffer holds 4 bytes
        // per pixel at the base bitmap's full size, not the view's: a 4000x3000 base needs
        // 48,000,000 bytes. After switchImages, the size comes from the former top image.
        if (mPerformSave) {
            int mWidth = mSrcBitmap.getWidth();
            int mHeight = mSrcBitmap.getHeight();
            ByteBuffer outputBuffer = ByteBuffer.allocate(mWidth * mHeight * 4);
            mEngine.saveFrame(outputBuffer, mWidth, mHeight);

            if (mRendererCallback != null) {
                // The callback runs on the GL thread and receives the buffer itself; the flag is
                // cleared only after it returns.
                mRendererCallback.onReadyToSave(outputBuffer, mSrcFilePath, mFileSavedPath, mWidth, mHeight);
            }
            mPerformSave = false;
        }

        mEngine.drawFrame();

        // A null callback skips the report, but the frame is still marked as drawn, so no later
        // report follows.
        if (!mIsFirstFrameDrawn) {
            mIsFirstFrameDrawn = true;

            if (mRendererCallback != null) {
                mRendererCallback.OnFirstFrameDrawn();
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged " + width + ", " + height);
        // Stored for moveTopImage's normalization and for the deferred engine start in
        // onDrawFrame.
        mViewWidth = width;
        mViewHeight = height;
        mEngine.setViewSize(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");
        // update after context is created
        mIsSurfaceCreated = true;
    }

    /**
     * Recycles both bitmaps, whichever slot swaps have left them in, so callers must not use them
     * afterwards; then it finishes the engine.
     */
    public void finish() {
        if (mSrcBitmap != null && !mSrcBitmap.isRecycled()) {
            mSrcBitmap.recycle();
        }
        mSrcBitmap = null;
        if (mTopBitmap != null && !mTopBitmap.isRecycled()) {
            mTopBitmap.recycle();
        }
        mTopBitmap = null;
        mEngine.finish();
    }

    public void setBaseImage(Bitmap srcBitmap) {
        // Kept here as well as handed to the engine, so onDrawFrame can size the save buffer and
        // finish can recycle it.
        mSrcBitmap = srcBitmap;
        mEngine.setBaseImage(srcBitmap);
    }

    public void setTopImage(Bitmap topBitmap) {
        mTopBitmap = topBitmap;
        mEngine.setTopImage(topBitmap);
    }

    public void moveTopImage(float x, float y) {
        // Converts a pixel distance into a fraction of the view side: dragging 108 px on a 1080 px
        // wide view gives 0.1. Needs onSurfaceChanged to have run, since the sizes start at 0.
        float normalX = calculateNormalizedDistance(x, mViewWidth);
        float normalY = calculateNormalizedDistance(y, mViewHeight);
        mTopTransformValue.move(normalX, normalY);
        // The engine gets the offsets the set reports after move, not the raw normalized values.
        mEngine.moveTopImage(mTopTransformValue.getXOffset(), mTopTransformValue.getYOffset());
    }

    public void scaleTopImage(float scaleFactor) {
        mTopTransformValue.scale(scaleFactor);
        // Likewise, the engine gets the set's resulting scale rather than the raw factor.
        mEngine.scaleTopImage(mTopTransformValue.getScale());
    }

    public void toggleEditTarget() {
        // Flips only the target of the current mode. For example, toggling in transform mode
        // leaves mAdjustmentTarget unchanged.
        if (mIsAdjustmentMode) {
            mAdjustmentTarget = (mAdjustmentTarget == 1002) ? 1003
                                : 1002;

        } else {
            mTransformTarget = (mTransformTarget == 1002) ? 1003
                               : 1002;
        }
    }

    public void onAdjustment(float value) {
        Log.d(TAG, "value: " + value);

        // Dispatches on the mode chosen by setAdjustmentMode, or on the 3000 set by
        // enterAdjustmentMode; any other mode value is ignored.
        switch (mAdjustmentMode) {
        case 3000:
            setImageBrightness(value);
            break;
        case 3001:
            setImageContrast(value);
            break;
        case 3002:
            setImageSaturation(value);
            break;
        case 3003:
            setImageTemperature(value);
            break;
        }
    }

    public void setImageBrightness(float value) {
        // Example: target 1002 with no swap stores the value in the fg set and sets the top
        // image's brightness. After one switchImages call, the same set drives the base image
        // instead. Targets other than 1002 and 1003 are ignored.
        switch (mAdjustmentTarget) {
        case 1002:
            mFgAdjustValue.adjustPercentage(3000, value);
            if (mIsAdjustmentSwitched) {
                mEngine.setBaseImageBrightness(mFgAdjustValue.getBrightness());
            } else {
                mEngine.setTopImageBrightness(mFgAdjustValue.getBrightness());
            }
            break;
        case 1003:
            mBgAdjustValue.adjustPercentage(3000, value);
            if (mIsAdjustmentSwitched) {
                mEngine.setTopImageBrightness(mBgAdjustValue.getBrightness());
            } else {
                mEngine.setBaseImageBrightness(mBgAdjustValue.getBrightness());
            }
            break;
        default:
            break;
        }
    }

    public void setImageSaturation(float value) {
        // Same routing as setImageBrightness, for saturation.
        switch (mAdjustmentTarget) {
        case 1002:
            mFgAdjustValue.adjustPercentage(3002, value);
            if (mIsAdjustmentSwitched) {
                mEngine.setBaseImageSaturation(mFgAdjustValue.getSaturation());
            } else {
                mEngine.setTopImageSaturation(mFgAdjustValue.getSaturation());
            }
            break;
        case 1003:
            mBgAdjustValue.adjustPercentage(3002, value);
            if (mIsAdjustmentSwitched) {
                mEngine.setTopImageSaturation(mBgAdjustValue.getSaturation());
            } else {
                mEngine.setBaseImageSaturation(mBgAdjustValue.getSaturation());
            }
            break;
        default:
            break;
        }
    }

    public void setImageTemperature(float value) {
        // Same routing as setImageBrightness, for temperature.
        switch (mAdjustmentTarget) {
        case 1002:
            mFgAdjustValue.adjustPercentage(3003, value);
            if (mIsAdjustmentSwitched) {
                mEngine.setBaseImageTemperature(mFgAdjustValue.getTemperature());
            } else {
                mEngine.setTopImageTemperature(mFgAdjustValue.getTemperature());
            }
            break;
        case 1003:
            mBgAdjustValue.adjustPercentage(3003, value);
            if (mIsAdjustmentSwitched) {
                mEngine.setTopImageTemperature(mBgAdjustValue.getTemperature());
            } else {
                mEngine.setBaseImageTemperature(mBgAdjustValue.getTemperature());
            }
            break;
        default:
            break;
        }
    }

    public void setImageContrast(float value) {
        // Same routing as setImageBrightness, for contrast.
        switch (mAdjustmentTarget) {
        case 1002:
            mFgAdjustValue.adjustPercentage(3001, value);
            if (mIsAdjustmentSwitched) {
                mEngine.setBaseImageContrast(mFgAdjustValue.getContrast());
            } else {
                mEngine.setTopImageContrast(mFgAdjustValue.getContrast());
            }
            break;
        case 1003:
            mBgAdjustValue.adjustPercentage(3001, value);
            if (mIsAdjustmentSwitched) {
                mEngine.setTopImageContrast(mBgAdjustValue.getContrast());
            } else {
                mEngine.setBaseImageContrast(mBgAdjustValue.getContrast());
            }
            break;
        default:
            break;
        }
    }

    public int getCurrentEditTarget() {
        // Returns the target of whichever mode is active.
        if (mIsAdjustmentMode) {
            return mAdjustmentTarget;
        } else {
            return mTransformTarget;
        }
    }

    public float getCurrentAdjustmentPercentageValue() {
        return getAdjustmentPercentageValue(mAdjustmentTarget, mAdjustmentMode);
    }

    public String getCurrentAdjustmentDisplayValue() {
        return getAdjustmentDisplayValue(mAdjustmentTarget, mAdjustmentMode);
    }

    public float getAdjustmentPercentageValue(int target, int mode) {
        // Any target other than 1002 reads the bg set, via getCurrentAdjustmentValueSet.
        return getCurrentAdjustmentValueSet(target).getAdjustPercentageValue(mode);
    }

    public String getAdjustmentDisplayValue(int target, int mode) {
        return getCurrentAdjustmentValueSet(target).getAdjustDisplayValue(mode);
    }

    public void setAdjustmentMode(int adjustmentMode) {
        // Only stores the mode; nothing reaches the engine until onAdjustment is called.
        mAdjustmentMode = adjustmentMode;
    }

    public void enterAdjustmentMode() {
        // enter adjustment state, reset adjustment mode and backup values
        mIsAdjustmentMode = true;
        // Adjustment starts on the image picked for transforms, and always in brightness mode.
        mAdjustmentTarget = mTransformTarget;
        mAdjustmentMode = 3000;

        // Backups are new sets constructed from the live ones; only a cancelled leave brings them
        // back.
        mFgAdjustBackupValue = new AdjustmentValueSet(mFgAdjustValue);
        mBgAdjustBackupValue = new AdjustmentValueSet(mBgAdjustValue);
    }

    public void leaveAdjustmentMode(boolean cancel) {
        // exit adjustment state, restore engine values if canceled
        if (cancel) {
            // The backup objects become the live sets, and updateAdjustValueToEngine resends all
            // eight values for both images. Without cancel, the edits stay and the backups sit
            // unused until the next entry.
            mBgAdjustValue = mBgAdjustBackupValue;
            mFgAdjustValue = mFgAdjustBackupValue;
            updateAdjustValueToEngine();
        }
        mIsAdjustmentMode = false;
    }

    public void enterBlendingMode() {
        // enter blending state, keep backup value
        mBlendingModeBackup = mBlendingMode;
    }

    public void leaveBlendingMode(boolean cancel) {
        // exit blending state, restore engine values if canceled
        if (cancel) {
            // Without cancel, the mode last given to setBlendingMode stays applied.
            mBlendingMode = mBlendingModeBackup;
            mEngine.setBlendingMode(mBlendingMode);
        }
    }

    public void setBlendingMode(int mode) {
        mBlendingMode = mode;
        mEngine.setBlendingMode(mode);
    }

    /**
     * Only the flag flips, so each image keeps its own adjustment values after the swap.
     */
    public void switchImages() {
        // Switch base and top images together with their adjustment values.
        Bitmap tmp = mSrcBitmap;
        // The fields follow the engine's swap, so mSrcBitmap keeps naming the current base for the
        // save size.
        mSrcBitmap = mTopBitmap;
        mTopBitmap = tmp;
        mEngine.switchImages();

        mIsAdjustmentSwitched = !mIsAdjustmentSwitched;
    }

    public void setRendererCallback(IRendererCallback rendererCallback) {
        mRendererCallback = rendererCallback;
    }

    public void saveImage(String srcFilePath, String saveFilePath) {
        // Only records the request; onDrawFrame performs it on the next drawn frame.
        mSrcFilePath = srcFilePath;
        mFileSavedPath = saveFilePath;
        mPerformSave = true;
    }

    private float calculateNormalizedDistance(float dist, float viewSideLength) {
        float diff = dist / viewSideLength;
        return diff;
    }

    private AdjustmentValueSet getCurrentAdjustmentValueSet(int target) {
        // Maps 1002 to the fg set and every other value to the bg set.
        if (target == 1002) {
            return mFgAdjustValue;
        }
        return mBgAdjustValue;
    }

    private void updateTransformValueToEngine() {
        mEngine.moveTopImage(mTopTransformValue.getXOffset(), mTopTransformValue.getYOffset());
        mEngine.scaleTopImage(mTopTransformValue.getScale());
    }

    private void updateAdjustValueToEngine() {
        // Chooses each image's set by mIsAdjustmentSwitched, matching the routing in the setImage
        // methods, then sends all four values per image.
        AdjustmentValueSet baseImageAdjustValue = mIsAdjustmentSwitched ? mFgAdjustValue : mBgAdjustValue;
        AdjustmentValueSet topImageAdjustValue = mIsAdjustmentSwitched ? mBgAdjustValue : mFgAdjustValue;

        mEngine.setBaseImageBrightness(baseImageAdjustValue.getBrightness());
        mEngine.setBaseImageSaturation(baseImageAdjustValue.getSaturation());
        mEngine.setBaseImageTemperature(baseImageAdjustValue.getTemperature());
        mEngine.setBaseImageContrast(baseImageAdjustValue.getContrast());

        mEngine.setTopImageBrightness(topImageAdjustValue.getBrightness());
        mEngine.setTopImageSaturation(topImageAdjustValue.getSaturation());
        mEngine.setTopImageTemperature(topImageAdjustValue.getTemperature());
        mEngine.setTopImageContrast(topImageAdjustValue.getContrast());
    }

    public void reset() {
        // reset transformation and properties values to initial state
        mTopTransformValue.reset();
        mBgAdjustValue.reset();
        mFgAdjustValue.reset();
        updateTransformValueToEngine();
        updateAdjustValueToEngine();
    }
}
