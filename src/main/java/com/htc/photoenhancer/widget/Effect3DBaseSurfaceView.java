/*
 * Base for OpenGL ES 2.0 surface views whose frames are drawn by the native MatrixJNILib library.
 * A subclass supplies the renderer through createRenderer, which runs during construction, and the
 * view passes parameters, callbacks and save requests on to it. EffectParam carries the source and
 * mask bitmaps, effect asset bitmaps, a depth map and strength maps. The renderer initializes the
 * native side on the first surface change after a new surface, lets the subclass set up its
 * effect, and on each frame pushes subclass parameters before rendering. A save reads the frame
 * into a buffer, and an AsyncTask then calls the subclass's doSave and reports to the callback.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.matrix.MatrixJNILib;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class Effect3DBaseSurfaceView extends GLSurfaceView {

    /**
     * Holds one effect session's inputs by reference; release recycles the bitmaps but leaves the
     * byte maps untouched.
     */
    public static class EffectParam {
        private Bitmap mSrcBmp = null;
        private Bitmap mMaskBmp = null;
        private Bitmap[] mEffectAssets = null;

        private byte[] mDepthMap = null;
        private int mDepthMapWidth = 0;
        private int mDepthMapHeight = 0;

        private byte[] mDefaultStrengthMap = null;
        private int mDefaultStrengthMapWidth = 0;
        private int mDefaultStrengthMapHeight = 0;

        private byte[] mStrengthMap = null;
        private int mStrengthMapWidth = 0;
        private int mStrengthMapHeight = 0;

        public EffectParam(final Bitmap srcBmp, final Bitmap maskBmp, final Bitmap[] eftAst, final byte[] depthMap, int depthMapWidth,
                int depthMapHeight) {
            mSrcBmp = srcBmp;
            mMaskBmp = maskBmp;
            mEffectAssets = eftAst;
            mDepthMap = depthMap;
            mDepthMapWidth = depthMapWidth;
            mDepthMapHeight = depthMapHeight;
        }

        public void release() {
            if (null != mSrcBmp && !mSrcBmp.isRecycled()) {
                mSrcBmp.recycle();
            }
            mSrcBmp = null;

            if (null != mMaskBmp && !mMaskBmp.isRecycled()) {
                mMaskBmp.recycle();
            }
            mMaskBmp = null;

            if (null != mEffectAssets) {
                // Null entries and already recycled bitmaps in the array are skipped.
                for (Bitmap bmp : mEffectAssets) {
                    if (null != bmp && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }

                mEffectAssets = null;
            }
        }

        public Bitmap getSrcBmp() {
            return mSrcBmp;
        }

        public int getSrcBmpWidth() {
            // Returns 0 when no bitmap is held, for example after release, and a save buffer sized
            // from it is then empty.
            return (null == mSrcBmp) ? 0 : mSrcBmp.getWidth();
        }

        public int getSrcBmpHeight() {
            return (null == mSrcBmp) ? 0 : mSrcBmp.getHeight();
        }

        public Bitmap getMaskBmp() {
            return mMaskBmp;
        }

        public Bitmap[] getEffectAssets() {
            return mEffectAssets;
        }

        public void setEffectAssets(Bitmap[] bitmap) {
            mEffectAssets = bitmap;
        }

        public byte[] getDepthMap() {
            return mDepthMap;
        }

        public int getDepthMapWidth() {
            return mDepthMapWidth;
        }

        public int getDepthMapHeight() {
            return mDepthMapHeight;
        }

        public void setMaskBitmap(Bitmap maskBmp) {
            // Recycles the held mask before replacing it, so callers must not keep using the old
            // one.
            if (null != mMaskBmp && !mMaskBmp.isRecycled()) {
                mMaskBmp.recycle();
            }

            mMaskBmp = maskBmp;
        }

        public void setDefaultStrengthMap(final byte[] strengthMap, final int width, final int height) {
            // Sets the default map and the current map to the same array. setStrengthMap later
            // replaces only the current one, so the default stays available.
            mDefaultStrengthMap = strengthMap;
            mDefaultStrengthMapWidth = width;
            mDefaultStrengthMapHeight = height;
            mStrengthMap = strengthMap;
            mStrengthMapWidth = width;
            mStrengthMapHeight = height;
        }

        public void setStrengthMap(final byte[] strengthMap, final int width, final int height) {
            mStrengthMap = strengthMap;
            mStrengthMapWidth = width;
            mStrengthMapHeight = height;
        }

        public byte[] getDefaultStrengthMap() {
            return mDefaultStrengthMap;
        }

        public int getDefaultStrengthMapWidth() {
            return mDefaultStrengthMapWidth;
        }

        public int getDefaultStrengthMapHeight() {
            return mDefaultStrengthMapHeight;
        }

        public byte[] getStrengthMap() {
            return mStrengthMap;
        }

        public int getStrengthMapWidth() {
            return mStrengthMapWidth;
        }

        public int getStrengthMapHeight() {
            return mStrengthMapHeight;
        }
    }

    /**
     * Drives the shared native pipeline. Subclasses supply setupEffect, updateEffectParams and
     * doSave, and may override prepareSave.
     */
    public static abstract class Effect3DBaseRenderer implements Renderer {

        private IRendererCallback mRendererCallback = null;

        /**
         * Volatile because saveImage sets it outside the GL thread that reads it in renderScene.
         */
        private volatile boolean mPerformSave = false;
        private boolean mIsFirstFrameDrawn = false;
        private String mFileSavedPath;
        private String mFileSrcPath;
        private int mShareMode;

        protected EffectParam mEffectParam = null;

        /**
         * Set on each new surface and cleared once onSurfaceChanged has run the native setup.
         */
        private boolean mNeedSetup = false;
        private Context mContext;

        protected boolean needSetup() {
            return mNeedSetup;
        }

        protected void needSetup(boolean setup) {
            mNeedSetup = setup;
        }

        public Effect3DBaseRenderer(Context context) {
            super();
            mContext = context;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            needSetup(true);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {

            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d("Effect3DBaseRenderer", "onSurfaceChanged");
            }

            // Initialization runs only for a new surface; a size change on the same surface only
            // updates the viewport. mEffectParam must be set before the first surface change,
            // because it is dereferenced here.
            if (needSetup()) {
                // common initialize
                MatrixJNILib.initialize(mEffectParam.getDepthMap(), mEffectParam.getDepthMapWidth(),
                                        mEffectParam.getDepthMapHeight(), mEffectParam.getSrcBmp(), width, height);

                setupEffect();
                needSetup(false);
            }

            MatrixJNILib.setViewportSize(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            // set effect parameters in all backends
            updateEffectParams();
            renderScene();
        }

        private void renderScene() {
            // A pending save is read back before render() in the same frame.
            if (mPerformSave) {
                saveFile();
                mPerformSave = false;
            }

            MatrixJNILib.render();

            // Fires once per renderer. The callback must be set by then, because it is called
            // without a null check.
            if (!mIsFirstFrameDrawn) {
                mIsFirstFrameDrawn = true;
                mRendererCallback.OnFirstFrameDrawn();
            }
        }

        private void saveFile() {
            // save file when performing save.
            prepareSave();
            // 4 bytes per pixel at the source bitmap's size: a 1920x1080 source needs 8,294,400
            // bytes.
            ByteBuffer outputBuffer = ByteBuffer.allocate(mEffectParam.getSrcBmpWidth() * mEffectParam.getSrcBmpHeight() * 4); // 4=RGBA

            MatrixJNILib.saveImage(outputBuffer, mEffectParam.getSrcBmpWidth(), mEffectParam.getSrcBmpHeight());
            // Readback stays on the GL thread; writing the file moves to the AsyncTask's
            // background thread.
            new SaveImageFileTask(mFileSavedPath).execute(new ByteBuffer[] {outputBuffer});
        }

        protected abstract void updateEffectParams();

        protected abstract void setupEffect();

        protected abstract boolean doSave(final String srcPath, final String savedPath, final ByteBuffer pixelBuffer);

        /**
         * Hook run on the GL thread just before the readback; empty by default.
         */
        protected void prepareSave() {

        }

        protected final Context getContext() {
            return mContext;
        }

        public EffectParam getEffectParam() {
            return mEffectParam;
        }

        public void setEffectParam(EffectParam effectParam) {
            mEffectParam = effectParam;
        }

        public void setRendererCallback(IRendererCallback rendererCallback) {
            mRendererCallback = rendererCallback;
        }

        public IRendererCallback getEffectRendererCallback() {
            return mRendererCallback;
        }

        public void saveImage(String srcPath, String savePath, int shareMode) {
            mFileSavedPath = savePath;
            mFileSrcPath = srcPath;
            mShareMode = shareMode;
            mPerformSave = true;
        }

        public void release() {
            // Native shared state is finished before the bitmaps are recycled.
            MatrixJNILib.finishCommon();

            if (mEffectParam != null) {
                mEffectParam.release();
                mEffectParam = null;
            }

            mContext = null;
        }

        /**
         * Captures the save path when created, so a later saveImage call does not change where
         * this task writes. The source path, by contrast, is read from the renderer's field when
         * doInBackground runs.
         */
        private class SaveImageFileTask extends AsyncTask<ByteBuffer, Void, Boolean> {

            private String mFileSavedPath = null;

            public SaveImageFileTask(String fileSavePath) {
                mFileSavedPath = fileSavePath;
            }

            @Override
            protected Boolean doInBackground(ByteBuffer... params) {
                return doSave(mFileSrcPath, mFileSavedPath, params[0]);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the main thread after doSave returns. It always reports the type
                // image/jpeg, with doSave's result as the success flag.
                mRendererCallback.OnFileSaveCompleted("image/jpeg", result, mFileSavedPath);
            }
        }
    }

    /**
     * Called from the constructor before the subclass's own field initializers have run, so it
     * must not depend on them.
     */
    protected abstract Effect3DBaseRenderer createRenderer();

    protected Effect3DBaseRenderer mRenderer = null;

    public Effect3DBaseSurfaceView(Context context) {
        this(context, null);
    }

    public Effect3DBaseSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // GLSurfaceView requires the client version to be set before setRenderer.
        setEGLContextClientVersion(2);

        // create our renderer
        mRenderer = createRenderer();
        setRenderer(mRenderer);
    }

    public EffectParam getEffectParam() {
        // The view-level methods tolerate a null renderer by doing nothing or returning null.
        return (null != mRenderer) ? mRenderer.getEffectParam() : null;
    }

    public void setEffectParam(EffectParam effectParam) {
        if (null != mRenderer) {
            mRenderer.setEffectParam(effectParam);
        }
    }

    public void setRendererCallback(IRendererCallback rendererCallback) {
        if (null != mRenderer) {
            mRenderer.setRendererCallback(rendererCallback);
        }
    }

    public void saveImage(String srcPath, String savePath) {
        // Share mode -1 is passed when the caller gives none.
        saveImage(srcPath, savePath, -1);
    }

    public void saveImage(String srcPath, String savePath, int shareMode) {
        if (null != mRenderer) {
            mRenderer.saveImage(srcPath, savePath, shareMode);
            requestRender(); // Forcing to render to ensure the whole rendering
                             // flow is triggered
        }
    }

    public void release() {
        if (null != mRenderer) {
            mRenderer.release();
        }
    }
}
