/*
 * Reads 32-bit integers through an 8-byte buffer whose byte order the caller can switch
 * (big-endian at first). It keeps a running count of the bytes consumed, but only bytes read
 * through readOrThrow are counted.
 */
package com.htc.photoenhancer.utility.exif;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Reads EXIF values in the stream's byte order, counting the bytes read. */
class CountedDataInputStream extends FilterInputStream {
    private final ByteBuffer mBuffer = ByteBuffer.allocate(8);
    private int mCount;

    CountedDataInputStream(InputStream in) {
        super(in);
        mBuffer.order(ByteOrder.BIG_ENDIAN);
    }

    public int getReadByteCount() {
        return mCount;
    }

    public void setByteOrder(ByteOrder order) {
        mBuffer.order(order);
    }

    public ByteOrder getByteOrder() {
        return mBuffer.order();
    }

    private void readOrThrow(byte[] b, int length) throws IOException {
        int off = 0;
        // Loops because read may return fewer bytes than asked; end of stream before length bytes
        // gives EOFException.
        while (off < length) {
            int n = read(b, off, length - off);
            if (n < 0) throw new EOFException();
            off += n;
        }
        // Counted only once all length bytes have arrived.
        mCount += length;
    }

    public int readInt() throws IOException {
        readOrThrow(mBuffer.array(), 4);
        // Rewinding makes getInt read from index 0 each time.
        mBuffer.rewind();
        return mBuffer.getInt();
    }

    public long readUnsignedInt() throws IOException {
        // Masking keeps the 32 bits as a non-negative long: bytes FF FF FF FF give -1 from readInt
        // and 4294967295 here.
        return readInt() & 0xffffffffL;
    }
}
