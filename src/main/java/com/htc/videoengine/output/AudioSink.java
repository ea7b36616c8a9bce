/*
 * Plays fixed-size PCM frames through an AudioRenderer as an output node. Playback starts lazily:
 * the first push after construction, pause, clear or end applies the volume that the mute flag
 * implies and calls play. mPlay tracks that state. Each push writes every buffer straight to the
 * renderer and only then checks the total against the format's frame size.
 */
package com.htc.videoengine.output;

import com.htc.media.audio.AudioRenderer;
import com.htc.videoengine.common.AudioFormat;
import com.htc.videoengine.common.Common;
import com.htc.videoengine.common.Node;
import com.htc.videoengine.interfaces.IAudioOutputNode;

import java.nio.ByteBuffer;

public class AudioSink extends Node implements IAudioOutputNode {

    private final AudioRenderer mAudioRenderer;
    private final AudioFormat   mFormat;
    private boolean             mPlay;
    private boolean             mMute;
    private long                mPts;
    private long                mPushCount;
    private float               mLeftVolume;
    private float               mRightVolume;

    public AudioSink(int sampleRate, int channelCount) {
        mFormat             = new AudioFormat();
        mAudioRenderer      = AudioRenderer.create(sampleRate, channelCount);
        mPlay               = false;
        mMute               = false;
        mPushCount          = 0;
        mLeftVolume         = 1.0F;
        mRightVolume        = 1.0F;

        mFormat.setEncodeBits(2);
        mFormat.setSampleRate(sampleRate);
        mFormat.setChannelCount(channelCount);
    }

    @Override
    public void init() throws Exception {
    }

    @Override
    public void release() {
        mFormat.clearProperty();
        mAudioRenderer.release();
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
        return mFormat;
    }

    @Override
    public void pause() throws Exception {
        mAudioRenderer.pause();
        mPlay = false;
    }

    @Override
    public void clear() {
        mAudioRenderer.flush();
        mAudioRenderer.pause();
        mPlay = false;
    }

    @Override
    public void end() {
        // Silences output before stopping. The mute flag is left unchanged, so the next push
        // restores the volume that the flag implies.
        mAudioRenderer.setStereoVolume(0, 0);
        mAudioRenderer.stop();
        mPlay = false;
    }

    @Override
    public void setMute(boolean isMute) {
        mMute = isMute;
        // Takes effect at once, even when not playing. push applies the same choice again when
        // playback restarts.
        if( mMute ) {
            mAudioRenderer.setStereoVolume(0, 0);
        } else {
            mAudioRenderer.setStereoVolume(mLeftVolume, mRightVolume);
        }
    }

    @Override
    public void push(long presentationTimeUs, ByteBuffer[] inputBufferPool) throws Exception {
        mPts = presentationTimeUs;
        mPushCount++;

        if( !mPlay ) {
            if( mMute ) {
                mAudioRenderer.setStereoVolume(0, 0);
            } else {
                mAudioRenderer.setStereoVolume(mLeftVolume, mRightVolume);
            }

            mAudioRenderer.play();
            mPlay = true;
        }

        int     size = 0;

        for( ByteBuffer buffer : inputBufferPool ) {
            size += buffer.remaining();
            // Reads the backing array directly, so each buffer must be array-backed and writable.
            // Positions are not advanced, which keeps remaining correct for the size sum.
            mAudioRenderer.write(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
        }

        // The check runs after the data has been written, so a mismatched frame has already
        // reached the renderer when this throws.
        if( size != mFormat.getFrameSize() ) {
            throw new Common.CommonException("AudioSink (" + getName() + ", " + getID() + ") buffer does not match", -1);
        }
    }
}
