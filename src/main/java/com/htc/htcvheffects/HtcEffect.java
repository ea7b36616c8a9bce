/*
 * Drives a native effects engine from a video pipeline node: it works out framing, pan and zoom
 * values for each source and hands them, with filter, color and transition calls, to the engine,
 * which draws into the caller's render target. prepare creates the engine from the target size and
 * the filter parameters, then resets the per-pin SourceInformation records. transform runs once
 * per frame: after a pin change or a seek it rebuilds the source records, picks a layout through
 * processLayout and sends orientations, then fires any queued transform whose start time has
 * passed, then renders pin 0. setTransform only queues a transform; passEffect turns its points
 * into engine offsets, using calculateBoundary directly or through faceTransform, sends it and
 * clears the queue. minScaleRatio, mIsQueueTransform and IS_MPOV_ON are static, so every instance
 * reads and writes the same values.
 */
package com.htc.htcvheffects;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.util.Log;

import com.htc.htcvheffct.enums.EnumTransform;
import com.htc.htcvheffects.formats.ColorFormat;
import com.htc.htcvheffects.formats.FilterFormat;
import com.htc.htcvheffects.formats.LayoutFormat;
import com.htc.htcvheffects.formats.PreprocessFormat;
import com.htc.htcvheffects.formats.TransformFormat;
import com.htc.htcvheffects.formats.TransitionFormat;
import com.htc.videoengine.common.Common;
import com.htc.videoengine.common.VisualFormat;
import com.htc.videoengine.interfaces.IPropertyBag;
import com.htc.videoengine.interfaces.ISuspendable;
import com.htc.videoengine.interfaces.IVisualTransformNode;
import com.htc.videoengine.vtransform.VisualTransformNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;

