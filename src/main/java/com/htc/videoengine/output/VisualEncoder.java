/*
 * Represents an encoder track's input Surface as a visual output node. The constructor takes the
 * Surface from the MediaEncoder and records its width, height, frame time and an RGB pixel format.
 * Nothing here draws or copies pixels: push only passes a presentation timestamp to the encoder
 * for the track. end sends one end-of-stream signal, and mEOS makes later calls do nothing.
 */
package com.htc.videoengine.output;

import android.media.MediaCodec;
import android.view.Surface;

import com.htc.media.MediaEncoder;
import com.htc.videoengine.common.Common;
import com.htc.videoengine.common.Node;
import com.htc.videoengine.common.VisualFormat;
import com.htc.videoengine.interfaces.IVisualOutputNode;

import javax.microedition.khronos.opengles.GL10;

public class VisualEncoder extends Node implements IVisualOutputNode {

    private final MediaEncoder  mMediaEncoder;
    private final int           mTrackIndex;
    private final VisualFormat  mFormat;
    private Surface             mSurface;
    private boolean             mEOS;

    private long                mPts;
    private long                mPushCount;

    private OnTargetChangeListener mOnTargetChangeListener;

    public VisualEncoder(MediaEncoder encoder, int trackIndex, int width, int height, long frameTime) {
        mFormat         = new VisualFormat();
        mEOS            = false;
        mPushCount      = 0;
        mMediaEncoder   = encoder;
        mTrackIndex     = trackIndex;

        // Runs before any listener can be registered, so no target-change callback fires here.
        setTarget(mMediaEncoder.getInputSurface(mTrackIndex), width, height, frameTime);
    }

    @Override
    public void setTargetChangeListener(OnTargetChangeListener listener) {
        mOnTargetChangeListener = listener;
    }

    @Override
    public void init() throws Exception {
    }

    @Override
    public void release() {
        // Drops the Surface reference, so getTarget returns null from here on.
        mSurface = null;
        mFormat.clearProperty();
        super.release();
    }

    private void setTarget(Surface surface, int width, int height, long frameTime) {
        mSurface = surface;
        mFormat.setWidth(width);
        mFormat.setHeight(height);
        mFormat.setFrameTime(frameTime);
        mFormat.setPixelFormat(GL10.GL_RGB);

        if( mOnTargetChangeListener != null ) {
            mOnTargetChangeListener.onTargetChange(this);
        }
    }

    @Override
    public Surface getTarget() {
        return mSurface;
    }

    @Override
    public Common.NodeType getNodeType() {
        return Common.NodeType.Output;
    }

    @Override
    public Common.MediaType getMediaType() {
        return Common.MediaType.Visual;
    }

    @Override
    public VisualFormat getInputFormat() {
        return mFormat;
    }

    @Override
    public void clear() {
    }

    @Override
    public void end() {
        if (!mEOS) {
            mEOS = true;
            try {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                info.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                // Uses index -1 with the flag set to true, as push does. Errors are printed rather
                // than thrown, and because mEOS is already set they are not retried.
                mMediaEncoder.encodeSampleData(mTrackIndex, -1, true, info);
            } catch( Exception ex ) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void push(long presentationTimeUs) throws Exception {
        mPts = presentationTimeUs;
        mPushCount++;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.presentationTimeUs = presentationTimeUs;
        // Only the timestamp is filled in. Size and offset stay at their defaults because no
        // buffer data passes through this node.
        mMediaEncoder.encodeSampleData(mTrackIndex, -1, true, info);
    }
}
