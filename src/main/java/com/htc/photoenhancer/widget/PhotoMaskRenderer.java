/*
 * Bridges the photo-mask view and the PhotoMaskEffect engine as a GLSurfaceView renderer, keeping
 * every edit value (image and mask transforms, foreground and background adjustments, blending
 * mode) on its own side and pushing the result to the engine whenever one changes. Gesture calls
 * route through the current transform target or adjustment target and mode, so toggleEditTarget
 * and setAdjustmentMode decide which value set a later onMove, onScale, onRotate or onAdjustment
 * touches. Shuffling and saving are only queued by their public methods; the next onDrawFrame
 * performs them in renderScene before drawing, then reports the first frame or each later frame to
 * the callbacks.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.htc.fractal.PhotoMaskEffect;
import com.htc.photoenhancer.fractal.Fractal;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PhotoMaskRenderer implements GLSurfaceView.Renderer {

    /**
     * Receives onReadyToSave after a queued save and OnFirstFrameDrawn once, both only when set.
     */
    private IRendererCallback mRendererCallback;
    private PhotoMaskEffect mEngine = null;

    /**
     * Guards the one-time OnFirstFrameDrawn call; the draw-frame listener is told only about
     * frames after that first one.
     */
    private boolean mIsFirstFrameDrawn = false;
    /**
     * Set by saveImage and cleared by renderScene once the pixels have been read back, so each
     * call saves exactly one frame.
     */
    private boolean mPerformSave = false;
    /**
     * Set on every onSurfaceCreated and consumed by the next onDrawFrame, so startPhotoMask runs
     * once per new surface.
     */
    private boolean mIsSurfaceCreated = false;
    // the bouding of the imageview
    private int mViewWidth;
    /**
     * Zero until onSurfaceChanged; moves are divided by these sizes, so drags need the surface
     * size first.
     */
    private int mViewHeight;

    private String mSrcFilePath;
    private String mFileSavedPath;
    private Bitmap mBaseBitmap = null;
    private Bitmap mTopBitmap = null;
    private Bitmap mMaskBitmap = null;

    // transform target: 1000 image, 1001 mask
    private int mTransformTarget = 1000;
    // adjustment target: 1002 foreground, 1003 background
    private int mAdjustmentTarget = 1002;
    // adjustment mode: 3000 brightness, 3001 contrast, 3002 saturation, 3003 temperature
    private int mAdjustmentMode = 3000;
    /**
     * The mode last sent to the engine; the constructor pushes it before any frame is drawn.
     */
    private int mBlendingMode = 5;
    /**
     * Value to restore when blending is left without keeping the change.
     */
    private int mBlendingModeBackup = 5;
    /**
     * Picks which target toggleEditTarget and getCurrentEditTarget use: the adjustment target when
     * true, the transform target otherwise.
     */
    private boolean mIsAdjustmentMode = false;

    // image transform value and mask transform value
    private Fractal.TransformValueSet mMaskTransformValue;
    /**
     * Running totals: gesture handlers add deltas here and then send the whole total to the
     * engine, not the delta.
     */
    private Fractal.TransformValueSet mContentTransformValue;

    // foreground and background adjustment values
    private Fractal.AdjustmentValueSet mFgAdjustValue;
    private Fractal.AdjustmentValueSet mBgAdjustValue;

    /**
     * Snapshots taken by enterAdjustmentMode so leaveAdjustmentMode(true) can put the earlier
     * values back.
     */
    private Fractal.AdjustmentValueSet mFgAdjustBackupValue;
    private Fractal.AdjustmentValueSet mBgAdjustBackupValue;
    private IRendererCallback.OnDrawFrameListener mOnDrawFrameListener;

    /**
     * Queue of masks for a shuffle; renderScene takes one per frame and the list stays non-empty
     * until the shuffle ends.
     */
    private ArrayList<Bitmap> mShuffleMasks = new ArrayList<Bitmap>();

    /**
     * Creates the engine and the four value sets; the mask starts with a true flag and the image
     * with a rotation of PI, both at scale 1 and no offset.
     */
    public PhotoMaskRenderer(Context context) {

        mEngine = new PhotoMaskEffect(context);
        mEngine.setBlendingMode(mBlendingMode);
        mMaskTransformValue = new Fractal.TransformValueSet(0.0f, 0.0f, true, 1.0f, 0.0f);
        mContentTransformValue = new Fractal.TransformValueSet(0.0f, 0.0f, false, 1.0f,
                (float) (Math.PI));

        mFgAdjustValue = new Fractal.AdjustmentValueSet();
        mBgAdjustValue = new Fractal.AdjustmentValueSet();
    }

    /**
     * Only flags the new surface; the engine starts later from onDrawFrame, when the view size is
     * known.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        Log.d("PhotoMaskRenderer", "onSurfaceCreated");
        mIsSurfaceCreated = true;
    }

    /**
     * Stores the size used to normalize drag distances and passes it to the engine.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d("PhotoMaskRenderer", "onSurfaceChanged " + width + ", " + height);
        mViewWidth = width;
        mViewHeight = height;
        mEngine.setViewSize(width, height);
    }

    /**
     * The first frame after a new surface starts the engine with the stored view size before
     * drawing.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        Log.d("PhotoMaskRenderer", "onDrawFrame ++");
        if (mIsSurfaceCreated) {
            mEngine.startPhotoMask(mViewWidth, mViewHeight);
            mIsSurfaceCreated = false;
        }

        renderScene();
        Log.d("PhotoMaskRenderer", "onDrawFrame --");
    }

    /**
     * Finishes the engine and recycles the base, mask and top bitmaps this renderer holds,
     * skipping any already recycled.
     */
    public void finish() {
        mEngine.finish();
        if (mBaseBitmap != null && !mBaseBitmap.isRecycled()) {
            mBaseBitmap.recycle();
        }
        mBaseBitmap = null;
        if (mMaskBitmap != null && !mMaskBitmap.isRecycled()) {
            mMaskBitmap.recycle();
        }
        mMaskBitmap = null;
        if (mTopBitmap != null && !mTopBitmap.isRecycled()) {
            mTopBitmap.recycle();
        }
        mTopBitmap = null;

    }

    /*
     * Adjustment functions
     */
    public void enterAdjustmentMode() {
        mIsAdjustmentMode = true;
        this.mAdjustmentTarget = 1002;
        this.mAdjustmentMode = 3000;
        mFgAdjustBackupValue = new Fractal.AdjustmentValueSet(mFgAdjustValue);
        mBgAdjustBackupValue = new Fractal.AdjustmentValueSet(mBgAdjustValue);
    }

    /**
     * With needBackup true, the backup sets become the live ones and all eight values are sent to
     * the engine again; with false, the current edits stay.
     */
    public void leaveAdjustmentMode(boolean needBackup) {
        if (needBackup == true) {

            mBgAdjustValue = this.mBgAdjustBackupValue;
            mFgAdjustValue = this.mFgAdjustBackupValue;
            updateAdjustValueToEngine();
        }
        mIsAdjustmentMode = false;
    }

    /**
     * Remembers the mode so leaveBlendingMode(true) can restore it after setBlendingMode calls.
     */
    public void enterBlendingMode() {
        mBlendingModeBackup = mBlendingMode;
    }

    public void leaveBlendingMode(boolean needBackup) {
        if (needBackup) {
            mBlendingMode = mBlendingModeBackup;
            mEngine.setBlendingMode(mBlendingMode);
        }
    }

    /**
     * The engine gets the new bitmap before the previous one is recycled; the renderer then keeps
     * the new one until replaced or finish.
     */
    public void setBaseImage(Bitmap bitmap) {
        mEngine.setBaseImage(bitmap);
        if (mBaseBitmap != null && !mBaseBitmap.isRecycled()) {
            mBaseBitmap.recycle();
        }
        mBaseBitmap = bitmap;
    }

    public void setTopImage(Bitmap bitmap) {
        mEngine.setTopImage(bitmap);
        if (mTopBitmap != null && !mTopBitmap.isRecycled()) {
            mTopBitmap.recycle();
        }
        mTopBitmap = bitmap;
    }

    /**
     * Returns false only when the transform target is neither image nor mask; the rotate and scale
     * handlers do nothing in that case.
     */
    public boolean onMove(float x_percent, float y_percent) {
        switch (mTransformTarget) {
            case 1000:
                moveImage(x_percent, y_percent);
                return true;
            case 1001:
                moveMask(x_percent, y_percent);
                return true;
        }
        return false;
    }

    public void onRotate(float drad) {
        switch (mTransformTarget) {
            case 1000:
                rotateImage(drad);
                break;
            case 1001:
                rotateMask(drad);
                break;
        }
    }

    public void onScale(float f) {
        switch (mTransformTarget) {
            case 1000:
                scaleImage(f);
                break;
            case 1001:
                scaleMask(f);
                break;
        }

    }

    /**
     * Uses the current adjustment mode; any unknown mode is ignored.
     */
    public void onAdjustment(float f) {
        switch (mAdjustmentMode) {
            case 3000:
                setImageBrightness(f);
                break;
            case 3001:
                setImageContrast(f);
                break;
            case 3002:
                setImageSaturation(f);
                break;
            case 3003:
                setImageTemperature(f);
                break;
        }
    }

    /**
     * Sends the mask to the engine and then recycles the mask it replaces.
     */
    public void setMaskImage(Bitmap bitmap) {
        mEngine.setMaskImage(bitmap);
        replaceOldMask(bitmap);
    }

    /*
     * Move Image
     */
    public void moveImage(float x_percent, float y_percent) {
        float dx_percent = calculateNormalizedDistance(x_percent, mViewWidth);
        float dy_percent = calculateNormalizedDistance(y_percent, mViewHeight);
        mContentTransformValue.move(dx_percent, dy_percent);
        mEngine.moveImage(mContentTransformValue.getXOffset(), mContentTransformValue.getYOffset());
    }

    /*
     * move mask
     */
    public void moveMask(float x_percent, float y_percent) {
        float dx_percent = calculateNormalizedDistance(x_percent, mViewWidth);
        float dy_percent = calculateNormalizedDistance(y_percent, mViewHeight);
        mMaskTransformValue.move(dx_percent, dy_percent);
        mEngine.moveMask(mMaskTransformValue.getXOffset(), mMaskTransformValue.getYOffset());

    }

    /*
     * rotate image
     */
    public void rotateImage(float rad) {
        // The rotation delta is added to the stored total, and the engine gets the new total
        // angle.
        mContentTransformValue.rotate(rad);
        mEngine.rotateImage(mContentTransformValue.getRotate());
    }

    /*
     * rotate mask
     */
    public void rotateMask(float rad) {
        mMaskTransformValue.rotate(rad);
        mEngine.rotateMask(mMaskTransformValue.getRotate());
    }

    /*
     * scale image
     */
    public void scaleImage(float factor) {
        // The factor goes to the stored set first, and the engine receives the resulting total
        // scale.
        mContentTransformValue.scale(factor);
        mEngine.scaleImage(mContentTransformValue.getScale());
    }

    /*
     * scale mask
     */
    public void scaleMask(float factor) {
        mMaskTransformValue.scale(factor);
        mEngine.scaleMask(mMaskTransformValue.getScale());
    }

    /*
     * set brightness value of the current adjustment target
     */
    public void setImageBrightness(float percentage) {

        // Foreground edits go to the top image and background edits to the base image; the engine
        // receives the value read back from the set after the percentage is applied.
        switch (mAdjustmentTarget) {
            case 1002:
                mFgAdjustValue.adjustPercentage(3000,
                        percentage);
                mEngine.setTopImageBrightness(mFgAdjustValue.getBrightness());
                break;
            case 1003:
                mBgAdjustValue.adjustPercentage(3000,
                        percentage);
                mEngine.setBaseImageBrightness(mBgAdjustValue.getBrightness());
                break;
            default:
                break;
        }
    }

    /*
     * set saturation value of the current adjustment target
     */
    public void setImageSaturation(float percentage) {
        switch (mAdjustmentTarget) {
            case 1002:
                mFgAdjustValue.adjustPercentage(3002,
                        percentage);
                mEngine.setTopImageSaturation(mFgAdjustValue.getSaturation());
                break;
            case 1003:
                mBgAdjustValue.adjustPercentage(3002,
                        percentage);
                mEngine.setBaseImageSaturation(mBgAdjustValue.getSaturation());
                break;
        }
    }

    /*
     * set temperature value of the current adjustment target
     */
    public void setImageTemperature(float percentage) {
        switch (mAdjustmentTarget) {
            case 1002:
                mFgAdjustValue.adjustPercentage(3003,
                        percentage);
                mEngine.setTopImageTemperature(mFgAdjustValue.getTemperature());
                break;
            case 1003:
                mBgAdjustValue.adjustPercentage(3003,
                        percentage);
                mEngine.setBaseImageTemperature(mBgAdjustValue.getTemperature());
                break;

        }
    }

    /*
     * set contrast value of the current adjustment target
     */
    public void setImageContrast(float percentage) {
        switch (mAdjustmentTarget) {

            case 1002:
                mFgAdjustValue.adjustPercentage(3001, percentage);
                mEngine.setTopImageContrast(mFgAdjustValue.getContrast());
                break;
            case 1003:
                mBgAdjustValue.adjustPercentage(3001, percentage);
                mEngine.setBaseImageContrast(mBgAdjustValue.getContrast());
                break;
        }
    }

    /**
     * set blending mode to the engine
     */
    public void setBlendingMode(int blendingMode) {
        mBlendingMode = blendingMode;
        mEngine.setBlendingMode(blendingMode);
    }

    /**
     * set renderer callback
     *
     * @param rendererCallback
     */
    public void setRendererCallback(IRendererCallback rendererCallback) {
        mRendererCallback = rendererCallback;
    }

    /**
     * set drawframelistener listen the frame draw done
     *
     * @param onDrawFrameListener
     */
    public void setOnDrawFrameListener(IRendererCallback.OnDrawFrameListener onDrawFrameListener) {
        mOnDrawFrameListener = onDrawFrameListener;
    }

    /**
     * save image
     *
     * @param srcPath the path of the image comes from
     * @param savePath the path of the image will be saved
     */
    public void saveImage(String srcPath, String savePath) {
        mPerformSave = true;
        this.mSrcFilePath = srcPath;
        this.mFileSavedPath = savePath;
    }

    /**
     * switch the current edit target, of the adjustment in adjustment mode, otherwise of the transform
     */
    public void toggleEditTarget() {

        if (mIsAdjustmentMode) {
            if (this.mAdjustmentTarget == 1002) {
                this.mAdjustmentTarget = 1003;
            } else {
                this.mAdjustmentTarget = 1002;
            }

        } else {
            if (this.mTransformTarget == 1001) {
                this.mTransformTarget = 1000;
            } else {
                this.mTransformTarget = 1001;
            }

        }

    }

    /**
     * get current edittarget. both in adjustment and transform will return the edittarget
     */
    public int getCurrentEditTarget() {

        return mIsAdjustmentMode ? mAdjustmentTarget : mTransformTarget;
    }

    /**
     * get current adjustmentPercentage
     */
    public float getCurrentAdjustmentPercentageValue() {

        return getAdjustmentPercentageValue(mAdjustmentTarget, mAdjustmentMode);
    }

    /**
     * get current adjustmentdisplayvalue
     */
    public String getCurrentAdjustmentDisplayValue() {

        return getAdjustmentDisplayValue(mAdjustmentTarget, mAdjustmentMode);
    }

    /**
     * Reads from the foreground set for target 1002 and from the background set for any other
     * target.
     */
    public float getAdjustmentPercentageValue(int target, int adjustMode) {
        Fractal.AdjustmentValueSet adj = getCurrentAdjustmentValueSet(target);

        return adj.getAdjustPercentageValue(adjustMode);
    }

    public String getAdjustmentDisplayValue(int target, int adjustMode) {
        Fractal.AdjustmentValueSet adj = getCurrentAdjustmentValueSet(target);

        return adj.getAdjustDisplayValue(adjustMode);
    }

    public void setAdjustmentMode(int adjustMode) {
        mAdjustmentMode = adjustMode;
    }

    /**
     * With upload true the bitmap is also loaded as the engine's temp mask; every call queues it,
     * which starts or lengthens a shuffle.
     */
    public void shuffle(Bitmap tmp, boolean upload) {
        if (upload) {
            mEngine.loadTempMask(tmp);
        }
        mShuffleMasks.add(tmp);
    }

    public boolean inShuffle() {
        return !mShuffleMasks.isEmpty();
    }

    /**
     * render scene
     */
    private void renderScene() {
        boolean setLastMask = false;
        if (!mShuffleMasks.isEmpty()) {
            randomValue();
            if (mShuffleMasks.size() == 1) {
                mEngine.useTempMask();
                setLastMask = true;
            } else {
                // Index 0 stays in the list until the last shuffle frame, where it becomes the
                // final mask.
                Bitmap bitmap = mShuffleMasks.remove(1);
                setMaskImage(bitmap);
            }
        } else if (mPerformSave) {
            int width;
            int height;
            // The saved frame uses the base bitmap's size, so a base image must be set before
            // saving.
            width = mBaseBitmap.getWidth();
            height = mBaseBitmap.getHeight();

            // Four bytes per pixel; a 4000 x 3000 base image gives a 48,000,000-byte buffer.
            ByteBuffer mPixelBuf = ByteBuffer.allocate(width * height * 4);
            mEngine.saveFrame(mPixelBuf, width, height);
            if (mRendererCallback != null) {
                mRendererCallback.onReadyToSave(mPixelBuf, mSrcFilePath, mFileSavedPath, width,
                        height);
            }
            mPerformSave = false;
        }
        mEngine.drawFrame();
        // The final mask is set after drawing, so the last shuffle frame shows the temp mask and
        // later frames show this one.
        if (setLastMask) {
            Bitmap bitmap = mShuffleMasks.remove(0);
            setMaskImage(bitmap);
        }

        if (!mIsFirstFrameDrawn) {
            mIsFirstFrameDrawn = true;
            if (mRendererCallback != null) {
                mRendererCallback.OnFirstFrameDrawn();
            }
        } else if (mOnDrawFrameListener != null) {
            mOnDrawFrameListener.onDrawFrameDone();
        }
    }

    /**
     * Randomizes both adjustment sets and sends all eight values, so each shuffle frame also
     * changes colors.
     */
    private void randomValue() {
        mBgAdjustValue.random();
        mFgAdjustValue.random();
        updateAdjustValueToEngine();
    }

    /**
     * converts a pixel distance to a normalized distance, where the whole view size spans 2 (the range -1 to 1)
     *
     * @param delx the pixel distance
     * @param width the view size in pixels
     * @return the normalized distance
     */
    private float calculateNormalizedDistance(float delx, float width) {
        // Dividing by the size and doubling maps a full-width drag to 2, the width of the range -1
        // to 1.
        float normalizedX = delx / width;
        normalizedX *= 2;
        return normalizedX;
    }

    /*
     * get current mode adjustment function
     */
    private Fractal.AdjustmentValueSet getCurrentAdjustmentValueSet(int target) {
        // Any target other than 1002 maps to the background set.
        Fractal.AdjustmentValueSet tmp = target == 1002 ? mFgAdjustValue
                : mBgAdjustValue;
        return tmp;
    }

    /**
     * Sends the full image and mask transforms; reset calls it after clearing the sets.
     */
    private void updateTransformValueToEngine() {
        mEngine.moveImage(mContentTransformValue.getXOffset(), mContentTransformValue.getYOffset());
        mEngine.scaleImage(mContentTransformValue.getScale());
        mEngine.rotateImage(mContentTransformValue.getRotate());
        mEngine.moveMask(mMaskTransformValue.getXOffset(), mMaskTransformValue.getYOffset());
        mEngine.scaleMask(mMaskTransformValue.getScale());
        mEngine.rotateMask(mMaskTransformValue.getRotate());
    }

    /**
     * Sends both sets' four values whatever the current target and mode.
     */
    private void updateAdjustValueToEngine() {
        mEngine.setBaseImageBrightness(mBgAdjustValue.getBrightness());
        mEngine.setBaseImageSaturation(mBgAdjustValue.getSaturation());
        mEngine.setBaseImageTemperature(mBgAdjustValue.getTemperature());
        mEngine.setBaseImageContrast(mBgAdjustValue.getContrast());

        mEngine.setTopImageBrightness(mFgAdjustValue.getBrightness());
        mEngine.setTopImageSaturation(mFgAdjustValue.getSaturation());
        mEngine.setTopImageTemperature(mFgAdjustValue.getTemperature());
        mEngine.setTopImageContrast(mFgAdjustValue.getContrast());
    }

    /**
     * Resets all four value sets and sends every transform and adjustment value to the engine, but
     * leaves blending mode, edit targets and bitmaps unchanged.
     */
    public void reset() {
        mContentTransformValue.reset();
        mMaskTransformValue.reset();
        mBgAdjustValue.reset();
        mFgAdjustValue.reset();

        updateTransformValueToEngine();
        updateAdjustValueToEngine();
    }

    /**
     * Takes ownership of the new mask bitmap after recycling the previous one, unless it is
     * already recycled.
     */
    private void replaceOldMask(Bitmap bitmap) {
        if (mMaskBitmap != null && !mMaskBitmap.isRecycled()) {
            mMaskBitmap.recycle();
        }
        mMaskBitmap = bitmap;
    }

}