public class HtcEffect extends VisualTransformNode implements IHtcEffects,
        ISuspendable {
        private static final int DEBUG_LEVEL = 3;
        /**
         * Size of one Java float; it sizes the direct vertex buffer and the vertex stride.
         */
        private static final int FLOAT_SIZE_BYTES = 4;
        /**
         * Pass-through fragment shader for an external OES texture: each fragment takes the texel
         * at the interpolated coordinate unchanged.
         */
        private static final String FRAGMENT_SHADER_OES = "#extension GL_OES_EGL_image_external : require\n"
                + "precision highp float;\n"
                + "varying vec2 vTextureCoord;\n"
                + "uniform samplerExternalOES sTexture;\n"
                + "void main() {\n"
                + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                + "}\n";

        private final static String LOG_TAG = "HtcEffect";

        /**
         * Layout type codes given to LayoutFormat.setLayoutType; processLayout uses 0 for full
         * screen and LAYOUT_PORTRAIT_BLUR (4) for portrait stills.
         */
        private final static int LAYOUT_FULL_SCREEN = 0;
        private final static int LAYOUT_PORTRAIT_RIGHT = 2;
        private final static int LAYOUT_NUMBER = 3;
        /**
         * Same pass-through shader as FRAGMENT_SHADER_OES, but it samples an ordinary sampler2D
         * texture.
         */
        private static final String FRAGMENT_SHADER_2D = "precision highp float;\n"
                + "varying vec2 vTextureCoord;\n"
                + "uniform sampler2D sTexture;\n"
                + "void main() {\n"
                + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                + "}\n";

        /**
         * Moves each position by uMVPMatrix and each texture coordinate by uSTMatrix, then passes
         * only the x and y of the texture coordinate on to the fragment shader.
         */
        private static final String VERTEX_SHADER = "uniform mat4 uMVPMatrix;\n"
                + "uniform mat4 uSTMatrix;\n"
                + "attribute vec4 aPosition;\n"
                + "attribute vec4 aTextureCoord;\n"
                + "varying vec2 vTextureCoord;\n"
                + "void main() {\n"
                + "  gl_Position = uMVPMatrix * aPosition;\n"
                + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
                + "}\n";

        /**
         * Each vertex is five floats: position starts at float 0, uv at float 3, so the stride is
         * (3 + 2) * 4 = 20 bytes.
         */
        private final static int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
        private final static int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;
        private final static int TRIANGLE_VERTICES_DATA_STRIDE_BYTES =

        (3 + 2) * FLOAT_SIZE_BYTES;

        /**
         * When benchmarking, holds the mNumOfTop largest render times in descending order;
         * mNumOfTop is static, so its value of 10 is already set when this instance field is
         * built. The entries stay null until prepare zeroes them with benchmarking on.
         */
        private Integer mTopTimeArray[] = new Integer[mNumOfTop];

        /**
         * Set on the first transform call; mIsTransformStared is set once the frame time passes
         * 2,000,000, which is 2,000 after the division by 1000 that render applies.
         */
        private boolean mIsFilterStarted = false;
        private boolean mIsTransformStared = false;

        /**
         * Wall-clock stamps in milliseconds used only by the benchmark: total time between frames
         * and render time within one.
         */
        private long mBeforeRender = 0;
        private long mAfterRender = 0;

        /**
         * Source of the random 1-or-2 layout choice in processPortraitLayout.
         */
        private Random mRandomGenerator = new Random();

        // x, y, z, u, v for each vertex of the quad
        private final float[] mTriangleVerticesData = {
        -1.0f, -1.0f, 0, 0.f, 0.f,
        1.0f, -1.0f, 0, 1.f, 0.f,
        -1.0f, 1.0f, 0, 0.f, 1.f,
        1.0f, 1.0f, 0, 1.f, 1.f };

        /**
         * Direct buffer in native byte order so GL can read it without copying: 20 floats take 80
         * bytes. The constructor fills it and rewinds it.
         */
        private final FloatBuffer mTriangleVertices = ByteBuffer
                .allocateDirect(
                mTriangleVerticesData.length * FLOAT_SIZE_BYTES)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();

        /**
         * One LayoutFormat object reused by every layout pass; each pass changes its type, focus
         * and size and sends it again through setLayout.
         */
        private LayoutFormat layoutFormat = new LayoutFormat();
        /**
         * Set by onSeek and cleared by the next transform call once it has sent the layout and
         * orientations again.
         */
        private boolean mSeeking = false;

        /**
         * Object returned by clone() of the last transform passed to setTransform; passEffect
         * sends it to the engine, and abandonEffect clears it.
         */
        private TransformFormat mQueueTransform = null;
        /**
         * Distance, in normalized image coordinates, by which faceTransform moves a Ken Burns
         * start point away from the face.
         */
        private float VERTICAL_OFFSET = 0.25f;
        /**
         * Vertical end point of the portrait pan when the source has no face.
         */
        private float VERTICAL_SOURCE_START = -0.1f;
        private int LAYOUT_PORTRAIT_THREE_LAYERS = 3;
        private int LAYOUT_PORTRAIT_BLUR = 4;

        /**
         * Settings handed to nativeInit in prepare; setFilterParameter writes here, so only an
         * engine created after that call sees the new values.
         */
        static class FilterInitParameter {
                int[] blendingMethod = new int[3];
                int grayLevel;
                int enabledEffects; // bit mask of enabled effects

                /**
                 * Defaults: no blending on all three slots, colorful gray level, and
                 * enabledEffects holding only the value 4, the bit that setFilterParameter
                 * toggles.
                 */
                public FilterInitParameter() {
                        for (int i = 0; i < 3; i++)
                                blendingMethod[i] =

                                BlendingMethod.NO_BLENDING.ordinal();
                        enabledEffects = 4;
                        grayLevel =
                                GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
                }

        }

        public FilterInitParameter mFilterInitParameter =
                new FilterInitParameter();

        /**
         * Created in prepare and released and set to null in release; while it is null, most
         * public methods log and return without effect.
         */
        private NativeEffectsHelper mEffectsNativeHelper;
        /**
         * When true, transform logs per-frame times and release logs the average and the largest
         * times.
         */
        private boolean mPerformanceBench = false;

        /**
         * Per-pin record filled by setSourceInformation: mWidth and mHeight are the sizes after
         * rotation, the face fields come from the first face rectangle, and mTransformOffset and
         * mBaseScaleRatio are pan and zoom values that the layout code works out and reads back.
         */
        class SourceInformation {
                int mTextureId;
                int mTextureFormat;
                int mWidth;
                int mHeight;
                int mOrientationDegress;
                Long mDuration;
                int mFaceCount;
                float mFaceX;
                float mFaceY;
                float mFaceW;
                float mFaceH;
                long mStartTimeMs;
                boolean mIsStill;
                float mTransformOffset;
                float mBaseScaleRatio = 1.0f;

                public SourceInformation() {
                }
        }

        /**
         * Size of mSource; any pin index used by transform must stay below it, since it indexes
         * mSource directly.
         */
        public int MAX_TEXTURE_SUPPORT = 6;
        /**
         * Entries stay null until prepare allocates them, so transform and the layout code depend
         * on prepare having run.
         */
        public SourceInformation[] mSource = new
                SourceInformation[MAX_TEXTURE_SUPPORT];

        private final boolean isUseHtcEffect = true;

        /**
         * Static copy of the engine's multi-view flag, read in prepare; when it is 1 and there is
         * more than one pin, transform hands each pin texture to the engine before rendering.
         */
        public static int IS_MPOV_ON = 0;// MPOV flag for JAVA level

        /**
         * Centre of the frame in percent; divided by 100 it gives 0.5, which calculateBoundary
         * maps to offset 0.
         */
        public static int CENTERX = 50;
        public static int CENTERY = 50;

        /**
         * Codes sent to the engine's setOrientation; getOrientationFromDegree maps 0, 90, 180 and
         * 270 degrees to 0 through 3.
         */
        public static int TEXTURE_COORDS_ORIENTATION_0 = 0;
        public static int TEXTURE_COORDS_ORIENTATION_90 = 1;
        public static int TEXTURE_COORDS_ORIENTATION_180 = 2;
        public static int TEXTURE_COORDS_ORIENTATION_270 = 3;
        /**
         * Output size copied from mTargetFormat by onViewSizeChange; used for the viewport and for
         * the framing math.
         */
        public int mOutputWidth = 0;
        public int mOutputHeight = 0;

        /**
         * Sent to the engine as "Source-file-directory" just before nativeInit, so
         * setResourcesPath only matters if it runs before prepare creates the engine.
         */
        private String mResourcesPath =
                "/sdcard/Android/data/com.htc.zeroediting/files";

        /**
         * Fixed zoom range applied by faceTransform to zoom transforms.
         */
        public static float MAX_ZOOM_RATIO = 1.2f;
        public static float MIN_ZOOM_RATIO = 1.0f;

        /**
         * Zoom ratio shared by all instances: processExpectScale sets it to the zoom that fills
         * the output, passEffect sets it for faceless sources, and faceTransform reads it.
         */
        public static float minScaleRatio = 1.0f;

        /**
         * Static, so a queued transform flag set on one instance is seen by all; it pairs with the
         * instance field mQueueTransform.
         */
        public static boolean mIsQueueTransform = false;

        public static final float[] IDENTITY_MATRIX = { 1, 0, 0, 0,
        0, 1, 0, 0,
        0, 0, 1, 0,
        0, 0, 0, 1 };

        /**
         * Column-major matrix with y scaled by -1 and translated by 1, so a texture coordinate v
         * becomes 1 - v, a vertical flip.
         */
        public static final float[] FLIP_MATRIX = { 1, 0, 0, 0,
        0, -1, 0, 0,
        0, 0, 1, 0,
        0, 1, 0, 1 };

        /**
         * GL program handle; the shown code only deletes it (on release and on pin change) and
         * resets it to 0.
         */
        private int mProgram;
        private final float[] mMVPMatrix = new float[16];
        /**
         * Stores the caller's array reference as given; starts as the shared identity matrix.
         */
        private float[] mSTMatrix = IDENTITY_MATRIX;
        private int muMVPMatrixHandle;
        private int muSTMatrixHandle;
        private int maPositionHandle;
        private int maTextureHandle;
        private static int mNumOfTop = 10;
        /**
         * Pan step per frame; the offset is duration / 1000 / 33 * this, so a duration of
         * 5,000,000 gives about 151.5 * 0.00555 ≈ 0.841.
         */
        private static float mTranslateSpeedPerFrame = 0.00555f;
        /**
         * The ordinal is what FilterInitParameter.grayLevel stores.
         */
        public static enum GrayLevel {
                GRAY_LEVEL_COLORFUL,
                GRAY_LEVEL_BW,

        };

        /**
         * Ordinals 0 through 5 are the values stored in FilterInitParameter.blendingMethod.
         */
        public static enum BlendingMethod {
                NO_BLENDING,
                BLEND_SCREEN,
                BLEND_ADD,
                BLEND_OVERLAY,
                BLEND_MULTIPLY,
                BLEND_SCRATCHES
        };

        /**
         * Copies the quad into the direct buffer and sets its position back to 0 so reads start at
         * the first vertex.
         */
        public HtcEffect() {
                super();
                setName("HtcEffect");
                mTriangleVertices.put(mTriangleVerticesData)
                        .position(0);
        }

        public void setSTMatrix(float[] matrix) {
                mSTMatrix = matrix;
        }
        /**
         * Called from resume with a null argument.
         */
        private OnResumedListener mOnResumedListener = null;
        /**
         * Benchmark sum of render times and frame count, reset in prepare and used for the average
         * in release.
         */
        private int mTimeSum = 0;
        private int mFrameCount = 0;

        @Override
        public void prepare() throws Exception {
                Log.d(LOG_TAG, "prepase");
                if (mEffectsNativeHelper == null) {
                        Log.d(LOG_TAG,
                                "there is no effect engine, start to create it.");
                        mEffectsNativeHelper = new NativeEffectsHelper();
                        mEffectsNativeHelper.nativeSetParameter(
                                "Source-file-directory", mResourcesPath);
                        // The engine is sized from mTargetFormat at this moment; later size
                        // changes reach it through onViewSizeChange.
                        mEffectsNativeHelper.nativeInit(
                                mTargetFormat.getWidth(),
                                mTargetFormat.getHeight(),
                                mFilterInitParameter, false);
                        // Read once here; stopMPOV and the quad methods query the engine again on
                        // each call instead.
                        IS_MPOV_ON =
                                mEffectsNativeHelper.nativeIsMPOVEnable();
                        Log.d(LOG_TAG, "IS_MPOV_ON = " + IS_MPOV_ON);
                        if (IS_MPOV_ON == 1)
                                Log.d(LOG_TAG, "mpov on ! ");
                        else
                                Log.d(LOG_TAG, "mpov off ! ");

                }

                for (int i = 0; i < MAX_TEXTURE_SUPPORT; i++) {
                        mSource[i] = new SourceInformation();
                }

                // Zeroes the top-time slots so transform can compare ints against them.
                if (mPerformanceBench) {
                        mFrameCount = 0;
                        mTimeSum = 0;
                        for (int i = 0; i < mNumOfTop; i++) {
                                mTopTimeArray[i] = 0;
                        }
                }
                // Superclass preparation runs last, after the engine and the source records exist.
                super.prepare();
        }

        @Override
        public void setInput(int pinId, VisualFormat format) throws Exception {

                // only texture formats 1 and 2 are accepted; format 1 needs RGB pixels
                if (format.getTextureFormat() != 1
                        && format.getTextureFormat() != 2) {
                        throw new Common.CommonException(
                                "Texture format does not support",
                                -1);
                }
                if (format.getTextureFormat() == 1
                        && format.getPixelFormat() != GLES20.GL_RGB) {
                        throw new Common.CommonException(
                                "Pixel format does not support",
                                -1);
                }

                super.setInput(pinId, format);
        }

        @Override
        public VisualFormat getOutputFormat() {
                VisualFormat format = new VisualFormat();
                format.setPixelFormat(GLES20.GL_RGB);
                format.setTextureFormat(1);
                return format;
        }

        @Override
        public void release() {
                if (mProgram != 0) {
                        GLES20.glDeleteProgram(mProgram);
                }
                Log.d(LOG_TAG, "release");

                if (mEffectsNativeHelper != null) {
                        mEffectsNativeHelper.release();
                        mEffectsNativeHelper = null;
                }

                if (mPerformanceBench) {
                        // Logs the mean frame time and then the top times sorted from largest to
                        // smallest.
                        Log.d(LOG_TAG, "average time:" + mTimeSum /

                        mFrameCount);
                        Comparator<Integer> comp =
                                Collections.reverseOrder();
                        Arrays.sort(mTopTimeArray, comp);
                        Log.d(LOG_TAG, "TOP " + mNumOfTop +
                                " time consumption:");
                        for (int i = 0; i < mNumOfTop; i++) {
                                Log.d(LOG_TAG,
                                        "      " + mTopTimeArray[i]);
                        }
                }
                super.release();
        }

        /**
         * Copies the target size into mOutputWidth and mOutputHeight even when no engine exists,
         * then tells the engine about the new size.
         */
        private void onViewSizeChange() {
                if (mOutputWidth != mTargetFormat.getWidth()
                        || mOutputHeight != mTargetFormat.getHeight()) {
                        mOutputWidth = mTargetFormat.getWidth();
                        mOutputHeight = mTargetFormat.getHeight();
                }

                if (mEffectsNativeHelper == null) {
                        Log.w(LOG_TAG,
                                "onViewSizeChange: there is no effect engine, just return.");
                        return;
                }
                Log.d(LOG_TAG, "output size change w: " + mOutputWidth
                        + " h: "
                        + mOutputHeight);
                mEffectsNativeHelper.changeViewSize(mOutputWidth,
                        mOutputHeight);
        }

        /**
         * Chooses framing from pin 0: a taller-than-wide still gets the blurred portrait layout
         * and a vertical pan; any other still gets full screen with a cover zoom from
         * processExpectScale; video gets full screen with no transform.
         */
        private void processLayout() {
                float srcW = mSource[0].mWidth;
                float srcH = mSource[0].mHeight;
                // portrait photos
                if (srcH > srcW && mSource[0].mIsStill == true) {
                        Log.d(LOG_TAG,
                                "[AUTOPROCESS] enable portrait layout");
                        layoutFormat.setLayoutType(LAYOUT_PORTRAIT_BLUR);
                        setLayout(layoutFormat);
                        // Drops any queued transform so it cannot replace the portrait pan set
                        // below.
                        abandonEffect();
                        float srcX = 0.0f;
                        float dstX = 0.0f;
                        float srcY = 0.0f;
                        float dstY = 0.0f;

                        // Without a face the pan ends at -0.1; with a face it ends at 0.
                        if (mSource[0].mFaceCount <= 0) {
                                dstY = VERTICAL_SOURCE_START;
                        }
                        // The pan is sent only when the base ratio exceeds 1. setSourceInformation
                        // resets it to 1.0 for a new source, so the warning branch runs unless the
                        // ratio has been raised since. The start point sits mTransformOffset above
                        // the end point for a face in the upper half and below it otherwise; for
                        // example, with no face and offset 0.3 the pan runs from 0.2 or -0.4 to
                        // -0.1.
                        if (mSource[0].mBaseScaleRatio > 1.0f) {
                                if (isUpperpart(mSource[0].mFaceY)) {
                                        srcY = dstY +
                                                mSource[0].mTransformOffset;
                                } else {
                                        srcY = dstY -
                                                mSource[0].mTransformOffset;
                                }
                                TransformFormat transform =
                                        new TransformFormat();
                                transform.setTransformType(EnumTransform.TRANSFOM_KENBURN
                                                .value());
                                transform.setDuration(5000);
                                transform.setStartPoint(srcX, srcY);
                                transform.setEndPoint(dstX, dstY);
                                transform.setStartTime(mSource[0].mStartTimeMs);
                                transform.setStartRatio(1.0f);
                                transform.setEndRatio(1.0f);
                                Log.d(LOG_TAG,
                                        "[AUTOPROCESS] expecting scale xxx:"
                                                + minScaleRatio +
                                                ", srcY:" +
                                                srcY + ", dstY:" + dstY
                                                + " startTime:" +
                                                mSource[0].mStartTimeMs
                                                + " BaseScaleRatio:" +
                                                mSource[0].mBaseScaleRatio
                                                + ", offset:" +
                                                mSource[0].mTransformOffset);

                                if (mEffectsNativeHelper != null)
                                        mEffectsNativeHelper
                                                .setTransform(transform);
                        } else {
                                Log.w(LOG_TAG,
                                        "[AUTOPROCESS] the scale rate should not less than 1");
                        }

                } else if (mSource[0].mIsStill == true) {
                        Log.d(LOG_TAG,
                                "[AUTOPROCESS] enable auto scale - still");
                        layoutFormat.setLayoutType(LAYOUT_FULL_SCREEN);
                        layoutFormat.setFocus(0.0f, 0.0f);
                        layoutFormat.setSize(1.0f, 1.0f);
                        setLayout(layoutFormat);

                        processExpectScale();
                } else if (!mSource[0].mIsStill) {
                        Log.d(LOG_TAG,
                                "[AUTOPROCESS] enable auto scale - nonstill");
                        layoutFormat.setLayoutType(LAYOUT_FULL_SCREEN);
                        layoutFormat.setFocus(0.0f, 0.0f);
                        layoutFormat.setSize(1.0f, 1.0f);
                        setLayout(layoutFormat);
                } else {
                        Log.w(LOG_TAG,
                                "processLayout should not be here!");
                }
        }

        /**
         * Turns a normalized focus coordinate v in [0,1] at zoom ratio r into a translation offset
         * r - 2rv, after clamping v to [1/(2r), (2r-1)/(2r)] so the zoomed view stays inside the
         * image. For r = 1.2 the clamp range is about 0.417 to 0.583: v = 0.5 gives 0, v = 0 gives
         * 0.2, and v = 1 gives -0.2. At r = 1 every v gives 0. A ratio of 0 or less, or a NaN
         * input, is returned unchanged.
         */
        private float calculateBoundary(float src, float ratio) {
                float result = src;
                if (ratio <= 0) {
                        Log.d(LOG_TAG,
                                "incorrect scale ratio:" + ratio);
                } else {
                        Log.d(LOG_TAG,
                                "calculateBoundary - value:" + src
                                        + ", scale ratio:" + ratio);
                        if (result < 0.5) {
                                if (!(result > 1 / (2.0f * ratio))) {
                                        result = 1 / (2.0f * ratio);
                                }
                                // Both branches give the same formula, r - 2rv; they differ only
                                // in which bound of the clamp applies.
                                result = ratio - 2.0f * ratio * result;
                        } else if (result >= 0.5) {
                                if (!(result < (2.0f * ratio - 1) / (2.0f *
                                ratio))) {
                                        result = (2.0f * ratio - 1) /
                                                (2.0f * ratio);
                                }
                                result = -(2.0f * ratio * result -

                                ratio);
                        }
                        Log.d(LOG_TAG,
                                "calculateBoundary - result:" + result);
                }
                return result;
        }

        /**
         * Works out the zoom needed for a portrait source to fill the output width once it is
         * scaled to the output height. For a 1080x1920 source in a 1920x1080 output, oriScale =
         * 0.5625, oriSrcW = 607.5 and scale = (1920 - 607.5) / 607.5 ≈ 2.16. It then picks a
         * random layout of 1 or 2, caps the vertical pan so it stays in bounds, and multiplies the
         * result into the base scale ratio.
         */
        private void processPortraitLayout() {
                float dstW = mOutputWidth;
                float dstH = mOutputHeight;
                float srcW = mSource[0].mWidth;
                float srcH = mSource[0].mHeight;
                float faceX = 0.0f;
                float faceY = 0.0f;

                int layoutType = layoutFormat.getLayoutType();

                // A zero or negative size on either side would divide by zero or give a
                // meaningless ratio, so the method returns without changing anything.
                if (srcH <= 0 || srcW <= 0 || dstH <= 0 || dstW <= 0)
                        return;

                float oriScale = dstH / srcH;
                float oriSrcW = srcW * oriScale;
                float scale = ((dstW - oriSrcW) / oriSrcW);

                // Each pass draws layout 1 or 2 and stores it into layoutFormat; it makes at most
                // three draws.
                for (int i = 0; (layoutType == layoutFormat
                        .getLayoutType()) && (i < 3); i++) {
                        layoutType = 1 +
                        mRandomGenerator.nextInt(2);
                        layoutFormat.setLayoutType(layoutType);
                }
                // Zooms below 1 would leave gaps, so the ratio is raised to 1.
                if (scale < 1) {
                        Log.w(LOG_TAG,
                                "scale rate is lower than expected scale:" +
                                        scale);
                        scale = 1;
                }

                faceY = calculateBoundary(mSource[0].mFaceY, scale);
                // With the clamp in calculateBoundary these give yButtom = 1 - scale and yTop =
                // scale - 1, the two ends of the allowed vertical offset; for scale 2 that is -1
                // and 1.
                float yButtom = calculateBoundary(1.0f, scale);
                float yTop = calculateBoundary(0.0f, scale);

                // The pan offset comes from the clip duration but is capped so that moving from
                // the face position by the offset stays within the bounds: down toward yButtom for
                // a face in the upper half, up toward yTop otherwise.
                if (isUpperpart(mSource[0].mFaceY)) {
                        Log.d(LOG_TAG, "face location: up");
                        mSource[0].mTransformOffset =
                                (float) (mSource[0].mDuration) / 1000 /
                                33 *
                                mTranslateSpeedPerFrame;
                        if (mSource[0].mTransformOffset >

                        (faceY - yButtom))
                                mSource[0].mTransformOffset =
                                        faceY -
                                                        yButtom;
                } else {
                        Log.d(LOG_TAG, "face location: down");
                        mSource[0].mTransformOffset =
                                (float) (mSource[0].mDuration) / 1000 /
                                33 *
                                mTranslateSpeedPerFrame;
                        if (mSource[0].mTransformOffset >

                        (yTop - faceY))
                                mSource[0].mTransformOffset =
                                        yTop - faceY;
                }

                Log.d(LOG_TAG, "face w:" + mSource[0].mFaceW);

                Log.d(LOG_TAG, "Test Effect processPortraitLayout"
                        + " faceXPec:" + mSource[0].mFaceX + " faceYPec:" +
                        mSource[0].mFaceY + " scale:" + scale);

                layoutFormat.setLayoutType(layoutType);
                layoutFormat.setFocus(faceX, faceY);
                layoutFormat.setSize(scale, scale);
                mSource[0].mBaseScaleRatio *= scale;
                setLayout(layoutFormat);

        }

        /**
         * Works out the smallest zoom that makes the source cover the output, then sends a
         * 5000-long transform that holds that zoom at a fixed point: the centre, or the face
         * clamped into bounds. For a 1440x1080 source in a 1920x1080 output, 1.333 ≤ 1.778, so
         * minScaleRatio = 1920 * 1080 / (1080 * 1440) ≈ 1.333.
         */
        private void processExpectScale() {
                float dstW = mOutputWidth;
                float dstH = mOutputHeight;
                float srcW = mSource[0].mWidth;
                float srcH = mSource[0].mHeight;
                long startTimeMs = mSource[0].mStartTimeMs;

                if (srcH <= 0 || srcW <= 0 || dstH <= 0 || dstW <= 0) {
                        Log.w(LOG_TAG,
                                "[AUTOPROCESS] Incorrect width or height - srcH:"
                                        + srcH + ", srcW:" + srcW + ", dstH:"
                                        + dstH + ", dstW:" + dstW);
                        return;
                }

                Log.d(LOG_TAG,
                        "[AUTOPROCESS] expecting dstWxdstH:" + dstW + "x"
                                + dstH
                                + "srcWxsrcH:" + srcW + "x" + srcH);

                if (srcW / srcH <= dstW / dstH) {
                        minScaleRatio = dstW * srcH / (dstH * srcW);
                } else {
                        minScaleRatio = dstH * srcW / (dstW * srcH);
                }
                // A source that already matches the output aspect gives exactly 1; the floor keeps
                // rounding from producing a zoom below 1.
                if (minScaleRatio < 1.0f) {
                        minScaleRatio = 1.0f;
                }
                float faceX = 0.0f;
                float faceY = 0.0f;

                TransformFormat transform = new TransformFormat();

                // Without faces both axes use the centre, which calculateBoundary maps to offset 0
                // at any ratio.
                if (mSource[0].mFaceCount == 0) {
                        faceY = calculateBoundary(CENTERY / 100.0f,
                                minScaleRatio);
                        faceX = calculateBoundary(CENTERX / 100.0f,
                                minScaleRatio);
                        transform.setTransformType(EnumTransform.TRANSFORM_SCALE
                                .value());
                        transform.setDuration(5000);
                        transform.setStartPoint(faceX, faceY);
                        transform.setEndPoint(faceX, faceY);
                        transform.setStartTime(startTimeMs);
                        transform.setStartRatio(minScaleRatio);
                        transform.setEndRatio(minScaleRatio);

                } else {

                        // Only the axis that has spare image after the cover zoom is panned:
                        // vertical when the source is relatively narrower (using 1 - faceY, so the
                        // y axis is flipped), horizontal otherwise; the other axis stays 0.
                        if (srcW / srcH <= dstW / dstH) {
                                faceY = calculateBoundary(1 -
                                mSource[0].mFaceY, minScaleRatio);
                        } else {
                                faceX =
                                        calculateBoundary(mSource[0].mFaceX,
                                        minScaleRatio);
                        }
                        // Uses a plain scale when the queued transform is a Ken Burns one, and a
                        // Ken Burns type otherwise; start and end points and ratios are equal, so
                        // either one frames the image without moving it.
                        if (mQueueTransform != null &&
                                mQueueTransform.getTransformType() ==
                                EnumTransform.TRANSFOM_KENBURN.value())
                                transform.setTransformType(EnumTransform.TRANSFORM_SCALE
                                                .value());
                        else
                                transform.setTransformType(EnumTransform.TRANSFOM_KENBURN
                                                .value());
                        transform.setDuration(5000);
                        transform.setStartPoint(faceX, faceY);
                        transform.setEndPoint(faceX, faceY);
                        transform.setStartTime(startTimeMs);
                        transform.setStartRatio(minScaleRatio);
                        transform.setEndRatio(minScaleRatio);
                }
                if (mEffectsNativeHelper != null)
                        mEffectsNativeHelper.setTransform(transform);
                Log.d(LOG_TAG,
                        "[AUTOPROCESS] expecting scale :" + minScaleRatio +
                                ", x:" + faceX + ", y:" + faceY + " startTime:"
                                + startTimeMs
                                + ", distance:" + mSource[0].mTransformOffset);
                // mBaseScaleRatio is set to the cover zoom here, so every processLayout run between
                // source refreshes, such as the one after a seek, gives the same value.
                // faceTransform scales its points by it, and the portrait branch of processLayout
                // tests it against 1.
                mSource[0].mBaseScaleRatio = minScaleRatio;
        }

        /**
         * Any angle other than 0, 90, 180 or 270, such as 45 or -90, falls back to code 0.
         */
        private int getOrientationFromDegree(int o) {
                int ori = 0;
                switch (o) {
                case 0:
                        ori = TEXTURE_COORDS_ORIENTATION_0;
                        break;
                case 90:
                        ori = TEXTURE_COORDS_ORIENTATION_90;
                        break;
                case 180:
                        ori = TEXTURE_COORDS_ORIENTATION_180;
                        break;
                case 270:
                        ori = TEXTURE_COORDS_ORIENTATION_270;
                        break;
                default:
                        ori = TEXTURE_COORDS_ORIENTATION_0;
                        break;
                }
                return ori;
        }

        /**
         * Builds the record for one pin from its texture entry at the given frame time, which is
         * divided by 1000 to give mStartTimeMs. mDuration comes from object 2 by cast to Long, and
         * the face data is read from pin 0's property 1 for every pin. When no face list is
         * present, mFaceCount becomes 0 but the earlier face coordinates stay.
         */
        private void setSourceInformation(long time, int pinId)
                throws IPropertyBag.NotFoundException {
                Log.d(LOG_TAG,
                        "setSourceInformation for index : " + pinId);
                mSource[pinId].mOrientationDegress =
                        mPinTextureMap.get(pinId).mVisualFormat
                        .getRotation();
                mSource[pinId].mTextureId = mPinTextureMap.get(pinId).mTextureID;
                mSource[pinId].mTextureFormat =
                        mPinTextureMap.get(pinId).mVisualFormat
                                .getTextureFormat();
                mSource[pinId].mStartTimeMs = time / 1000;
                // Resets the zoom so that ratios from a previous source are not carried over;
                // processExpectScale and processPortraitLayout raise it again.
                mSource[pinId].mBaseScaleRatio = 1.0f;
                mSource[pinId].mIsStill =
                        mPinTextureMap.get(pinId).mVisualFormat
                                .getStill();
                mSource[pinId].mFaceCount = 0;
                mSource[pinId].mDuration = (Long)getObject(2);
                try {
                        // face tracking property of the first pin
                        Object faceProperty = mPinTextureMap.get(0).mVisualFormat
                                .getProperty(1);
                        if (faceProperty instanceof
                                ArrayList) {
                                ArrayList<RectF> faceInfo =
                                        (ArrayList<RectF>) faceProperty;
                                if (faceInfo == null ||
                                        faceInfo.size() <= 0) {
                                        Log.d(LOG_TAG,
                                                "there is no face information!");
                                } else {
                                        // Only the first rectangle supplies the face position and
                                        // size, but mFaceCount records how many rectangles came
                                        // in.
                                        if (faceInfo.get(0) instanceof
                                                RectF) {
                                                mSource[pinId].mFaceX =
                                                        faceInfo
                                                                .get(0)
                                                                .centerX();
                                                mSource[pinId].mFaceY =
                                                        faceInfo
                                                                .get(0)
                                                                .centerY();

                                                mSource[pinId].mFaceW =
                                                        faceInfo.get(0)
                                                                .width();
                                                mSource[pinId].mFaceH =
                                                        faceInfo.get(0)
                                                                .height();
                                                mSource[pinId].mFaceCount =
                                                        faceInfo.size();
                                                Log.d(LOG_TAG,
                                                        "face X:" +
                                                                mSource[pinId].mFaceX
                                                                + ", faceY:"
                                                                + mSource[pinId].mFaceY);
                                        } else {
                                                Log.e(LOG_TAG,
                                                        "SEVERE ERROR: faceInfo is not type Rect!!! ");
                                        }
                                }
                        } else {
                                Log.w(LOG_TAG,
                                        "object type is not ArrayList");
                        }

                } catch (IPropertyBag.NotFoundException e) {
                        Log.w(LOG_TAG,
                                "try to get face information: no property in this item");
                }

                int width = mPinTextureMap.get(pinId).mVisualFormat
                        .getWidth();
                // A width or height of 0 in the pin format falls back to the target size.
                if (width == 0)
                        width = mTargetFormat.getWidth();
                int height = mPinTextureMap.get(pinId).mVisualFormat
                        .getHeight();
                if (height == 0)
                        height = mTargetFormat.getHeight();

                // A 90 or 270 degree rotation swaps the sides, so a 1920x1080 frame rotated 90 is
                // stored as 1080x1920 and processLayout treats it as portrait.
                if (mSource[pinId].mOrientationDegress == 90 || mSource[pinId].mOrientationDegress ==
                        270)
                {
                        Log.d(LOG_TAG, " index : " +
                                pinId + ",mOrientationDegress :" +
                                mSource[pinId].mOrientationDegress);
                        mSource[pinId].mWidth = height;
                        mSource[pinId].mHeight = width;
                } else {
                        Log.d(LOG_TAG, " index : " +
                                pinId + ",mOrientationDegress:" +
                                mSource[pinId].mOrientationDegress);
                        mSource[pinId].mWidth = width;
                        mSource[pinId].mHeight = height;
                }
                Log.d(LOG_TAG, "source width:" + width + " ,height:" +
                        height);
        }

        @Override
        public void transform(long time, IVisualTransformNode.ITargetCallback callback)
                throws Exception {

                if (mPinTextureMap.get(0) == null) {
                        Log.w(LOG_TAG,
                                "transform, pin 0 does not exist");
                        return;
                }
                if (mEffectsNativeHelper == null) {
                        Log.w(LOG_TAG,
                                "transform: there is no effect engine, just return.");
                        return;
                }
                if (mPerformanceBench) {
                        long temp = System.currentTimeMillis();
                        Log.d(LOG_TAG,
                                "total time spent:" +
                                        (temp - mBeforeRender));
                        mBeforeRender = temp;
                }
                // The target is read before the default target is bound, and its framebuffer and
                // texture are then handed to the engine as the destination for this frame.
                IVisualTransformNode.ITargetCallback.Target renderTarget =
                        callback.getDefaultRenderTargetInfo();
                callback.setDefaultRenderTarget();
                mEffectsNativeHelper.setRenderTarget(
                        renderTarget.mFrameBuffer,
                        renderTarget.mTextureID, 0);

                // On a pin change the records are rebuilt first, then the output size is updated,
                // since processExpectScale reads mOutputWidth and mOutputHeight; only then is the
                // layout chosen and each orientation sent. A queued transform is applied straight
                // away.
                if (mPinChange) {
                        Log.d(LOG_TAG, "mPinChange !");
                        for (int i = 0; i < mPinTextureMap.size(); i++) {
                                setSourceInformation(time, i);
                        }

                        if ((mOutputWidth !=
                                mTargetFormat.getWidth()) ||
                                (mOutputHeight !=
                                mTargetFormat.getHeight())) {
                                onViewSizeChange();
                        }
                        processLayout();
                        for (int i = 0; i < mPinTextureMap.size(); i++) {
                                mEffectsNativeHelper
                                        .setOrientation(
                                                getOrientationFromDegree(

                                                mSource[i].mOrientationDegress),
                                                i);
                        }
                        if (mIsQueueTransform == true &&
                                mQueueTransform != null) {
                                passEffect(mQueueTransform);
                        }
                        if (mProgram != 0) {
                                GLES20.glDeleteProgram(mProgram);
                        }
                        mProgram = 0;

                        mPinChange = false;
                }

                // A seek replays the layout and orientation from the records already stored;
                // setSourceInformation is not called again, so face data and start time stay as
                // they were.
                if (mSeeking) {
                        Log.w(LOG_TAG,
                                "re-apply layout and orientation info due to seek");
                        processLayout();
                        for (int i = 0; i < mPinTextureMap.size(); i++) {
                                Log.d(LOG_TAG,"REN, txetId = " + mSource[i].mTextureId + ", degree=" + mSource[i].mOrientationDegress);
                                mEffectsNativeHelper
                                        .setOrientation(
                                                getOrientationFromDegree(mSource[i].mOrientationDegress),
                                                i);

                        }
                        mSeeking = false;
                }

                // The queued start time is multiplied by 1000 to match frame time: a start of 3000
                // fires on the first frame at or after 3,000,000. passEffect clears the queue, so
                // it fires once.
                if (mIsQueueTransform == true && mQueueTransform != null) {
                        Log.d(LOG_TAG,
                                "current:" + time + " transform happen:" +
                                        mQueueTransform.getStartTime());
                        if (time >= (mQueueTransform.getStartTime() *
                                1000L))
                                passEffect(mQueueTransform);
                }

                if (!mIsFilterStarted) {
                        mIsFilterStarted = true;
                }
                if (time > 2000000 && !mIsTransformStared) {
                        mIsTransformStared = true;
                }

                for (int index = 0; index < mPinTextureMap.size(); index++) {

                        Log.d(LOG_TAG,
                                "milo test render:" + time + ",mTargetFormat w:" +
                                        mSource[index].mWidth + ", h:" +
                                        mSource[index].mHeight + ", o:" +
                                        mSource[index].mOrientationDegress +
                                        ", idx:" + index + ", textID:" +

                                        mSource[index].mTextureId +
                                        ", clipDuration:"

                                        + mSource[index].mDuration);
                }

                GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);

                // In multi-view mode every pin texture that is present goes to the engine as an
                // OES source; a pin missing from the map is logged and skipped.
                if ((IS_MPOV_ON == 1) && (mPinTextureMap.size() > 1)) {
                        for (int index = 0; index < mPinTextureMap.size(); index++) {
                                Texture txtImage = mPinTextureMap.get(index);
                                if (txtImage == null) {
                                        Log.e(LOG_TAG,
                                                "[transform] texture is null for index" +
                                                        index);
                                        continue;
                                }
                                mEffectsNativeHelper
                                        .nativeSetOESSourcTexure(mSource[index].mTextureId,
                                                mSource[index].mWidth,
                                                mSource[index].mHeight,
                                                index); // set OES TEXTURE
                                                        // for mpov
                        }
                }

                // Only pin 0's texture, size and format go to the main render call, with the time
                // divided by 1000.
                mEffectsNativeHelper.render(
                        time / 1000,
                        mSource[0].mTextureId, mSource[0].mWidth,
                        mSource[0].mHeight,
                        mSource[0].mTextureFormat);

                if (mPerformanceBench) {
                        mAfterRender = System.currentTimeMillis();
                        int timeConsumption = (int) (mAfterRender -
                                mBeforeRender);

                        Log.d(LOG_TAG,
                                "\t\trender time spent:" +
                                        timeConsumption);
                        mTimeSum += timeConsumption;
                        mFrameCount++;

                        // Keeps the top list in place: the new time replaces the smallest entry,
                        // which sits last after the descending sort, and the list is sorted again.
                        if (mTopTimeArray[mNumOfTop - 1] <
                                timeConsumption) {
                                mTopTimeArray[mNumOfTop - 1] = timeConsumption;
                        }
                        Comparator<Integer> comp =
                                Collections.reverseOrder();
                        Arrays.sort(mTopTimeArray, comp);
                }
        }

        @Override
        public void setColor(ColorFormat colorType) {
                if (mEffectsNativeHelper == null) {
                        Log.w(LOG_TAG,
                                "setColor: there is no effect engine, just return.");
                        return;
                }
                mEffectsNativeHelper.setColor(colorType);
        }

        @Override
        public void stopColor() {
                if (mEffectsNativeHelper == null) {
                        Log.w(LOG_TAG,
                                "there is no effect engine, just return.");
                        return;
                }
                mEffectsNativeHelper.nativeStopColor();
        }

        @Override
        public void setFilter(FilterFormat filter) {
                if (mEffectsNativeHelper == null) {
                        Log.w(LOG_TAG,
                                "setFilter: there is no effect engine, just return.");
                        return;
                }
                mEffectsNativeHelper.setFilter(filter);
        }

        @Override
        public void stopFilter() {
                if (mEffectsNativeHelper == null) {
                        Log.w(LOG_TAG,
                                "stopFilter: there is no effect engine, just return.");
                        return;
                }
                mEffectsNativeHelper.nativeStopFilter();
        }

        /**
         * Sends the layout straight to the engine; processLayout and processPortraitLayout reach
         * the engine through this method.
         */
        public void setLayout(LayoutFormat layout) {
                if (mEffectsNativeHelper == null) {
                        Log.w(LOG_TAG,
                                "setLayout: there is no effect engine, just return.");
                        return;
                }
                mEffectsNativeHelper.setLayout(layout);
        }

        /**
         * Clamps to [0,1]; a NaN value fails both comparisons and is returned unchanged.
         */
        private float checkValidNumber(float value) {
                if (value < 0)
                        value = 0;
                else if (value > 1)
                        value = 1;
                return value;
        }

        /**
         * True for values below 0.5: 0.3 gives 0.7 > 0.5, so true, while 0.5 gives false.
         */
        private boolean isUpperpart(float value) {
                return (1 - value) > 0.5f ? true : false;
        }

        /**
         * Rewrites the points and ratios of a zoom or Ken Burns transform around the detected
         * face; other types pass through unchanged. faceY is flipped to 1 - mFaceY. For a portrait
         * source the face's x becomes the vertical coordinate and x is centred, and the limit
         * ratio is (outW/outH) * (srcH/srcW), about 3.16 for a 1080x1920 source in a 1920x1080
         * output; otherwise it is minScaleRatio + 0.1.
         */
        private void faceTransform(TransformFormat transform) {
                float faceX = 0.0f;
                float faceY = 0.0f;

                float startPointX = 0.0f;
                float startPointY = 0.0f;
                float endPointX = 0.0f;
                float endPointY = 0.0f;

                faceX = mSource[0].mFaceX;
                faceY = 1 - mSource[0].mFaceY;

                float scale = 0.0f;
                if (mSource[0].mHeight > mSource[0].mWidth) {
                        faceY = faceX;
                        faceX = 0.5f;
                        scale = (float) mOutputWidth / mOutputHeight *
                                ((float) mSource[0].mHeight /
                                        mSource[0].mWidth);
                } else {
                        scale = minScaleRatio + 0.1f;
                }

                // Zoom stays centred: a growing zoom becomes 1.0 to 1.2, a constant one becomes
                // 1.2 throughout, and a shrinking one has only its end ratio set to 1.2, and only
                // when that end ratio exceeds the limit.
                if (
                        transform.getTransformType() ==
                                EnumTransform.TRANSFOM_ZOOM.value()) {
                        Log.d(LOG_TAG, "faceTransform - zoom");
                        transform.setStartPoint(0.0f, 0.0f);
                        transform.setEndPoint(0.0f, 0.0f);
                        if (transform.getEndRatio() >
                                transform.getStartRatio()) {
                                transform
                                        .setStartRatio(MIN_ZOOM_RATIO);
                                transform.setEndRatio(MAX_ZOOM_RATIO);
                        } else if (transform.getEndRatio() ==
                                transform.getStartRatio()) {
                                transform
                                        .setStartRatio(MAX_ZOOM_RATIO);
                                transform.setEndRatio(MAX_ZOOM_RATIO);
                        } else {
                                if (transform.getEndRatio() > scale)
                                        transform.setEndRatio(MAX_ZOOM_RATIO);
                        }
                }
                if (transform.getTransformType() ==
                        EnumTransform.TRANSFOM_KENBURN.value()) {
                        float offset = VERTICAL_OFFSET;
                        // For a portrait source only the start point is set: x at the centre
                        // offset and y at 0.25 above the face, both bounded at the limit ratio;
                        // the end point is left as the caller gave it.
                        if (mSource[0].mHeight > mSource[0].mWidth) {
                                transform.setStartPoint(

                                calculateBoundary(CENTERX / 100.0f,
                                        scale),
                                        calculateBoundary(faceY - offset,
                                                scale));
                        } else {

                                // Each branch caps the end ratio at the limit; when start and end
                                // were equal the start is capped too, so the zoom stays constant.
                                if (transform.getEndRatio() > scale) {
                                        if (transform.getEndRatio() >
                                                transform.getStartRatio())
                                                transform.setEndRatio(scale);
                                        else if (transform.getEndRatio() ==
                                                transform.getStartRatio()) {
                                                transform.setEndRatio(scale);
                                                transform.setStartRatio(scale);
                                        } else
                                                transform
                                                        .setEndRatio(scale);
                                }

                                // The start point is moved 0.25 toward the centre side of the
                                // face, clamped to [0,1], then scaled by the base ratio like the
                                // face-based end point. For faceX 0.2 and base 1.333, the start is
                                // 0.45 * 1.333 = 0.6 and the end 0.267; at ratio 1.2
                                // calculateBoundary maps these to -0.2 and 0.2.
                                if (isUpperpart(faceX))
                                        startPointX =
                                                checkValidNumber(faceX +
                                                offset) *
                                                        mSource[0].mBaseScaleRatio;
                                else
                                        startPointX =
                                                checkValidNumber(faceX -
                                                offset) *
                                                        mSource[0].mBaseScaleRatio;
                                if (isUpperpart(faceY))
                                        startPointY =
                                                checkValidNumber(faceY +
                                                offset) *
                                                        mSource[0].mBaseScaleRatio;
                                else
                                        startPointY =
                                                checkValidNumber(faceY -
                                                offset) *
                                                        mSource[0].mBaseScaleRatio;
                                endPointX = faceX *
                                mSource[0].mBaseScaleRatio;
                                endPointY = faceY *
                                mSource[0].mBaseScaleRatio;
                                transform.setEndPoint(

                                calculateBoundary(endPointX,
                                        transform.getEndRatio()),
                                        calculateBoundary(endPointY,
                                                transform.getEndRatio()));
                                transform.setStartPoint(

                                calculateBoundary(startPointX,
                                        transform.getStartRatio()),
                                        calculateBoundary(startPointY,
                                                transform.getStartRatio()));
                        }
                        Log.w(LOG_TAG, "Parameter: faceX:" + faceX +
                                " faceY:" + faceY + " offset:" + offset +
                                " duration:" + transform.getDuration() +
                                " startPointX:" + startPointX +
                                " startPointY:" + startPointY +
                                " scale:" + scale +
                                " startR:" + transform.getStartRatio() +
                                " endR:" + transform.getEndRatio()
                                + " baseR:" + mSource[0].mBaseScaleRatio +
                                " startTime:" + transform.getStartTime() +
                                " endPointX:" + endPointX +
                                " endPointY:" + endPointY);
                }
        }

        /**
         * Clears both the static flag and the instance queue; transform checks both before firing.
         */
        public void abandonEffect() {
                mIsQueueTransform = false;
                mQueueTransform = null;
                Log.w(LOG_TAG,
                        "abandonEffect due to some reason");
        }

        /**
         * Sends a queued transform to the engine and then clears the queue. Without a face, its
         * duration becomes the clip's and both ratios become 1 + offset / 2, written to the shared
         * minScaleRatio as well: a duration of 5,000,000 gives an offset of about 0.841 and a
         * ratio of about 1.42. Points given in percent are divided by 100 and bounded at their
         * ratio, so a start of 50 becomes 0. With a face, faceTransform sets them instead. It
         * depends on mDuration having been filled by setSourceInformation.
         */
        public void passEffect(TransformFormat transform) {

                if (mSource[0].mFaceCount <= 0) {
                        mSource[0].mTransformOffset =
                                (float) (mSource[0].mDuration) / 1000 /
                                33 *
                                mTranslateSpeedPerFrame;
                        minScaleRatio =

                        (float) (1.0 + (mSource[0].mTransformOffset / (float) (2.0)));
                        transform.setStartRatio(minScaleRatio);
                        transform.setEndRatio(minScaleRatio);
                        transform.setDuration(mSource[0].mDuration.intValue());
                }

                if (mEffectsNativeHelper == null) {
                        Log.w(LOG_TAG,
                                "passEffect: there is no effect engine, just return.");
                        return;
                }

                if (mSource[0].mFaceCount > 0) {
                        faceTransform(transform);
                } else {
                        float startPointX =
                                calculateBoundary(
                                        (float) (transform.getStartPointX() / 100.0), transform.getStartRatio());
                        float startPointY =
                                calculateBoundary(
                                        (float) (transform.getStartPointY() / 100.0),
                                        transform.getStartRatio());
                        float endPointX =
                                calculateBoundary(
                                        (float) (transform.getEndPointX() / 100.0),
                                        transform.getEndRatio());
                        float endPointY =
                                calculateBoundary(
                                        (float) (transform.getEndPointY() / 100.0),
                                        transform.getEndRatio());
                        transform.setStartPoint(startPointX,
                                startPointY);
                        transform.setEndPoint(endPointX, endPointY);
                }

                mEffectsNativeHelper.setTransform(transform);

                abandonEffect();
        }

        @Override
        public void setTransform(TransformFormat transform) {
                Log.d(LOG_TAG,
                        "set Transform start ratio:" +
                                transform.getStartRatio() + ", end ratio:" +
                                transform.getEndRatio());
                if (mEffectsNativeHelper == null) {
                        Log.w(LOG_TAG,
                                "setTransform: there is no effect engine, just return.");
                        return;
                }

                if (mIsQueueTransform) {
                        Log.d(LOG_TAG,
                                "apply transform directly faceCount:" +
                                        mSource[0].mFaceCount);
                        if (mQueueTransform != null)
                                passEffect(this.mQueueTransform);
                        else {
                                Log.w(LOG_TAG,
                                        "Should not be here, and reset status");
                                mIsQueueTransform = false;
                        }
                }
                try {

                        Log.w(LOG_TAG,
                                "queue Transform type:" +
                                        transform.getTransformType() +
                                        " startTime:" + transform.getStartTime());
                        // The flag is raised before the clone, so when clone fails the flag is set
                        // with no queued object; the next setTransform call spots that and resets
                        // the flag.
                        mIsQueueTransform = true;
                        this.mQueueTransform =

                        (TransformFormat) transform.clone();
                } catch (CloneNotSupportedException e) {
                        Log.w(LOG_TAG,
                                "setTransform: cannot clone the transform");
                }
        }

        @Override
        public void stopTransform() {
                if (mEffectsNativeHelper == null) {
                        Log.w(LOG_TAG,
                                "stopTransform: there is no effect engine, just return.");
                        return;
                }
                mEffectsNativeHelper.nativeStopTransform();
        }

        @Override
        public void setTransition(TransitionFormat transition) {
                if (mEffectsNativeHelper == null) {
                        Log.w(LOG_TAG,
                                "setTransition: there is no effect engine, just return.");
                        return;
                }
                if (transition.getTransitionType() ==
                        TransitionId.OutroTemplate.ordinal()) {
                        stopFilter();
                }
                mEffectsNativeHelper.setTransition(transition);
        }

        @Override
        public void stopTransition() {
                if (mEffectsNativeHelper == null) {
                        Log.w(LOG_TAG,
                                "stopTransition: there is no effect engine, just return.");
                        return;
                }
                mEffectsNativeHelper.nativeStopTransition();
        }

        /**
         * Ids are single bits, apart from Null (0) and None (1), so they can be combined with OR;
         * getValue returns the bit.
         */
        public enum TransitionId {
                Null(0),
                None(1),
                FadeIn(2),
                PauseFadeOut(4),
                FadeOut(8),
                RotationIn(1 << 4),
                RotationOut(1 << 5),
                DissolveIn(1 << 6),
                MPOV(1 << 7),
                BlurIn(1 << 10),
                WhiteOut(1 << 11),
                WhiteIn(1 << 12),
                SlideIn(1 << 13),
                CircleIn(1 << 14),
                Reserved(1 << 15),
                OutroTemplate(1 << 19);

                private final int id;

                TransitionId(int id) {
                        this.id = id;
                }

                public int getValue() {
                        return id;
                }
        }

        @Override
        public void setFilterParameter(int blending1,
                int blending2, int blending3, int graylevel) {

                mFilterInitParameter.blendingMethod[0] = blending1;
                mFilterInitParameter.blendingMethod[1] = blending2;
                mFilterInitParameter.blendingMethod[2] = blending3;
                mFilterInitParameter.grayLevel = graylevel;
        }

        @Override
        public void setFilterParameter(int blending1,
                int blending2, int blending3, int graylevel,
                boolean isDuoZoomEnable) {

                mFilterInitParameter.blendingMethod[0] = blending1;
                mFilterInitParameter.blendingMethod[1] = blending2;
                mFilterInitParameter.blendingMethod[2] = blending3;
                mFilterInitParameter.grayLevel = graylevel;

                // bit 4 toggles the duo zoom effect
                if (isDuoZoomEnable)
                        mFilterInitParameter.enabledEffects |= 4;
                else
                        mFilterInitParameter.enabledEffects &= ~4;

        }

        @Override
        public void onClipChange() {
                if (mEffectsNativeHelper == null) {
                        Log.w(LOG_TAG,
                                " onClipChange there is no effect engine, just return.");
                        return;
                }
                stopTransition();
                stopTransform();
                stopFilter();
                mEffectsNativeHelper
                        .swapInternalRenderTarget();
        }

        @Override
        public void setResourcesPath(String path) {
                mResourcesPath = path;
        }

        @Override
        public void stopMPOV() {
                if (mEffectsNativeHelper == null) {
                        Log.w(LOG_TAG,
                                "stopMPOV: there is no effect engine, just return.");
                        return;
                }
                if (mEffectsNativeHelper.nativeIsMPOVEnable() == 1) {
                        Log.d(LOG_TAG,
                                "[stopMPOV]JAVA level entry");
                        mEffectsNativeHelper.nativeStopMPOV();
                }
        }

        @Override
        public void SetTranMultiQuad(int quadNo) {
                if (mEffectsNativeHelper == null) {
                        Log.w(LOG_TAG,
                                "SetTranMultiQuad: there is no effect engine, just return.");
                        return;
                }
                if (mEffectsNativeHelper.nativeIsMPOVEnable() == 1) {
                        Log.d(LOG_TAG,
                                "[SetTranMultiQuad] JAVA level entry, quad no is" +
                                        quadNo);
                        mEffectsNativeHelper
                                .nativeSetTranMultiQuad(quadNo);
                }
        }

        @Override
        public void SetQuadData(int left_up_x, int left_up_y,
                int right_down_x, int right_down_y, int quadno) {
                if (mEffectsNativeHelper == null) {
                        Log.w(LOG_TAG,
                                "SetQuadData: there is no effect engine, just return.");
                        return;
                }
                if (mEffectsNativeHelper.nativeIsMPOVEnable() == 1) {
                        Log.d(LOG_TAG,
                                "[SetQuadData] JAVA level entry, quadID :" +
                                        quadno);
                        mEffectsNativeHelper.nativeSetQuadData(left_up_x,
                                left_up_y, right_down_x, right_down_y,
                                quadno);
                }
        }

        @Override
        public void setPreprocess(PreprocessFormat preprocess) {
                mEffectsNativeHelper.nativeSetPreprocess(preprocess);

        }

        @Override
        public void stopPreprocess() {
        }

        @Override
        public void setOnResumedListener(OnResumedListener l) {
                mOnResumedListener = l;
        }

        @Override
        public void suspend() throws Exception {
                Log.d(LOG_TAG, this.getName() + " suspend");
        }

        @Override
        public void resume() throws Exception {
                Log.d(LOG_TAG, this.getName() + " resume");
                if (mOnResumedListener != null) {
                        mOnResumedListener.onResumed(null);
                }
        }

        @Override
        public boolean isSuspendable() {
                return true;
        }

        @Override
        public void onSeek() {
                mSeeking = true;
        }
}
