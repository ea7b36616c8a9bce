/*
 * Mixes several input pins into one output stream with an AudioMixer. mPinMap maps each node pin
 * id to the mixer pin returned by addInputPin, and resetPin and resetAllPins remove the mixer pins
 * before dropping the node pins. transform() feeds each mapped pin's buffers into the mixer and
 * requires every pin to supply exactly one frame. It then takes the single mixed frame that the
 * Adapter collected. prepare() must run before any setInput, because setInput calls the mixer that
 * prepare() creates.
 */
package com.htc.videoengine.atransform;

import android.util.SparseIntArray;

import com.htc.media.audio.AudioMixer;
import com.htc.videoengine.common.Common;
import com.htc.videoengine.interfaces.IAudioTransformNode;

import java.nio.ByteBuffer;

public class Mix extends AudioTransformNode
{
    private AudioMixer mAudioMixer;
    private final Adapter mAdapter = new Adapter();
    /**
     * Maps node pin id to mixer pin id; -1 serves as the lookup default meaning the pin is not
     * mapped.
     */
    private final SparseIntArray mPinMap = new SparseIntArray();

    public Mix()
    {
        this.setName("Mix");
    }

    @Override
    public void prepare()
    {
        mAudioMixer = AudioMixer.create(
                mFormat.getSampleRate(),
                mFormat.getChannelCount());

        mAudioMixer.connectOuputFilter(mAdapter, 0);

        super.prepare();
    }

    @Override
    public void setInput(int pinID) throws Common.CommonException
    {
        // An already mapped node pin keeps its mixer pin; the base setInput still throws if the
        // node pin is occupied.
        if (mPinMap.get(pinID, -1) == -1)
        {
            mPinMap.put(pinID, mAudioMixer.addInputPin());
        }

        super.setInput(pinID);
    }

    @Override
    public void resetPin(int pinID)
    {
        if (mPinMap.get(pinID, -1) != -1)
        {
            mAudioMixer.removePin(mPinMap.get(pinID));
            // Uses indexOfKey to find the entry looked up just above and removes it.
            mPinMap.removeAt(mPinMap.indexOfKey(pinID));
        }

        super.resetPin(pinID);
    }

    @Override
    public void resetAllPins()
    {
        // Every mixer pin is removed before both the map and the base pin table are cleared.
        for (int i = 0; i < mPinMap.size(); i ++)
        {
            final int id = mPinMap.keyAt(i);
            final int pin = mPinMap.get(id);

            mAudioMixer.removePin(pin);
        }

        mPinMap.clear();

        super.resetAllPins();
    }

    @Override
    public void clean() throws Common.CommonException
    {
        mAudioMixer.flush();
    }

    @Override
    public void transform(long pts, IAudioTransformNode.TransformCallback transformCallback) throws Exception
    {
        // Visits pins in ascending node pin id order; a mapped pin without input buffers makes the
        // whole transform throw.
        for (int i = 0; i < mPinMap.size(); i ++)
        {
            final int id = mPinMap.keyAt(i);
            final int pin = mPinMap.get(id);

            if (mPinBufferMap.get(id).mBuffers == null)
            {
                throw new Common.CommonException("Mix ("
                        + this.getName() + ", " + this.getID()
                        + ") pin " + id
                        + " buffer does not exist", -1);
            }

            int outputBufferSize = 0;
            long inputPts = pts;

            for (ByteBuffer buffer : mPinBufferMap.get(id).mBuffers)
            {
                if (buffer != null)
                {
                    outputBufferSize += buffer.remaining();
                    // Each pin restarts from pts, and each process call gets pts plus the time of
                    // that pin's bytes up to the end of the current buffer.
                    inputPts += mFormat.convertSizeToTime(buffer.remaining());
                    mAudioMixer.process(pin,
                            inputPts,
                            buffer.array(),
                            buffer.arrayOffset() + buffer.position(),
                            buffer.remaining());
                }
            }

            // Each pin must contribute exactly one frame.
            if (outputBufferSize != mFormat.getFrameSize())
            {
                throw new Common.CommonException("Mix ("
                        + this.getName() + ", " + this.getID()
                        + ") pin " + id
                        + " buffer does not enough, frame size: "
                        + mFormat.getFrameSize()
                        + " buffer size: " + outputBufferSize, -1);
            }
        }

        int outputBufferSize = 0;

        // After all pins are fed, the Adapter must have received exactly one mixed frame.
        if (mBufferSize != mFormat.getFrameSize())
        {
            throw new Common.CommonException("Mix ("
                    + this.getName() + ", " + this.getID()
                    + ") output buffer does not enough, frame size: "
                    + mFormat.getFrameSize()
                    + " buffer size: " + mBufferSize, -1);
        }

        ByteBuffer[] outputBuffers = mBufferList.toArray(new ByteBuffer[mBufferList.size()]);
        outputBufferSize = mBufferSize;

        for (ByteBuffer buffer : outputBuffers)
        {
            // Output buffers return to the pool at once and also go to the callback, which must be
            // done with them before the next transform reuses them.
            enqueueBuffer(buffer);
        }

        mBufferList.clear();
        mBufferSize = 0;

        transformCallback.callback(this, outputBuffers, outputBufferSize);
    }
}
