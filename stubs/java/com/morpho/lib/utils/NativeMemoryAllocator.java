// Stand-in for the Morpho SDK's native memory allocator (com.morpho.lib.utils): direct byte buffers.
package com.morpho.lib.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NativeMemoryAllocator {
    public static ByteBuffer allocateBuffer(int size) {
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }

    /** Direct buffers are freed by the garbage collector here. */
    public static void freeBuffer(ByteBuffer buffer) {
    }
}
