package com.htc.media;

/**
 * Buffer helpers of the media readers.
 */
public final class Native {
    private Native() {
    }

    /**
     * Copies size bytes from the ring buffer (of bufferLength bytes) starting at readPos into
     * data, wrapping at the end, and returns the read position after them.
     */
    public static int readBuffer(byte[] buffer, byte[] data, int bufferLength, int readPos, int size) {
        int first = Math.min(size, bufferLength - readPos);
        System.arraycopy(buffer, readPos, data, 0, first);
        System.arraycopy(buffer, 0, data, first, size - first);
        int pos = readPos + size;
        return pos >= bufferLength ? pos - bufferLength : pos;
    }
}
