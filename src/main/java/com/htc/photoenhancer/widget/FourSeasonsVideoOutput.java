/*
 * Renders the renderer's animation frame by frame onto an encoder surface to produce a video file.
 * The constructor fixes the output at 720x1280 for portrait or 1280x720 for landscape, at 30
 * frames per second. init prepares the renderer for that size, passes the frame rate to the native
 * side and derives the frame count. startRecording then draws, timestamps, swaps and encodes each
 * frame, sends end of stream, and destroys the output.
 */
package com.htc.photoenhancer.widget;

import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.matrix.MatrixJNILib;
import com.htc.photoenhancer.utility.OpenGLVideoOutput;

import java.io.IOException;

class FourSeasonsVideoOutput extends OpenGLVideoOutput {
    private FourSeasonsRenderer mRenderer = null;

    public FourSeasonsVideoOutput(FourSeasonsRenderer mRenderer, String saveFilePath)
    {
        super(saveFilePath);
        this.mRenderer = mRenderer;
        // Square sources count as landscape, because only a strictly greater height selects
        // portrait.
        boolean isPortrait = this.mRenderer.mEffectParam.getSrcBmpHeight() > this.mRenderer.mEffectParam.getSrcBmpWidth();
        this.setOutputWidth(isPortrait ? 720 : 1280);
        this.setOutputHeight(isPortrait ? 1280 : 720);
        this.setFrameRate(30);
        this.setBitRate(20000000);
    }

    @Override
    public void startRecording() {
        MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
        long sampleTimeInMs = 0;
        int totalFrameCount = this.getTotalFrameCount();
        int frameInterval = this.getFrameInterval();
        EGLDisplay eglDisplay = this.getEGLDisplay();
        EGLSurface eglSurface = this.getEGLSurface();

        // Each pass draws one frame with the renderer and then submits it to the encoder with its
        // timestamp.
        for ( int frameIndex = 0; frameIndex < totalFrameCount; frameIndex++ )
        {
            //prepare each frame, generate GL Buffers, do GL rendering
            this.mRenderer.onDrawFrame(null);
            //set output time
            sampleTimeInMs += frameInterval * 1000;
            EGLExt.eglPresentationTimeANDROID( eglDisplay, eglSurface, sampleTimeInMs * 1000 );
            // swap buffer
            EGL14.eglSwapBuffers( eglDisplay, eglSurface );

            // set bufferInfo to encoder 
            videoBufferInfo.presentationTimeUs = sampleTimeInMs;
            //encode
            encodeSampleData( mVideoTrackIndex, -1, true, videoBufferInfo );

            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d( "VideoOutput", "Encoding frame "+frameIndex+", "+sampleTimeInMs );
            }
        }
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            Log.d( "VideoOutput", "MediaEncoding done" );
        }
        //end of stream
        videoBufferInfo.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
        encodeSampleData( mVideoTrackIndex, -1, true, videoBufferInfo );

        // destroy also drops the renderer reference, so this output cannot record a second time.
        this.destroy();
    }

    @Override
    public void init() throws IOException
    {
        super.init();
        // Flags the renderer for setup and resizes it to the output size before any frame is
        // drawn.
        mRenderer.needSetup(true);
        mRenderer.onSurfaceChanged(null, this.getOutputWidth(), this.getOutputHeight());
        //set frame per second to JNI
        MatrixJNILib.setFPS(this.getFrameRate());
        // The frame count is the frame rate times the native total time in seconds, truncated; for
        // example, 30 fps and 4500 ms give 135 frames.
        this.setTotalFrameCount((int)(this.getFrameRate() * (MatrixJNILib.getTotalFrameTime()/1000.0f)));

    }

    @Override
    protected void destroy()
    {
        super.destroy();
        this.mRenderer = null;
    }
}
