/*
 * Wraps an OpenCL 2D image handle with its format, size, row pitch and memory flags. createImage2D
 * makes the image through the JOCL binding and checks the returned status. read copies the full
 * image into a new direct byte buffer sized from the channel count and element size. release frees
 * the handle and zeroes it, so a second call does nothing.
 */
package com.htc.computing;

import android.graphics.Point;

import com.jogamp.common.nio.Buffers;
import com.jogamp.common.nio.PointerBuffer;
import com.jogamp.opencl.CLImageFormat;
import com.jogamp.opencl.llb.CL;
import com.jogamp.opencl.util.CLUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class CLImage2D {

    private final long mMemFlags;
    private final CLImageFormat mImageFormat;
    private final Point mImageSize;
    private long mImageHandle;
    private final long mRowPitch;

    protected CLImage2D(final CLImageFormat imageFormat, final Point size, final long rowPitch, final long memFlags, final long handle) {
        mImageSize = new Point();
        mImageHandle = 0;

        mImageFormat = imageFormat;
        mMemFlags = memFlags;
        mImageHandle = handle;

        // Coordinates are copied, so later changes to the caller's Point leave the stored size
        // alone.
        mImageSize.set(size.x, size.y);
        mRowPitch = rowPitch;
    }

    public static CLImage2D createImage2D(final CL cl, final long context, final CLImageFormat imageFormat, final Point size, final long rowPitch, final long memFlags, final Buffer host_ptr) {
        final IntBuffer status = Buffers.newDirectIntBuffer(1);
        status.rewind();
        final long handle = cl.clCreateImage2D(context, memFlags, imageFormat.getFormatImpl(), size.x, size.y, rowPitch, host_ptr, status);
        CLUtils.checkForError(status.get());

        final CLImage2D image = new CLImage2D(imageFormat,
                                              size,
                                              rowPitch,
                                              memFlags,
                                              handle);

        return image;
    }

    public ByteBuffer read(final CL cl, final long commandQueue) {
        // clEnqueueReadImage takes three-element origin and region arrays even for a 2D image; the
        // origin is all zero and the region depth must be 1.
        final PointerBuffer origin = PointerBuffer.allocateDirect(3);
        final PointerBuffer region = PointerBuffer.allocateDirect(3);

        origin.rewind();
        origin.put(0L)
              .put(0L)
              .put(0L);
        origin.rewind();

        region.rewind();
        region.put(1L * getWidth())
              .put(1L * getHeight())
              .put(1L)
        ;
        region.rewind();

        // One channel is assumed unless the order names two or four channels. RGB takes only packed
        // types, whose element holds the whole pixel.
        int c = 1;
        final CLImageFormat.ChannelOrder order = getImageFormat().getImageChannelOrder();
        if (CLImageFormat.ChannelOrder.RGBA.equals(order)
                || CLImageFormat.ChannelOrder.BGRA.equals(order)
                || CLImageFormat.ChannelOrder.ARGB.equals(order)) {
            c = 4;
        } else if (CLImageFormat.ChannelOrder.RG.equals(order)
                || CLImageFormat.ChannelOrder.RA.equals(order)) {
            c = 2;
        }

        // Size is width × height × channels × bytes per element; for example, a 640×480 RGBA image
        // whose element size is 1 byte needs 640 × 480 × 4 × 1 = 1,228,800 bytes.
        final ByteBuffer ptr = Buffers.newDirectByteBuffer(1 * getWidth() * getHeight() * c * CLUtils.getElementBytes(getImageFormat().getImageChannelDataType()));
        ptr.rewind();

        // The read blocks, so the buffer is filled on return; the host row pitch passed is one
        // tightly packed row, width × channels × element bytes, not the image's own stored row
        // pitch.
        final int error = cl.clEnqueueReadImage(commandQueue,
                                                getHandle(),
                                                CLUtil.clBoolean(true),
                                                origin,
                                                region,
                                                1 * getWidth() * c * CLUtils.getElementBytes(getImageFormat().getImageChannelDataType()),
                                                0,
                                                ptr,
                                                0,
                                                null,
                                                null);
        CLUtils.checkForError(error);

        return ptr;
    }

    public void release(final CL cl) {
        if (mImageHandle != 0) {
            final int error = cl.clReleaseMemObject(mImageHandle);
            CLUtils.checkForError(error);
            // Zeroing the handle makes repeat release calls skip the native call and makes
            // getHandle return 0 afterwards.
            mImageHandle = 0;
        }
    }

    public long getHandle() {
        return mImageHandle;
    }

    public int getWidth() {
        return mImageSize.x;
    }

    public int getHeight() {
        return mImageSize.y;
    }

    public long getRowPitch() {
        return mRowPitch;
    }

    public CLImageFormat getImageFormat() {
        return mImageFormat;
    }

    /**
     * Returns a copy, so callers cannot change the stored size.
     */
    public Point getImageSize() {
        return new Point(mImageSize);
    }

}
