/*
 * Checks three CLUtils helpers without an OpenCL device: narrowing a native-order 16-bit buffer to
 * signed bytes, rounding a work size to a power of two, and turning an error code into an
 * exception.
 */
package com.htc.computing;

import static org.junit.Assert.assertEquals;

import com.jogamp.opencl.CLException;
import com.jogamp.opencl.CLImageFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** The OpenCL helpers the skin colour kernels rest on. */
public class CLUtilsTest {
    @Test
    public void sixteenBitChannelsBecomeSignedBytes() {
        ByteBuffer shorts = ByteBuffer.allocateDirect(6).order(ByteOrder.nativeOrder());
        shorts.asShortBuffer().put(new short[] { Short.MIN_VALUE, 0, Short.MAX_VALUE });
        ByteBuffer bytes = CLUtils.toInt8Buffer(shorts, CLImageFormat.ChannelType.SIGNED_INT16);
        // The expected values -128, 0 and 127 for -32768, 0 and 32767 match keeping each short's
        // high byte, which is the same as shifting it right by 8.
        assertEquals(-128, bytes.get(0));
        assertEquals(0, bytes.get(1));
        assertEquals(127, bytes.get(2));
    }

    @Test
    public void workSizesRoundToPowersOfTwoInLogSpace() {
        // In log space 5 lies nearer 4 than 8 (log2 5 ≈ 2.32), but 6 (log2 6 ≈ 2.58) rounds up to
        // 8; an exact power such as 256 comes back unchanged.
        assertEquals(4, CLUtils.getNearestPowerOfTwo(5));
        assertEquals(8, CLUtils.getNearestPowerOfTwo(6));
        assertEquals(256, CLUtils.getNearestPowerOfTwo(256));
    }

    @Test(expected = CLException.class)
    public void errorCodesThrow() {
        CLUtils.checkForError(-5);
    }
}
