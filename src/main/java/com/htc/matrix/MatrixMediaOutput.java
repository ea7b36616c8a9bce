/*
 * Renders an effect offscreen frame by frame and feeds each frame to a video encoder that writes
 * to the given path. init creates the encoder first and takes its input Surface. It then builds an
 * EGL display, context and window surface on that Surface, makes the context current, and sets up
 * the renderer at the chosen size. start draws a fixed number of frames, stamps each with a
 * presentation time, swaps it into the encoder, sends end of stream and tears everything down.
 * Resolution, season and text bitmaps must be set before init, and after start returns EGL is
 * terminated and the renderer dropped, so start runs once per instance.
 */
package com.htc.matrix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

import com.htc.media3D.MediaEncoder;
import com.htc.photoenhancer.effect3d.render.EffectBaseParam;

import java.io.IOException;

@SuppressLint("NewApi")
public class MatrixMediaOutput {
    private Context mContext = null;
    private String mPath = null;
    private MediaEncoder mMediaEncoder = null;
    private MatrixRenderer mRenderer = null;

    private int mBitRate = 20000000; /* 20Mbps */
    private int mFrameRate = 30; /* number of frames per second */
    /**
     * Key frame interval in seconds, written into the encoder format.
     */
    private int mIFrameInterval = 1;
    /**
     * Milliseconds between frames. init recomputes it as 1000 / mFrameRate with integer division,
     * so 30 fps gives 33 ms rather than 33.3.
     */
    private int mFrameInterval = 33;
    private int mSaveMode = 0;
    private int mCurrentSeason = 0;
    /**
     * Number of frames start renders; init replaces this default using the frame rate and the
     * native total frame time.
     */
    private int mTestSaveTimes = 180;

    /* for input surface */
    private static boolean ENABLE_INPUT_SURFACE = true;

    /**
     * Track index from addTrack; the input surface is requested only for a non-negative index, so
     * a negative one leaves mSurface null.
     */
    private int videoTrackIndex = 0;

    /**
     * Encoder input surface that the EGL window surface wraps, so each eglSwapBuffers hands the
     * drawn frame to the encoder.
     */
    private Surface mSurface = null;
    private EGLSurface mEGLSurface = null;

    private EGLDisplay mEGLDisplay = null;
    private EGLContext mEGLContext = null;

    /* renderer parameters */
    private int mWidth = 1280;
    private int mHeight = 720;
    private EffectBaseParam mMatrixInfo = null;

    private int mRecordTime_s = 0;
    private int mRecordTime_e = 0;



    /**
     * Builds the renderer at once with a null first data argument and param as its source of
     * depth, image and asset data; nothing touches EGL or the encoder until init.
     */
    public MatrixMediaOutput(Context context, EffectBaseParam param, String path) {
        mContext = context;
        mPath = path;
        mRenderer = new MatrixRenderer(mContext, null, param);
    }

    public void init() throws IOException {
        // The encoder must exist first because eglSetup creates its window surface on the
        // encoder's input surface.
        initMediaEncoder();

        eglSetup();
        makeCurrent();

        // Season and size are handed over with the EGL context already current, so the renderer's
        // native setup and mode boot run against the encoder surface.
        mRenderer.setCurrentSeason(mCurrentSeason);
        mRenderer.onSurfaceChanged(null, mWidth, mHeight);

        MatrixJNILib.setFPS(mFrameRate);
        // Example: at 30 fps this is 1000 / 30 = 33 ms.
        mFrameInterval = 1000 / mFrameRate;
        // Frames per second times total seconds, truncated to int; if getTotalFrameTime returned
        // 6000, this would be 30 * 6.0 = 180 frames.
        mTestSaveTimes = (int)(mFrameRate * (MatrixJNILib.getTotalFrameTime()/1000.0f));

    }



