package com.htc.beat.ndk;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class) // the JNI library is loaded once per JVM, by the sandbox that other tests load it in
public class NativeHelperTest {
    @Test
    public void maskScalesTheAlphaOfEachPixel() {
        ByteBuffer mask = ByteBuffer.allocateDirect(2);
        mask.put(0, (byte) 0).put(1, (byte) 255);
        ByteBuffer rgba = ByteBuffer.allocateDirect(8);
        for (int i = 0; i < 8; i++) rgba.put(i, (byte) 200);
        assertEquals(0, NativeHelper.allocate(4));
        assertEquals(0, NativeHelper.prepareTransform(mask, 2, 1, 4));
        assertEquals(0, NativeHelper.performTransform(rgba));
        assertEquals(0, rgba.get(3));
        assertEquals((byte) 200, rgba.get(7));
        assertEquals((byte) 200, rgba.get(0));
        NativeHelper.free();
    }

    @Test
    public void transformWithoutMaskOrTooSmallFrameFails() {
        NativeHelper.free();
        assertEquals(-1, NativeHelper.performTransform(ByteBuffer.allocateDirect(8)));
        ByteBuffer mask = ByteBuffer.allocateDirect(4);
        assertEquals(0, NativeHelper.prepareTransform(mask, 2, 2, 4));
        assertEquals(-1, NativeHelper.performTransform(ByteBuffer.allocateDirect(8)));
        NativeHelper.free();
    }
}
