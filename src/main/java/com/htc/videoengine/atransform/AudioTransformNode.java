/*
 * Base class for audio transform nodes: it keeps the input buffers for each connected pin,
 * collects a media-library filter's output through the Adapter inner class, and recycles
 * ByteBuffers. Subclasses create their processor in prepare(), connect an Adapter to it, push pin
 * buffers in during transform(), and read back mBufferList and mBufferSize. dequeueBuffer takes
 * buffers from the node's own pool first, then from a static pool shared by all instances, then
 * allocates new ones. release() moves the node's pooled and pending buffers into the shared pool.
 * A static instance count, kept under the shared pool's lock, empties the shared pool when the
 * last instance is finalized.
 */
package com.htc.videoengine.atransform;

import android.util.SparseArray;

import com.htc.media.interfaces.IAudioFilter;
import com.htc.videoengine.common.AudioFormat;
import com.htc.videoengine.common.Common;
import com.htc.videoengine.common.Node;
import com.htc.videoengine.interfaces.IAudioTransformNode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An audio transform node.
 */
public abstract class AudioTransformNode extends Node implements IAudioTransformNode
{
    /**
     * Number of live instances; read and written only while holding the lock on mBufferGlobePool.
     */
    private static int mInstantCount = 0;
    /**
     * Shared by all nodes; it also serves as the lock for mInstantCount.
     */
    private static final LinkedList<ByteBuffer> mBufferGlobePool = new LinkedList<ByteBuffer>();

    /**
     * Input buffer array and declared size that setInputBuffer stores for one pin.
     */
    protected static class Buffer
    {
        ByteBuffer[] mBuffers;
        int mSize;
    }

    /**
     * Filter sink: each call copies count bytes into a pooled buffer, appends it to mBufferList
     * and adds count to mBufferSize. The pin id and pts are ignored, and it always returns true.
     */
    protected class Adapter implements IAudioFilter
    {
        @Override
        public boolean process(int inputPinID, long pts, byte[] input, int offset, int count)
        {
            ByteBuffer buffer = dequeueBuffer(count);
            buffer.put(input, offset, count);
            // Rewinds after the put so readers see the bytes just copied; dequeueBuffer has
            // already set the limit to count, so remaining() equals count.
            buffer.position(0);

            mBufferList.add(buffer);
            mBufferSize += count;
            return true;
        }
    }

    /**
     * Target format from setTargetOutputFormat; frame size, frame time and size-to-time conversion
     * all come from it.
     */
    protected AudioFormat mFormat;
    protected long mDuration;
    /**
     * Set whenever the pin set changes; only release() clears it here.
     */
    protected boolean mPinChange;

    /**
     * Keyed by pin id; a pin is connected exactly when its key is present.
     */
    protected SparseArray<Buffer> mPinBufferMap = new SparseArray<Buffer>();

    /**
     * Total bytes held in mBufferList; transform() expects it to reach one frame.
     */
    protected int mBufferSize = 0;
    protected final ArrayList<ByteBuffer> mBufferList = new ArrayList<ByteBuffer>(5);

    /**
     * Per-node free list of buffers, guarded by its own lock.
     */
    protected final ArrayList<ByteBuffer> mBufferPool = new ArrayList<ByteBuffer>(3);

