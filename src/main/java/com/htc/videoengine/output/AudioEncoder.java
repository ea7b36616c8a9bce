/*
 * Feeds fixed-size audio frames into one track of a MediaEncoder as an output node. push copies
 * the caller's buffers into an encoder input buffer and queues it only when their total matches
 * the format's frame size; end queues one end-of-stream marker. The format is shared through
 * getInputFormat, so push checks whatever frame size callers have configured on it.
 */
package com.htc.videoengine.output;

import android.media.MediaCodec;

import com.htc.media.MediaEncoder;
import com.htc.videoengine.common.AudioFormat;
import com.htc.videoengine.common.Common;
import com.htc.videoengine.common.Node;
import com.htc.videoengine.interfaces.IAudioOutputNode;

import java.nio.ByteBuffer;

public class AudioEncoder extends Node implements IAudioOutputNode {

    private final MediaEncoder  mMediaEncoder;
    private final int           mTrackIndex;
    private final AudioFormat   mFormat;
    private boolean             mEOS;
    private long                mPts;
    private long                mPushCount;

    public AudioEncoder(MediaEncoder encoder, int trackIndex) {
        mFormat         = new AudioFormat();
        mEOS            = false;
        mPushCount      = 0;
        mMediaEncoder   = encoder;
        mTrackIndex     = trackIndex;
        mFormat.setFrameTime(20000);     // 50fps
    }

    @Override
    public void init() throws Exception {
    }

    @Override
    public void release() {
        mFormat.clearProperty();
        super.release();
    }

    @Override
    public Common.NodeType getNodeType() {
        return Common.NodeType.Output;
    }

    @Override
    public Common.MediaType getMediaType() {
        return Common.MediaType.Audio;
    }

    @Override
    public AudioFormat getInputFormat() {
        // Returns the live format object rather than a copy, so changes a caller makes to it
        // affect the size check in push.
        return mFormat;
    }

    @Override
    public void pause() throws Exception {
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
                // An index of -1 is passed because no input buffer is dequeued for the marker.
                // mEOS is set before the call, so a failure is printed and not retried.
                mMediaEncoder.encodeSampleData(mTrackIndex, -1, false, info);
            } catch( Exception ex ) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void setMute(boolean isMute) {
    }

    @Override
    public void push(long presentationTimeUs, ByteBuffer[] inputBuffer) throws Exception {
        mPushCount++;

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.presentationTimeUs = presentationTimeUs;

        ByteBuffer[] inputBufferPool = mMediaEncoder.getInputBufferPool(mTrackIndex);
        // Waits with the longest possible timeout, so push can block until the encoder frees an
        // input buffer for this track.
        int index = mMediaEncoder.getAvailableBufferIndex(mTrackIndex, Long.MAX_VALUE);
        ByteBuffer encoderBuffer = inputBufferPool[index];

        info.offset = encoderBuffer.position();

        int size = 0;
        boolean queued = false;
        try {
            for( ByteBuffer buffer : inputBuffer ) {
                size += buffer.remaining();
                // put consumes each source buffer, which leaves its remaining count at zero for
                // the caller. An overflow thrown here still reaches the finally block.
                encoderBuffer.put(buffer);
            }

            // For example, two 1920-byte inputs against a 3840-byte frame size are queued, while a
            // single 1920-byte input throws and the buffer is returned empty.
            if( size == mFormat.getFrameSize() ) {
                info.size = size;

                queued = true;
                mMediaEncoder.encodeSampleData(mTrackIndex, index, false, info);
                mPts = presentationTimeUs;
            } else {
                throw new Common.CommonException("AudioEncoder (" + getName() + ", " + getID() + ") buffer does not enough", -1);
            }
        } finally {
            if( !queued ) {
                // Hand the dequeued buffer back empty so the pool is not drained.
                info.size = 0;
                mMediaEncoder.encodeSampleData(mTrackIndex, index, false, info);
            }
        }
    }
}