    /**
     * Binds the context to the encoder-backed surface for both drawing and reading on the calling
     * thread only.
     */
    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }
    private void eglSetup() {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) throw new RuntimeException("unable to get EGL14 display");

        int[] version = new int[2];
        // Major and minor versions land in version[0] and version[1]; on failure the display field
        // is cleared before throwing.
        if(!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            mEGLDisplay = null;
            throw new RuntimeException("unable to initialize EGL14");
        }

        // Requests 8-bit RGBA, ES 2 rendering and the recordable flag, which a window surface
        // feeding an Android video encoder needs.
        int attribList[] = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                0x3142, 1,                                           // EGL_RECORDABLE_ANDROID
                EGL14.EGL_NONE
        };
        // Only one matching config is asked for, and configs[0] is used for both the context and
        // the surface.
        EGLConfig [] configs = new EGLConfig[1];
        int [] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)) {
            throw new RuntimeException("unable to find RGB888+recordable ES2 EGL config");
        }

        int[] attrib_list = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,                 // OpenGL ES 2.0
                EGL14.EGL_NONE
        };

        // EGL_NO_CONTEXT means this context shares no GL objects with any other context.
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT, attrib_list, 0);
        checkEglError("eglCreateContext");
        if (mEGLContext == null) throw new RuntimeException("null context");

        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };

        // The window surface wraps mSurface from the encoder, so this can only follow
        // initMediaEncoder.
        mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], mSurface, surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
        if (mEGLSurface == null) throw new RuntimeException("surface was null");
    }



    private void initMediaEncoder() throws IOException {
        /* configs */
        mMediaEncoder = new MediaEncoder(mPath, 0);

        /* format */
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
        // COLOR_FormatSurface tells the codec that frames arrive through a Surface rather than
        // through byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mIFrameInterval);
        videoTrackIndex = mMediaEncoder.addTrack(format);

        /* surface to render */
        if (ENABLE_INPUT_SURFACE && videoTrackIndex >= 0) {
            mSurface = mMediaEncoder.getInputSurface(videoTrackIndex);
        }

        /* start encoding */
        mMediaEncoder.start();
        mMediaEncoder.setOnEncodeCompleteListener(new MediaEncoder.OnEncodeCompleteListener() {
            @Override
            public void onTrackComplete(int trackID) {
            }

            @Override
            public void onComplete() {
            }
        });
    }



    /**
     * Drives the whole encode synchronously. Each iteration draws one frame, timestamps it, swaps
     * it to the encoder and calls encodeSampleData for the track; after mTestSaveTimes frames it
     * signals end of stream and calls destroy.
     */
    public void start() {
        if (!EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }

        MediaCodec.BufferInfo encBufferInfo = new MediaCodec.BufferInfo();


        // The increment runs before each frame is stamped, so timestamps start at one interval
        // rather than at zero.
        long presentationTime = 0L;
        int i = 0;
        while(i < mTestSaveTimes) {
            /* rendering */
            mRenderer.onDrawFrame(null);

            /* encode */
            presentationTime += 1000 * mFrameInterval;
            // presentationTime is in microseconds and EGL expects nanoseconds, hence the extra
            // 1000: the first frame at 30 fps gets 33000 us, or 33,000,000 ns.
            EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, 1000 * presentationTime);
            EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);

            // The same microsecond value goes into the buffer info passed to the encoder.
            encBufferInfo.presentationTimeUs = presentationTime;

            mMediaEncoder.encodeSampleData(videoTrackIndex, -1, true, encBufferInfo);
            Log.d("MediaEncoding", i+" "+presentationTime);


            ++i;
        }
        Log.d("mediaEncoding","MediaEncoding done");
        // End of stream reuses the buffer info, so it carries the last frame's timestamp along
        // with the flag.
        encBufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        mMediaEncoder.encodeSampleData(videoTrackIndex, -1, true, encBufferInfo);


        destroy();
    }



    private void destroy() {


        // The context is unbound first, so neither the surface nor the context is still current
        // when they are destroyed.
        EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
        if (mSurface != null) mSurface.release();
        mSurface = null;
        mEGLSurface = null;

        EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
        EGL14.eglTerminate(mEGLDisplay);

        mMediaEncoder.release();

        mRenderer = null;
        mMatrixInfo = null;
    }



    /**
     * Takes effect only before init, where both the encoder format and the renderer size read
     * these fields.
     */
    public void setResolution(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
    /**
     * Forwards to the renderer at once, which boots the matching mode on its next drawn frame.
     */
    public void setRenderMode(int renderMode) {
        mSaveMode = renderMode;
        mRenderer.setRenderMode(mSaveMode);
    }
    /**
     * Only stored here; init passes it to the renderer, so calls after init have no effect.
     */
    public void setCurrentSeason(int currentSeason) {
        mCurrentSeason = currentSeason;
    }
    /**
     * The renderer holds the bitmap until its onSurfaceChanged runs inside init, which uploads the
     * bitmap and then recycles it.
     */
    public void setTextBitmap(int nDataType, Bitmap yearBitmap) {
        mRenderer.setTextBitmap(nDataType, yearBitmap);
    }

    /**
     * Drains every pending EGL error and logs each one in hex, then throws once if there were any;
     * draining also clears stale errors before the next check.
     */
    private void checkEglError(String msg) {
        boolean failed = false;
        int error;
        while ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            Log.e("MatrixMediaOutput", msg + ": EGL error: 0x" + Integer.toHexString(error));
            failed = true;
        }
        if (failed) {
            throw new RuntimeException("EGL error encountered (see log)");
        }
    }
}