    public AudioTransformNode()
    {
        synchronized (mBufferGlobePool)
        {
            mInstantCount ++;
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        synchronized (mBufferGlobePool)
        {
            mInstantCount --;
            // The shared pool is emptied only when the last instance goes, so buffers stay
            // available while any node exists.
            if (mInstantCount == 0)
            {
                mBufferGlobePool.clear();
            }
        }

        super.finalize();
    }

    protected static void enqueueGlobeBuffer(ByteBuffer buffer)
    {
        synchronized (mBufferGlobePool)
        {
            mBufferGlobePool.add(buffer);
        }
    }

    /**
     * First-fit search that returns the first pooled buffer with capacity of at least count, set
     * to position 0 and limit count. For example, a 4096-byte buffer requested for 1024 comes back
     * with 1024 remaining. If none fits, a new heap buffer of exactly count bytes is allocated.
     */
    protected static ByteBuffer dequeueGlobeBuffer(int count)
    {
        ByteBuffer buffer = null;

        synchronized (mBufferGlobePool)
        {
            Iterator<ByteBuffer> iter = mBufferGlobePool.iterator();

            while(iter.hasNext())
            {
                buffer = iter.next();

                /*
                 * Find the first byte buffer which
                 * has size large enough
                 */
                if (buffer.capacity() >= count)
                {
                    iter.remove();
                    buffer.position(0);
                    buffer.limit(count);
                    return buffer;
                }
            }
        }

        /* Make a new one */

        try
        {
            buffer = ByteBuffer.allocate(count);
            buffer.limit(count);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            buffer = ByteBuffer.allocate(count);
        }

        return buffer;
    }
    @Override
    public Common.NodeType getNodeType()
    {
        return Common.NodeType.Transform;
    }
    @Override
    public Common.MediaType getMediaType()
    {
        return Common.MediaType.Audio;
    }
    @Override
    public void setTargetOutputFormat(AudioFormat format) throws Exception
    {
        mFormat = format;
    }

    @Override
    public void setInput(int pinID) throws Common.CommonException
    {
        // Connecting a pin that is already connected is rejected; resetPin must remove it first.
        if (mPinBufferMap.get(pinID) != null)
        {
            throw new Common.CommonException("Pin is occupied", -1);
        }

        // The new Buffer has null mBuffers until setInputBuffer is called.
        Buffer buffer = new Buffer();
        mPinBufferMap.put(pinID, buffer);

        mPinChange = true;
    }

    @Override
    public void setInputBuffer(int pinID, ByteBuffer[] buffers, int size)
            throws Exception
    {
        Buffer buffer = mPinBufferMap.get(pinID);
        if (buffer == null)
        {
            throw new Common.CommonException("Pin is not set", -1);
        }

        // Stores the caller's array reference, so its buffers must stay untouched until transform
        // consumes them.
        buffer.mBuffers = buffers;
        buffer.mSize = size;
    }

    @Override
    public void getConnectedPins(List<Integer> pinIdList)
    {
        // Cleared first so the list holds only the connected pins, in SparseArray's ascending key
        // order.
        pinIdList.clear();

        for (int i = 0; i < mPinBufferMap.size(); i++)
        {
            pinIdList.add(mPinBufferMap.keyAt(i));
        }
    }

    @Override
    public void resetPin(int pinID)
    {
        mPinBufferMap.remove(pinID);

        mPinChange = true;
    }

    @Override
    public void resetAllPins()
    {
        mPinBufferMap.clear();

        mPinChange = true;
    }

    public void setDuration(long duration)
    {
        mDuration = duration;
    }

    @Override
    public long getDuration()
    {
        return mDuration;
    }

    @Override
    public void prepare()
    {
    }

    @Override
    public void release()
    {
        // Both the free pool and any output still pending in mBufferList are handed to the shared
        // pool for reuse by other nodes.
        for (ByteBuffer buffer : mBufferPool)
        {
            enqueueGlobeBuffer(buffer);
        }

        for (ByteBuffer buffer : mBufferList)
        {
            enqueueGlobeBuffer(buffer);
        }

        mPinBufferMap.clear();
        mPinChange = false;
        super.release();
    }

    @Override
    public void clean() throws Common.CommonException
    {
    }

    @Override
    public boolean isCriticalResource()
    {
        return false;
    }

    @Override
    public boolean isSuspendable()
    {
        return false;
    }

    /**
     * Returns a buffer to this node's free list, where dequeueBuffer can hand it out again.
     */
    protected void enqueueBuffer(ByteBuffer buffer)
    {
        synchronized (mBufferPool)
        {
            mBufferPool.add(buffer);
        }
    }

    /**
     * Looks in this node's pool first, using the same first-fit rule as the shared pool.
     */
    protected ByteBuffer dequeueBuffer(int count)
    {
        ByteBuffer buffer = null;

        synchronized (mBufferPool)
        {
            mBufferPool.iterator();

            Iterator<ByteBuffer> iter = mBufferPool.iterator();

            while(iter.hasNext())
            {
                buffer = iter.next();

                /*
                 * Find the first byte buffer which
                 * has size large enough
                 */
                if (buffer.capacity() >= count)
                {
                    iter.remove();
                    buffer.position(0);
                    buffer.limit(count);
                    return buffer;
                }
            }
        }

        /* Make a new one */

        try
        {
            // Requests at least one frame from the shared pool so the buffer can later serve a
            // full frame. For example, with a 4096-byte frame and count 512, a buffer of capacity
            // 4096 or more comes back with limit 512.
            buffer = AudioTransformNode.dequeueGlobeBuffer(Math.max(mFormat.getFrameSize(), count));
            buffer.limit(count);

        }
        catch (Exception e)
        {
            e.printStackTrace();

            buffer = ByteBuffer.allocate(count);
        }

        return buffer;
    }
}
