/*
 * Shows a live face fusion blend on an OpenGL ES 2 surface and exports it as a still image or a
 * short video. The view forwards each setting to a static renderer that runs on the GL thread.
 * That renderer starts the engine's fusion once both face indices are set, applies the current mix
 * ratio and draws only on request. A still save is a flag raised from the caller's thread and
 * served during the next draw, with the pixels handed to the callback. A video save copies the
 * current settings into a background task whose encoder output plays the blend forward, holds it,
 * plays it back and holds again.
 */
package com.htc.photoenhancer.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;

import com.htc.facefusion.FaceFusionEngine;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.photoenhancer.utility.HtcVideoHelper;
import com.htc.photoenhancer.utility.OpenGLVideoOutput;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class FaceFusionSurfaceView extends GLSurfaceView {

    private FaceFusionRenderer mRenderer = null;
    public FaceFusionSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The GLES 2 context has to be requested before setRenderer starts the GL thread; after
        // that the renderer draws only when requestRender is called.
        setEGLContextClientVersion(2);
        mRenderer = new FaceFusionRenderer();
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    public FaceFusionSurfaceView(Context context) {
        this(context, null);
    }

    public void setRendererCallback(IRendererCallback iRendererCallback) {
        if (mRenderer != null) {
            mRenderer.setRendererCallback(iRendererCallback);
        }
    }

    public void setEngine(FaceFusionEngine engine) {
        if (mRenderer != null) {
            mRenderer.setEngine(engine);
        }
    }

    public void setFusionMixRatio(float ratio) {
        if (mRenderer != null) {
            mRenderer.setFusionMixRatio(ratio);
            // The view renders only on request, so a new ratio needs a redraw before it becomes
            // visible.
            requestRender();
        }
    }

    public void setSrcFaceIndex(int index) {
        if (mRenderer != null) {
            mRenderer.setSrcFaceIndex(index);
        }
    }

    public void setDstFaceIndex(int index) {
        if (mRenderer != null) {
            mRenderer.setDstFaceIndex(index);
        }
    }

    public void saveImage(String srcImagePath, String saveImagePath, int saveImageWidth, int saveImageHeight) {
        if (mRenderer != null) {
            mRenderer.saveImage(srcImagePath, saveImagePath, saveImageWidth, saveImageHeight);
            // The save is served inside the next draw on the GL thread, so a render is forced
            // here; without it the request would wait until some other redraw.
            requestRender();
        }
    }

    public void saveVideo(String saveFilePath, int srcWidth, int srcHeight, boolean selfie) {
        if (mRenderer != null) {
            mRenderer.saveVideo(saveFilePath, srcWidth, srcHeight, selfie);
        }
    }

    public void clearFirstDrawn() {
        if (mRenderer != null) {
            mRenderer.clearFirstDrawn();
        }
    }


    public static class FaceFusionRenderer implements Renderer {

        private FaceFusionEngine mEngine = null;
        private IRendererCallback mRendererCallback = null;
        /**
         * Blend weight passed to the engine on every draw; it is 0 until a ratio is set.
         */
        private float mFusionMixRatio = 0.0f;
        private int mViewWidth;
        private int mViewHeight;
        private String mSrcFilePath;
        private String mFileSavedPath;
        private int mSaveImageWidth;
        private int mSaveImageHeight;
        /**
         * Volatile because it is raised by saveImage on the caller's thread and read and cleared
         * in renderScene on the GL thread.
         */
        private volatile boolean mPerformSave = false;
        /**
         * Raised on each surface creation and cleared only once fusion has started for that
         * surface, so a new GL context starts fusion again.
         */
        private boolean mIsSurfaceCreated = false;
        private boolean mIsFirstFrameDrawn = false;

        /**
         * -1 means not chosen; fusion is not started while either index is -1.
         */
        private int mSrcFaceIndex = -1;
        private int mDstFaceIndex = -1;
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            mIsSurfaceCreated = true;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            mViewWidth = width;
            mViewHeight = height;
            // setEngine must have been called before the surface is laid out, because the engine
            // is used here without a check.
            mEngine.setViewSize(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            if (mIsSurfaceCreated) {
                // When an index is missing the surface flag stays set, so every later draw retries
                // and logs a warning until both faces are chosen.
                if (mSrcFaceIndex != -1 && mDstFaceIndex != -1) {
                        mEngine.startFaceFusion(mSrcFaceIndex, mDstFaceIndex, mViewWidth, mViewHeight);
                        mIsSurfaceCreated = false;
                } else {
                    Log.w("FaceFusionSurfaceView", "Invalid face index, mSrcFaceIndex: " + mSrcFaceIndex
                            + ", mDstFaceIndex: " + mDstFaceIndex);
                }
            }

            // The mix value is applied and the frame drawn even when fusion has not started yet.
            mEngine.setMixValue(mFusionMixRatio);
            renderScene();
        }

        private void renderScene() {
            if(mPerformSave) {
                // Four bytes per pixel, so 1920 x 1080 needs 8,294,400 bytes; a new buffer is
                // allocated for each save and passed to the callback.
                ByteBuffer output = ByteBuffer.allocate(mSaveImageWidth * mSaveImageHeight * 4);
                mEngine.saveFrame(output, mSaveImageWidth, mSaveImageHeight);
                if (mRendererCallback != null) {
                    mRendererCallback.onReadyToSave(output, mSrcFilePath, mFileSavedPath, mSaveImageWidth, mSaveImageHeight);
                }
                // Cleared after the read, so each saveImage request produces one capture.
                mPerformSave = false;
            }
            mEngine.drawFrame();
            // The callback fires once, after the first drawn frame, and fires again only after
            // clearFirstDrawn resets the flag.
            if (!mIsFirstFrameDrawn) {
                mIsFirstFrameDrawn = true;
                if (mRendererCallback != null) {
                    mRendererCallback.OnFirstFrameDrawn();
                }
            }
        }

        public void setRendererCallback(IRendererCallback iRendererCallback) {
            mRendererCallback = iRendererCallback;
        }

        public void setEngine(FaceFusionEngine engine) {
            mEngine = engine;
        }

        public void saveImage(String srcImagePath, String saveImagePath, int saveImageWidth, int saveImageHeight) {
            mSrcFilePath = srcImagePath;
            mFileSavedPath = saveImagePath;
            mSaveImageWidth = saveImageWidth;
            mSaveImageHeight = saveImageHeight;
            mPerformSave = true;
        }

        public void saveVideo(String saveFilePath, int srcWidth, int srcHeight, boolean selfie) {
            // The engine, callback, indices and ratio are copied at call time, so later setter
            // calls do not change an export already running; AsyncTask.execute has to be called
            // from the UI thread.
            new SaveVideoTask(mEngine, mRendererCallback, saveFilePath, srcWidth, srcHeight, mSrcFaceIndex, mDstFaceIndex, mFusionMixRatio, selfie).execute();
        }

        public void setFusionMixRatio(float ratio) {
            mFusionMixRatio = ratio;
        }

        public void setSrcFaceIndex(int index) {
            mSrcFaceIndex = index;
        }

        public void setDstFaceIndex(int index) {
            mDstFaceIndex = index;
        }

        public void clearFirstDrawn() {
            mIsFirstFrameDrawn = false;
        }
    }

    /**
     * Writes the video off the UI thread and reports the outcome through the callback on the UI
     * thread.
     */
    private static class SaveVideoTask extends AsyncTask<Void, Void, Boolean> {
        private FaceFusionEngine mEngine;
        private IRendererCallback mCallback = null;
        private String mFilePath;
        private int mSrcWidth;
        private int mSrcHeight;
        private int mSrcFaceIndex;
        private int mDstFaceIndex;
        private float mMixRatio;
        private boolean mSelfie;

        public SaveVideoTask(FaceFusionEngine engine, IRendererCallback callback, String filePath, int srcWidth, int srcHeight, int srcFaceIndex, int dstFaceIndex, float mixRatio, boolean selfie) {
            mEngine = engine;
            mCallback = callback;
            mFilePath = filePath;
            mSrcWidth = srcWidth;
            mSrcHeight = srcHeight;
            mSrcFaceIndex = srcFaceIndex;
            mDstFaceIndex = dstFaceIndex;
            mMixRatio = mixRatio;
            mSelfie = selfie;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            FaceFusionVideoOutput output = new FaceFusionVideoOutput(mEngine, mFilePath, mSrcWidth, mSrcHeight, mSrcFaceIndex, mDstFaceIndex, mMixRatio);
            boolean result = true;
            // Any exception from encoding or from the selfie tagging becomes a false result
            // instead of escaping the task.
            try {
                output.start();
                // Reached only after start returns without an exception.
                updateSelfie();
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mCallback != null) {
                // The callback gets a video MIME pattern, the success flag and the target path.
                mCallback.OnFileSaveCompleted("video/*", result, mFilePath);
            }
        }

        private void updateSelfie(){
            if( mSelfie ){
                HtcVideoHelper videoHelper = new HtcVideoHelper();
                videoHelper.writeSelfie(mFilePath, mSelfie);
            }
        }
    }

    /**
     * Encoder output that picks its size from the source aspect ratio and drives the engine
     * through a fixed blend animation while encoding.
     */
    private static class FaceFusionVideoOutput extends OpenGLVideoOutput {
        private FaceFusionEngine mEngine;
        /**
         * Length of the blend animation in seconds; at 30 fps, setFrameRate turns it into 180
         * total frames.
         */
        private int mRecordTime = 6;
        private int mMinimumTotalFrame;
        /**
         * Hold lengths in milliseconds; 1000 ms at 30 fps means 30 repeated frames for each hold.
         */
        private int mLastFrameStayTime = 1000;
        private int mMidFrameStayTime = 1000;
        private int mSrcFaceIndex;
        private int mDstFaceIndex;
        private float mMixRatio = 1.0f;

        public FaceFusionVideoOutput(FaceFusionEngine engine, String filePath, int srcWidth, int srcHeight, int srcFaceIndex, int dstFaceIndex, float mixRatio) {
            super(filePath);
            mEngine = engine;
            mSrcFaceIndex = srcFaceIndex;
            mDstFaceIndex = dstFaceIndex;
            mMixRatio = mixRatio;
            // With a zero ratio every frame of the animation would stay at 0, so a full blend of
            // 1.0 is used instead.
            if (mMixRatio == 0) {
                mMixRatio = 1.0f;
            }

            int minReso = Math.min(srcWidth, srcHeight);
            int maxReso = Math.max(srcWidth, srcHeight);
            float ratio = (float)maxReso / minReso;

            int recWidth, recHeight;
            // Chooses whichever of 16:9, 3:2 and 4:3 is closest to the long-to-short side ratio,
            // with 720 always on the short side. For 4000 x 3000 the ratio is 1.333, which is
            // 0.167 from 3:2 and 0.444 from 16:9, then 0 from 4:3, so the result is 960 x 720;
            // 1920 x 1080 gives 1280 x 720.
            if (Math.abs(ratio - 16.0f / 9.0f) < Math.abs(ratio - 3.0f / 2.0f)) {
                recWidth = 1280;
                recHeight = 720;
            } else if (Math.abs(ratio - 3.0f / 2.0f) < Math.abs(ratio - 4.0f / 3.0f)) {
                recWidth = 1080;
                recHeight = 720;
            } else {
                recWidth = 960;
                recHeight = 720;
            }

            int outputWidth, outputHeight;
            // Portrait and square sources swap the pair, so 3000 x 4000 becomes 720 x 960.
            if (srcWidth > srcHeight) {
                outputWidth = recWidth;
                outputHeight = recHeight;
            } else {
                outputWidth = recHeight;
                outputHeight = recWidth;
            }

            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d("FaceFusionSurfaceView", "outputWidth: " + outputWidth + ", outputHeight: " + outputHeight + ", mMixRatio: " + mMixRatio);
            }

            // Goes through the override below, which at 30 fps also sets the total frame count and
            // the minimum to 180 each.
            setFrameRate(30);
            setBitRate(5000000);
            setOutputWidth(outputWidth);
            setOutputHeight(outputHeight);
        }

        @Override
        public void startRecording() {
            // Fusion starts again at the encoder size rather than the view size, so the engine
            // renders for the output surface.
            mEngine.startFaceFusion(mSrcFaceIndex, mDstFaceIndex, getOutputWidth(), getOutputHeight());

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int frameIdx = 0;
            long presentationTimeUs = 0;
            long interval = 1000 * getFrameInterval();
            // The total is scaled by the mix ratio; if the scaled count falls below the minimum,
            // the total is set to that minimum.
            int minimumTotalFrame = (int) (getTotalFrameCount() * mMixRatio);
            if (minimumTotalFrame < mMinimumTotalFrame) {
                setTotalFrameCount(mMinimumTotalFrame);
            }

            // With 180 total frames, each ramp is 90 frames long.
            float halfTotalCount = getTotalFrameCount() / 2;
            float mixRatio = 0;

            int fps = getFrameRate();
            EGLDisplay eglDisplay = getEGLDisplay();
            EGLSurface eglSurface = getEGLSurface();
            // A zero presentation time is set for the next swap before any frame is rendered.
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, 0);
            // Step size that makes a ramp of halfTotalCount frames end exactly at mMixRatio; for a
            // ratio of 0.6 over 90 frames the step is 0.00667, reaching 0.6 on the 90th frame.
            float indexRatio = 1.0f / halfTotalCount * mMixRatio;

            // src to dst
            for (frameIdx = 0, mixRatio = 0; frameIdx < halfTotalCount; frameIdx++) {
                // The step is added before rendering, so the first encoded frame is already one
                // step toward the destination face.
                mixRatio += indexRatio;
                renderFrame(eglDisplay, eglSurface, mixRatio);

                // The timestamp advances before each encode, so the first frame is stamped one
                // interval rather than zero.
                presentationTimeUs += interval;
                encodeFrame(eglDisplay, eglSurface, presentationTimeUs, bufferInfo);

                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    Log.d("FaceFusionSurfaceView", "src to dst " + frameIdx + " " + presentationTimeUs);
                }
            }

            // Image display on mid frame
            renderFrame(eglDisplay, eglSurface, mMixRatio);
            // Rendered once, after which only the timestamps advance through encodeFrame; 1000 ms
            // at 30 fps gives 30 frames.
            int midFrameCount = mMidFrameStayTime * fps / 1000;
            for (frameIdx = 0; frameIdx < midFrameCount; frameIdx++) {
                presentationTimeUs += interval;
                encodeFrame(eglDisplay, eglSurface, presentationTimeUs, bufferInfo);

                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    Log.d("FaceFusionSurfaceView", "stay in mid " + frameIdx + " " + presentationTimeUs);
                }
            }

            // dst to src
            for (frameIdx = 0, mixRatio = mMixRatio; frameIdx < halfTotalCount; frameIdx++) {
                // Mirrors the first ramp and reaches 0 on its last frame.
                mixRatio -= indexRatio;
                renderFrame(eglDisplay, eglSurface, mixRatio);

                presentationTimeUs += interval;
                encodeFrame(eglDisplay, eglSurface,presentationTimeUs, bufferInfo);

                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    Log.d("FaceFusionSurfaceView", "dst to src " + frameIdx + " " + presentationTimeUs);
                }
            }

            // Image display on last frame
            renderFrame(eglDisplay, eglSurface, 0);
            // Same hold as the middle one, this time on the frame rendered with ratio 0.
            int lastFrameCount = mLastFrameStayTime * fps / 1000;
            for (frameIdx = 0; frameIdx < lastFrameCount; frameIdx++) {
                presentationTimeUs += interval;
                encodeFrame(eglDisplay, eglSurface, presentationTimeUs, bufferInfo);

                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    Log.d("FaceFusionSurfaceView", "stay in last " + frameIdx + " " + presentationTimeUs);
                }
            }

            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d("FaceFusionSurfaceView", "MediaEncoding done");
            }
            // At 30 fps, 90 + 30 + 90 + 30 = 240 frames have been encoded by this point; the
            // shared BufferInfo gets the end-of-stream flag before the final encode call.
            bufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            encodeSampleData(mVideoTrackIndex, -1, true, bufferInfo);
        }

        @Override
        public void setFrameRate(int fps) {
            super.setFrameRate(fps);
            // Total frames are record seconds times fps, and the minimum is six seconds of frames;
            // 30 fps gives 180 for both.
            setTotalFrameCount(mRecordTime * fps);
            mMinimumTotalFrame = 6 * fps;
        }

        @SuppressLint("NewApi")
        private void renderFrame(EGLDisplay eglDisplay, EGLSurface eglSurface, float mixRatio) {
            mEngine.setMixValue(mixRatio);
            mEngine.drawFrame();
            EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        }

        @SuppressLint("NewApi")
        private void encodeFrame(EGLDisplay eglDisplay, EGLSurface eglSurface, long presentationTimeUs, MediaCodec.BufferInfo bufferInfo) {
            // EGL takes the presentation time in nanoseconds while BufferInfo holds microseconds,
            // hence the factor of 1000.
            EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, presentationTimeUs * 1000);
            bufferInfo.presentationTimeUs = presentationTimeUs;
            encodeSampleData(mVideoTrackIndex, -1, true, bufferInfo);
        }
    }
}
