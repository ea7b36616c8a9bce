package com.htc.matrix;

/**
 * Turns portrait depth and strength buffers (one byte a pixel) into the landscape layout the 3D
 * engine takes: 90 degrees clockwise, so a width x height buffer becomes height x width.
 */
public class MatrixUtility {
    public static byte[] rotateBuff(byte[] buffer, int width, int height) {
        if (buffer == null || buffer.length < width * height) {
            return buffer;
        }
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rotated[x * height + (height - 1 - y)] = buffer[y * width + x];
            }
        }
        return rotated;
    }

    public static byte[] rotateDepthBuff(byte[] buffer, int width, int height) {
        return rotateBuff(buffer, width, height);
    }
}
