/*
 * Fills every element of an int or long buffer from index 0 up to its limit with one value, then
 * rewinds so reading starts at 0.
 */
package com.htc.nio;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

public class BufferUtils {
    public static void fill(IntBuffer buffer, int value) {
        ((Buffer) buffer).rewind();
        while (buffer.hasRemaining()) {
            buffer.put(value);
        }
        ((Buffer) buffer).rewind();
    }

    public static void fill(LongBuffer buffer, long value) {
        ((Buffer) buffer).rewind();
        while (buffer.hasRemaining()) {
            buffer.put(value);
        }
        ((Buffer) buffer).rewind();
    }
}
