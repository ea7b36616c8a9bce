/*
 * Wraps a single-input AudioEffect from the media library as an audio transform node. prepare()
 * builds the effect for this node's begin time and frame-rounded duration, and wires the effect's
 * output into the inherited Adapter, so every block the effect emits lands in mBufferList and
 * mBufferSize. transform() feeds the buffers set on pin 0 into the effect and checks that exactly
 * one frame went in and one came out. It then returns the output buffers to the node's pool and
 * hands them to the callback. mFormat must be set before prepare(), and pin 0 must be set and fed
 * before transform().
 */
package com.htc.videoengine.atransform;

import com.htc.media.audio.AudioEffect;
import com.htc.videoengine.common.Common;
import com.htc.videoengine.interfaces.IAudioTransformNode;

import java.nio.ByteBuffer;

class AudioEffectImp extends AudioTransformNode
{
    /**
     * Created in prepare(); clean() and transform() call it, so prepare() has to run first.
     */
    protected AudioEffect mAudioEffect;
    /**
     * Sink for the effect's output: collects the processed bytes into this node's mBufferList and
     * mBufferSize.
     */
    protected final Adapter mAdapter = new Adapter();
    protected AudioEffect.EffectType mEffectType = AudioEffect.EffectType.None;

    /**
     * Pin id the effect returned for its one input, which is not the same as the node's pin 0.
     */
    protected int mInputPin = 0;
    /**
     * Start time passed to AudioEffect.create; nothing here changes it from 0.
     */
    protected long mBeginTime = 0;

    public AudioEffectImp(AudioEffect.EffectType effectType)
    {
        mEffectType = effectType;
        this.setName(mEffectType.toString());
    }

    @Override
    public void prepare()
    {
        long duration = this.getDuration();
        // Rounds the duration up to a whole number of frames. For example, duration 1050 with
        // frame time 100 leaves remainder 50, so 50 is added to give 1100; an exact multiple is
        // left unchanged.
        if (duration % mFormat.getFrameTime() != 0)
        {
            duration += mFormat.getFrameTime() - (duration % mFormat.getFrameTime());
        }

        mAudioEffect = AudioEffect.create(
                mBeginTime,
                duration,
                mEffectType,
                mFormat.getSampleRate(),
                mFormat.getChannelCount());

        // The input pin must exist before transform() calls process on it.
        mInputPin = mAudioEffect.addInputPin();
        mAudioEffect.connectOuputFilter(mAdapter, 0);

        super.prepare();
    }

    @Override
    public void setInput(int pinID) throws Common.CommonException
    {
        // Only pin 0 is accepted because the effect has a single input.
        if (pinID != 0)
        {
            throw new Common.CommonException("Pin does not exist", -1);
        }

        super.setInput(pinID);
    }

    @Override
    public void clean() throws Common.CommonException
    {
        mAudioEffect.flush();
    }

    @Override
    public void transform(long pts, IAudioTransformNode.TransformCallback transformCallback) throws Exception
    {
        // A freshly set pin has null mBuffers until setInputBuffer is called for it.
        if (mPinBufferMap.get(0).mBuffers == null)
        {
            throw new Common.CommonException("AudioEffectImp ("
                    + this.getName() + ", " + this.getID()
                    + ") pin 0 buffer does not exist", -1);
        }

        int outputBufferSize = 0;
        long inputPts = pts;

        // Null entries are skipped. Each buffer is passed through its backing array, so input
        // buffers must be array-backed, and their positions are not advanced.
        for (ByteBuffer buffer : mPinBufferMap.get(0).mBuffers)
        {
            if (buffer != null)
            {
                outputBufferSize += buffer.remaining();
                // The timestamp is advanced before the call, so each process call gets pts plus
                // the time of all bytes up to the end of that buffer.
                inputPts += mFormat.convertSizeToTime(buffer.remaining());
                mAudioEffect.process(mInputPin, 
                        inputPts, 
                        buffer.array(), 
                        buffer.arrayOffset() + buffer.position(), 
                        buffer.remaining());
            }
        }

        // The input must add up to exactly one frame; the effect has already consumed it by the
        // time this throws.
        if (outputBufferSize != mFormat.getFrameSize())
        {
            throw new Common.CommonException("AudioEffectImp ("
                    + this.getName() + ", " + this.getID()
                    + ") pin 0 buffer does not enough, frame size: "
                    + mFormat.getFrameSize()
                    + " buffer size: " + outputBufferSize, -1);
        }

        // The Adapter fills mBufferSize synchronously during the process calls above, so the
        // output must also total one frame.
        if (mBufferSize != mFormat.getFrameSize())
        {
            throw new Common.CommonException("AudioEffectImp ("
                    + this.getName() + ", " + this.getID()
                    + ") output buffer does not enough, frame size: "
                    + mFormat.getFrameSize()
                    + " buffer size: " + mBufferSize, -1);
        }

        ByteBuffer[] outputBuffers = mBufferList.toArray(new ByteBuffer[mBufferList.size()]);
        outputBufferSize = mBufferSize;

        for (ByteBuffer buffer : outputBuffers)
        {
            // Output buffers go back to the pool right away and also go to the callback, so the
            // callback must be done with them before the next transform reuses them.
            enqueueBuffer(buffer);
        }

        // Reset so the next transform starts with an empty output list.
        mBufferList.clear();
        mBufferSize = 0;

        transformCallback.callback(this, outputBuffers, outputBufferSize);
    }
}
