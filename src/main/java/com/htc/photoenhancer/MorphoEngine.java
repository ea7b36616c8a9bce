/*
 * Applies photo edits in two ways. Geometric edits (rotate, straighten, flip, manual crop) run on
 * a GL view seeded with the controller's preview bitmap, and their outcome is read back as angles
 * and flip flags. Tonal effects are described by ProcParam objects from the set methods and
 * rendered on the CPU by an image filter in three steps. preRender or preRenderThumbnail loads
 * that size's main bitmap into a buffer, render calls apply effects one after another, and a post
 * call copies the result into a new bitmap. mRenderBuffer carries the chosen buffer between these
 * steps, so the steps for two sizes must not interleave.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.morpho.lib.image_filter.MorphoImageFilter;

import java.nio.ByteBuffer;

public class MorphoEngine {

    private static final String TAG = MorphoEngine.class.getName();

    /**
     * ProcParam.kind picks the filter setter in renderParam; kinds without one, such as ROTATE or
     * FRAME, render nothing.
     */
    public enum EnumDetailMenuType {
        AUTO_ENHANCE, SATURATION, EXPOSURE, LEVELS, LEVELS_AUTO, WHITE_BALANCE, BRIGHTNESS, CONTRAST, GRAIN,
        SHARPNESS, VIGNETTE, BLUR, FRAME, ROTATE, STRAIGHTEN, FLIP,
        MANUAL_CROP,
        SPEC_RATIO_CROP,
        UNKNOWN
    }

    private Context mContext;
    private GLView mGLView;
    private EnumDetailMenuType mProcType;
    private ImageBufferController mImageBufferController;
    private int mDegree = 0;
    private Handler mHandler;

    private Toast mInstructionToast = null;

    /**
     * The GL view is looked up inside parentContainer, so that layout must hold gl_view.
     */
    public MorphoEngine(Context context, ImageBufferController imageBufferController, RelativeLayout parentContainer, Handler handler, ImageView imageView) {
        mContext = context;
        mImageBufferController = imageBufferController;
        mHandler = handler;
        setupGLView(parentContainer);
        mProcType = EnumDetailMenuType.UNKNOWN;
    }

    private void setupGLView(RelativeLayout parentContainer) {
        mGLView = (GLView) parentContainer.findViewById(R.id.gl_view);
        mGLView.setVisibility(View.INVISIBLE);
        mGLView.setFocusable(false);
    }

    public void onResume() {
        mGLView.onResume();
    }

    public void onPause() {
        mGLView.onPause();
    }

    public void startGL(GLView.EnumGLViewMode mode) {
        Log.d(TAG, "startGL");
        // Both guards return before init, leaving the GL view hidden and mProcType unchanged.
        if(null == mImageBufferController) {
            Log.d(TAG, "null == mImageBufferController");
            return;
        }
        Bitmap previewBitmap = mImageBufferController.getPreviewBitmap();
        if(null == previewBitmap) {
            Log.d(TAG, "null == mImageBufferController.getPreviewBitmap()");
            return;
        }
        mGLView.init(mode, previewBitmap, mHandler);
        if (mode != GLView.EnumGLViewMode.MANUAL_CROP) {
            mGLView.setVisibility(View.VISIBLE);
            mGLView.setFocusable(false);
        }

        // Only these four modes update mProcType; any other mode leaves it as it was.
        switch (mode) {
        case ROTATE:
            mProcType = EnumDetailMenuType.ROTATE;
            showInstruction(R.string.rotate_tooltip);
            break;
        case STRAIGHTEN:
            mProcType = EnumDetailMenuType.STRAIGHTEN;
            showInstruction(R.string.straighten_tooltip);
            break;
        case FLIP:
            mProcType = EnumDetailMenuType.FLIP;
            showInstruction(R.string.flip_tooltip);
            break;
        case MANUAL_CROP:
            mProcType = EnumDetailMenuType.MANUAL_CROP;
            break;
        }
    }

    private void showInstruction(int stringID) {
        if (mInstructionToast != null)
            mInstructionToast.cancel();
        mInstructionToast = Toast.makeText(mContext, stringID , Toast.LENGTH_SHORT);
        mInstructionToast.show();
    }

    public void hideGL() {
        Log.d(TAG, "hideGL");
        mGLView.setVisibility(View.INVISIBLE);
    }

    /**
     * Truncates the GL angle to an int, maps it into 0..359, then rounds to the nearest multiple
     * of 90. For example, -100 becomes 260, and (260 + 45) / 90 = 3 gives 270. Angles from 315 up
     * round to 360, not 0.
     */
    public int getRotateAngle() {
        int rotateAngle = (int) mGLView.getRotateAngle();
        rotateAngle %= 360;
        if (rotateAngle < 0) {
            rotateAngle += 360;
        }

        rotateAngle = (rotateAngle + 90/2) / 90;
        rotateAngle *= 90;
        return rotateAngle;
    }

    /**
     * Unlike getRotateAngle, returns the raw float angle, neither normalized nor rounded.
     */
    public float getStraightenAngle() {
        return mGLView.getRotateAngle();
    }

    public boolean isHorizontalFlip() {
        return mGLView.isHorizontalFlip();
    }

    public boolean isVerticalFlip() {
        return mGLView.isVerticalFlip();
    }

    // Size types of ImageBufferController's buffers and bitmaps that PhotoEffects renders into.
    private static final int SIZE_PREVIEW = 2;
    private static final int SIZE_THUMBNAIL = 3;
    /**
     * Buffer picked by the last preRender; null when that call found nothing or a post call has
     * already consumed it.
     */
    private ImageBufferController.ImageBuffer mRenderBuffer;

    /**
     * One effect's settings, made by the set methods; render and renderThumbnail apply it.
     */
    public class ProcParam {
        public EnumDetailMenuType kind;
        /**
         * Each set method fills one of these arrays and leaves the other null; renderParam reads
         * only the indices that method filled.
         */
        int[] mIntParam;
        boolean[] mBooleanParam;

        ProcParam(EnumDetailMenuType kind, int[] intParam, boolean[] booleanParam) {
            this.kind = kind;
            mIntParam = intParam;
            mBooleanParam = booleanParam;
        }
    }

    public ProcParam setAutoEnhance(boolean enable) {
        return new ProcParam(EnumDetailMenuType.AUTO_ENHANCE, null, new boolean[] {enable});
    }

    public ProcParam setAutoLevels(boolean enable) {
        return new ProcParam(EnumDetailMenuType.LEVELS_AUTO, null, new boolean[] {enable});
    }

    /**
     * The three values keep the order black, gray, white, and renderParam passes them on in that
     * order.
     */
    public ProcParam setLevels(int black, int gray, int white) {
        return new ProcParam(EnumDetailMenuType.LEVELS, new int[] {black, gray, white}, null);
    }

    public ProcParam setContrast(int value) {
        return new ProcParam(EnumDetailMenuType.CONTRAST, new int[] {value}, null);
    }

    public ProcParam setExposure(int value) {
        return new ProcParam(EnumDetailMenuType.EXPOSURE, new int[] {value}, null);
    }

    public ProcParam setSaturation(int value) {
        return new ProcParam(EnumDetailMenuType.SATURATION, new int[] {value}, null);
    }

    public ProcParam setSharpness(int value) {
        return new ProcParam(EnumDetailMenuType.SHARPNESS, new int[] {value}, null);
    }

    public ProcParam setBrightness(int value) {
        return new ProcParam(EnumDetailMenuType.BRIGHTNESS, new int[] {value}, null);
    }

    public ProcParam setNoise(int value) {
        return new ProcParam(EnumDetailMenuType.GRAIN, new int[] {value}, null);
    }

    public ProcParam setTemperatureAndTint(int temperature, int tint) {
        return new ProcParam(EnumDetailMenuType.WHITE_BALANCE, new int[] {temperature, tint}, null);
    }

    public ProcParam setVignetting(int level, int transition) {
        return new ProcParam(EnumDetailMenuType.VIGNETTE, new int[] {level, transition}, null);
    }

    public void preRender() {
        preRender(SIZE_PREVIEW);
    }

    public void preRenderThumbnail() {
        preRender(SIZE_THUMBNAIL);
    }

    /**
     * Fills the size's input buffer from its main (unedited) bitmap. Without a buffer or bitmap
     * of that size nothing is rendered and the post call returns null.
     */
    private void preRender(int sizeType) {
        mRenderBuffer = null;
        // Cleared first, so a failed preRender makes later render calls do nothing as well.
        if (mImageBufferController == null) return;
        ImageBufferController.ImageBuffer buffer = mImageBufferController.getImageBuffer(sizeType);
        Bitmap source = mImageBufferController.getBitmaps(sizeType).getMainBitmap();
        if (buffer == null || source == null) {
            Log.w(TAG, "preRender: nothing to render for size " + sizeType);
            return;
        }
        // Reallocates only when the size differs from the bitmap's or there is no input buffer
        // yet, so repeated calls for one image reuse the buffer.
        if (buffer.getWidth() != source.getWidth() || buffer.getHeight() != source.getHeight()
                || buffer.getInputBuffer() == null) {
            buffer.allocate(source.getWidth(), source.getHeight());
        }
        buffer.copyToInputBuffer(source);
        mRenderBuffer = buffer;
    }

    /**
     * render and renderThumbnail behave the same; the size rendered was fixed by the preceding
     * preRender call.
     */
    public void render(boolean voidPreset, ProcParam param) {
        renderParam(voidPreset, param);
    }

    public void renderThumbnail(boolean voidPreset, ProcParam param) {
        renderParam(voidPreset, param);
    }

    /**
     * The void preset (or a null param) leaves the input as it is; otherwise the effect is
     * rendered from the input into the output buffer, which then becomes the input.
     */
    private void renderParam(boolean voidPreset, ProcParam param) {
        if (mRenderBuffer == null || voidPreset || param == null) return;
        // A fresh filter per call, reset before use, so no setting from an earlier effect carries
        // over.
        MorphoImageFilter filter = new MorphoImageFilter(mContext);
        filter.resetParameter();
        switch (param.kind) {
        case AUTO_ENHANCE: filter.setAutoEnhance(param.mBooleanParam[0]); break;
        case LEVELS_AUTO: filter.setAutoLevels(param.mBooleanParam[0]); break;
        case LEVELS: filter.setLevels(param.mIntParam[0], param.mIntParam[1], param.mIntParam[2]); break;
        case CONTRAST: filter.setContrast(param.mIntParam[0]); break;
        case EXPOSURE: filter.setExposure(param.mIntParam[0]); break;
        case SATURATION: filter.setSaturation(param.mIntParam[0]); break;
        case SHARPNESS: filter.setSharpness(param.mIntParam[0]); break;
        case BRIGHTNESS: filter.setBrightness(param.mIntParam[0]); break;
        case GRAIN: filter.setNoise(param.mIntParam[0]); break;
        case WHITE_BALANCE: filter.setTemperatureAndTint(param.mIntParam[0], param.mIntParam[1]); break;
        // Only level and transition are stored, so the setter's third argument is passed as 0.
        case VIGNETTE: filter.setVignetting(param.mIntParam[0], param.mIntParam[1], 0); break;
        // Kinds without a setter return before the buffers are touched, so no swap happens.
        default: return;
        }
        filter.setInputByteBuffer(mRenderBuffer.getInputBuffer(), mRenderBuffer.getWidth(), mRenderBuffer.getHeight());
        filter.setOutputByteBuffer(mRenderBuffer.getOutputBuffer(), mRenderBuffer.getWidth(), mRenderBuffer.getHeight());
        filter.render();
        // Since the rendered pixels become the input, a further render call with another param
        // stacks its effect on this one.
        mRenderBuffer.swap();
    }

    public Bitmap postRender() {
        return postRenderBitmap();
    }

    /**
     * Same as postRender; the size comes from the preceding preRenderThumbnail call.
     */
    public Bitmap postThmubnailRender() {
        return postRenderBitmap();
    }

    private Bitmap postRenderBitmap() {
        if (mRenderBuffer == null) return null;
        ByteBuffer result = mRenderBuffer.getInputBuffer();
        Bitmap bitmap = Bitmap.createBitmap(mRenderBuffer.getWidth(), mRenderBuffer.getHeight(), Bitmap.Config.ARGB_8888);
        // Rewinds so the copy starts at the first byte; copyPixelsFromBuffer reads from the
        // buffer's current position.
        result.rewind();
        bitmap.copyPixelsFromBuffer(result);
        // Dropping the reference means each preRender yields at most one bitmap; a second post
        // call returns null.
        mRenderBuffer = null;
        return bitmap;
    }
}
