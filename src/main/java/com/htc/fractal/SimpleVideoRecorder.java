package com.htc.fractal;

import android.content.Context;
import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.EGLExt;

import com.htc.photoenhancer.utility.OpenGLVideoOutput;

import java.io.IOException;

/**
 * Records an effect into an MP4: the subclass sets its engine up in initEngine() (on the
 * recording's GL context; it sets mTotalFrameNum) and draws one frame per renderFrame().
 */
public abstract class SimpleVideoRecorder extends OpenGLVideoOutput {
    protected Context mContext;
    protected int mWidth = 1280;
    protected int mHeight = 720;
    protected int mFrameRate = 30;
    protected int mTotalFrameNum;

    public SimpleVideoRecorder(Context context, String outputPath) {
        super(outputPath);
        mContext = context;
        setBitRate(10000000);
    }

    public abstract void initEngine();

    public abstract void renderFrame();

    public void setResolution(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** Records every frame; a failure leaves the file unfinished and is logged. */
    @Override
    public void start() {
        setOutputWidth(mWidth);
        setOutputHeight(mHeight);
        setFrameRate(mFrameRate);
        try {
            super.start();
        } catch (IOException e) {
            Log.e(Log.TAG, "SimpleVideoRecorder: " + e);
        }
    }

    @Override
    public void startRecording() {
        initEngine();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long timeUs = 0;
        for (int i = 0; i < mTotalFrameNum; i++) {
            renderFrame();
            EGLExt.eglPresentationTimeANDROID(getEGLDisplay(), getEGLSurface(), timeUs * 1000);
            EGL14.eglSwapBuffers(getEGLDisplay(), getEGLSurface());
            info.presentationTimeUs = timeUs;
            encodeSampleData(mVideoTrackIndex, -1, true, info);
            timeUs += 1000000L / mFrameRate;
        }
        info.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        encodeSampleData(mVideoTrackIndex, -1, true, info);
    }

    @Override
    public void destroy() {
        super.destroy();
    }
}
