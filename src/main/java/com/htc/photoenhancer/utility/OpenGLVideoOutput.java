/*
 * Drives one recording pass: start() runs init, then the subclass's startRecording, then destroy
 * in a finally block, so the encoder and EGL objects are released even when drawing throws. init
 * reads the size, frame-rate and bit-rate fields once to build the encoder format, so their
 * setters only take effect before init. The EGL display, context and surface fields are shared
 * with subclasses: init makes the context current on the calling thread, so startRecording's GL
 * calls must come from that thread. destroy resets the fields to the EGL "no" values.
 */
package com.htc.photoenhancer.utility;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.Log;

import com.htc.media.MediaEncoder;

import java.io.IOException;

/**
 * Records what a subclass draws with OpenGL ES 2 into an H.264 MP4 file: init() makes an EGL
 * window surface on the encoder's input surface, startRecording() draws and hands each frame to
 * encodeSampleData, destroy() releases the encoder and EGL.
 */
public abstract class OpenGLVideoOutput {
    private static final String TAG = "OpenGLVideoOutput";
    /**
     * Asked for in the config attributes so that the chosen config can render into the encoder's
     * input surface.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private final String mFilePath;
    /**
     * Defaults of 1280 x 720 at 30 fps and 5,000,000 bits per second.
     */
    private int mOutputWidth = 1280;
    private int mOutputHeight = 720;
    private int mFrameRate = 30;
    private int mBitRate = 5000000;
    /**
     * Not read by this class itself, only stored and returned through its accessors.
     */
    private int mTotalFrameCount;
    private MediaEncoder mEncoder;
    /**
     * Stays -1 until init adds the video track; subclasses pass it to encodeSampleData.
     */
    protected int mVideoTrackIndex = -1;
    /**
     * Starting at EGL_NO_DISPLAY lets destroy skip EGL teardown when init never obtained a
     * display.
     */
    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

    public OpenGLVideoOutput(String filePath) {
        mFilePath = filePath;
    }

    /** Draws every frame and passes it on with encodeSampleData, ending with an end-of-stream buffer. */
    public abstract void startRecording();

    /** Records the whole video into the file. */
    public void start() throws IOException {
        init();
        try {
            startRecording();
        } finally {
            // Runs whether startRecording returns or throws.
            destroy();
        }
    }

    public void init() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", mOutputWidth, mOutputHeight);
        // A surface colour format means frames arrive through the encoder's input Surface rather
        // than as filled byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        // The interval is in seconds, so a key frame comes at least once a second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        mEncoder = new MediaEncoder(mFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mVideoTrackIndex = mEncoder.addTrack(format);
        android.view.Surface input = mEncoder.getInputSurface(mVideoTrackIndex);

        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major version goes to index 0 of the array and the minor version to index 1.
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            throw new IOException("eglInitialize failed");
        }
        // Asks for 8-bit RGB that is ES 2 renderable and recordable; the list must end with
        // EGL_NONE.
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // At most one config is requested; a count of 0 means none matched.
        if (!EGL14.eglChooseConfig(mEGLDisplay, attribs, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new IOException("no recordable EGL config");
        }
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], input, new int[] {EGL14.EGL_NONE}, 0);
        // Binds the context to the calling thread, so every later GL call must come from this
        // thread.
        EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
        // The encoder is started only after the EGL surface on its input exists.
        mEncoder.start();
    }

    /** Drains what the encoder has made of the frames so far into the file (fromSurface: frames came by EGL). */
    protected void encodeSampleData(int trackIndex, int bufferIndex, boolean fromSurface, MediaCodec.BufferInfo info) {
        try {
            mEncoder.encodeSampleData(trackIndex, bufferIndex, fromSurface, info);
        } catch (InterruptedException e) {
            Log.w(TAG, "encodeSampleData interrupted", e);
            // Restores the interrupt flag, which catching the exception cleared, so callers can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }

    protected void destroy() {
        // The encoder is released before the EGL objects are torn down.
        if (mEncoder != null) {
            mEncoder.release();
            mEncoder = null;
        }
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinds the surface and context first, so they are not current when destroyed.
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglTerminate(mEGLDisplay);
        }
        // Resetting the fields makes a second destroy call skip EGL teardown.
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLSurface = EGL14.EGL_NO_SURFACE;
    }

    /**
     * The display and surface are the pair eglSwapBuffers takes to hand a drawn frame to the
     * encoder.
     */
    public EGLDisplay getEGLDisplay() { return mEGLDisplay; }
    public EGLSurface getEGLSurface() { return mEGLSurface; }
    public int getOutputWidth() { return mOutputWidth; }
    public void setOutputWidth(int width) { mOutputWidth = width; }
    public int getOutputHeight() { return mOutputHeight; }
    public void setOutputHeight(int height) { mOutputHeight = height; }
    public int getFrameRate() { return mFrameRate; }
    public void setFrameRate(int fps) { mFrameRate = fps; }
    public void setBitRate(int bitRate) { mBitRate = bitRate; }
    public int getTotalFrameCount() { return mTotalFrameCount; }
    public void setTotalFrameCount(int count) { mTotalFrameCount = count; }
    /** Milliseconds between two frames at the frame rate. */
    public int getFrameInterval() { return 1000 / mFrameRate; }
}
