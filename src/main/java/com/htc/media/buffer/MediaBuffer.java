/*
 * Carries one buffer's data, read offset, size, timestamp and end-of-stream flag, and hands it
 * back to its owners when release is called. A decoder with a buffer index, a source component and
 * a return callback can each be attached. release gives the index back to the decoder, asks the
 * source to output when rendering, and passes the ByteBuffer to the callback, in that order.
 */
package com.htc.media.buffer;

import android.util.Log;

import com.htc.media.interfaces.IMediaSource;
import com.htc.media.internal.MediaDecoder;

import java.nio.ByteBuffer;

public class MediaBuffer {
    public ByteBuffer byteBuffer = null;
    public int bufferIndex = -1;

    public long pts = 0;
    public boolean EOS = false;
    public int size = 0;
    public int offset = 0;
    public IMediaSource.BufferState bufferState = IMediaSource.BufferState.Not_Ready;
    public IReturnBufferCallback mReturnBufferCallback;
    private final Object releaseLock = new Object();
    private MediaDecoder mDecoder = null;
    private IMediaSource mSource = null;

    public interface IReturnBufferCallback {
        /**
         * @param buf
         *            the byte buffer being handed back on release
         */
        public void returnBuffer(ByteBuffer buf);
    }

    public void release(boolean render) throws IllegalStateException {
        // Repeated buffers skip the decoder release; the decoder link and index are cleared only
        // after a successful release, so a failure is logged and rethrown with both still set.
        if (mDecoder != null && bufferIndex >= 0 && bufferState != IMediaSource.BufferState.Repeated) {
            synchronized (releaseLock) {
                try {
                    mDecoder.releaseBuffer(bufferIndex, render);
                } catch (IllegalStateException e) {
                    Log.e("MediaBuffer", "IllegalStateException " + bufferIndex);
                    throw e;
                }
                mDecoder = null;
                bufferIndex = -1;
            }
        }

        // Output runs only when rendering a buffer that is not Repeated; mSource is never cleared
        // here, so each such call triggers it again.
        if (mSource != null && bufferState != IMediaSource.BufferState.Repeated && render) {
            mSource.outputToTarget();
        }

        // The callback and ByteBuffer are cleared after the hand-back, so a later release does not
        // return the same buffer twice.
        if (mReturnBufferCallback != null) {
            mReturnBufferCallback.returnBuffer(byteBuffer);
            mReturnBufferCallback = null;
            byteBuffer = null;
        }
    }

    public void setDecoder(MediaDecoder decoder) {
        mDecoder = decoder;
    }

    public void setSourceComponent(IMediaSource src) {
        mSource = src;
    }

    /**
     * Shallow copy: the ByteBuffer and callback are shared with buf, and mSource is not copied.
     * The state goes through valueOf of its name, yielding the same enum constant.
     */
    public void copy(MediaBuffer buf) {
        byteBuffer = buf.byteBuffer;
        bufferIndex = buf.bufferIndex;
        pts = buf.pts;
        EOS = buf.EOS;
        size = buf.size;
        offset = buf.offset;
        bufferState = IMediaSource.BufferState.valueOf(buf.bufferState.toString());
        mDecoder = buf.mDecoder;
        mReturnBufferCallback = buf.mReturnBufferCallback;
    }
}
