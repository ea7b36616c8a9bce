/*
 * Wraps an OpenCL memory-object handle with the flags and byte size it was created with. The
 * static factory creates the object through the low-level JOCL binding and checks the returned
 * status; read copies the whole buffer into host memory, and release frees the native object.
 */
package com.htc.computing;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opencl.llb.CL;

import java.nio.Buffer;
import java.nio.IntBuffer;

public class CLBuffer {

    private final long mHandle;
    private final long mBytesCount;
    private final long mMemFlags;

    protected CLBuffer(final long handle, final long memFlags, final long bytesCount) {
        mMemFlags = memFlags;
        mHandle = handle;
        mBytesCount = bytesCount;
    }

    public static CLBuffer createBuffer(final CL cl, final long context, final long bytesCount, final long memFlags, final Buffer host_ptr) {
        // The native call writes its status into this one-element direct buffer, which is read
        // back and checked before any wrapper is built.
        final IntBuffer status = Buffers.newDirectIntBuffer(1);
        status.rewind();
        final long handle = cl.clCreateBuffer(context, memFlags, bytesCount, host_ptr, status);
        CLUtils.checkForError(status.get());

        final CLBuffer buffer = new CLBuffer(handle, memFlags, bytesCount);

        return buffer;
    }

    /**
     * Reads from offset zero for the full byte count given at creation, so ptr needs room for that
     * many bytes; with blocking false the data may not yet be in ptr when this returns.
     */
    public Buffer read(final CL cl, final long commandQueue, final Buffer ptr, final boolean blocking) {
        final int error = cl.clEnqueueReadBuffer(commandQueue,
                                                 getHandle(),
                                                 CLUtils.clBoolean(blocking),
                                                 0,
                                                 1L * mBytesCount,
                                                 ptr,
                                                 0,
                                                 null,
                                                 null);
        CLUtils.checkForError(error);

        return ptr;
    }

    public long getHandle() {
        return mHandle;
    }

    public long getBytesCount() {
        return mBytesCount;
    }

    public void release(final CL cl) {
        // A zero handle means no native object to free.
        if (mHandle != 0) {
            final int error = cl.clReleaseMemObject(mHandle);
            CLUtils.checkForError(error);
        }
    }

}
