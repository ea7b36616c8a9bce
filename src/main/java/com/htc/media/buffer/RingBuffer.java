/*
 * Stores bytes in a fixed 0x40000-byte circular array: put writes from pos with wrap-around,
 * getDataSize measures the distance from readPos to pos, and read passes the array to
 * Native.readBuffer, which returns the new read position.
 */
package com.htc.media.buffer;

import com.htc.media.Native;

public class RingBuffer {

    private byte[] buffer = new byte[0x40000];
    private int pos = 0;
    private int readPos = 0;
    private int accumPos = 0;

    public void setReadPos(int readPos) {
        this.readPos = readPos;
    }

    public int getDataSize() {
        // Wrapped case: readPos 0x3FFF0 and pos 0x10 give 0x20 bytes.
        return pos >= readPos ? pos - readPos : buffer.length - readPos + pos;
    }

    public void reset() {
        pos = 0;
    }

    public void put(byte[] data, int offset, int size) {

        int p = 0;
        int len = size + offset;
        for (int i = offset; i < len; i++) {
            p = pos;
            if (p >= buffer.length)
                p -= buffer.length;
            pos = p + 1;
            accumPos++;
            buffer[p] = data[i];
        }
    }

    public void read(byte[] data, int size) {
        readPos = Native.readBuffer(buffer, data, buffer.length, readPos, size);
    }
}
