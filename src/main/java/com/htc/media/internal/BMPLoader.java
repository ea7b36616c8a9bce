/*
 * Reads the start of a BMP stream, checks its signature, and pulls out width, height and bits per
 * pixel, rejecting compressed images. getBMPImageHeader runs read and copies those fields into a
 * BitmapHeader.
 */
package com.htc.media.internal;

import java.io.BufferedInputStream;
import java.io.IOException;

public class BMPLoader {
    private BufferedInputStream mInputStream;
    private int mCompression;
    private int mWidth;
    private int mHeight;
    private short mBitsPerPixel;

    public BitmapHeader getBMPImageHeader(BufferedInputStream is) throws Exception {
        BitmapHeader bi = new BitmapHeader();
        read(is);
        bi.mWidth = mWidth;
        bi.mHeight = mHeight;
        bi.mBitsPerPixel = mBitsPerPixel; 
        return bi;
    }

    protected int readInt() throws IOException {
        // Assembles four bytes little-endian, so bytes 10 00 00 00 give 16.
        return (mInputStream.read() << 0) + (mInputStream.read() << 8)
                + (mInputStream.read() << 16) + (mInputStream.read() << 24);
    }

    protected short readShort() throws IOException {
        return (short) (mInputStream.read() + (mInputStream.read() << 8));
    }

    public void read(BufferedInputStream is) throws IOException, Exception {
        mInputStream = is;

        if (readShort() != 0x4d42) {
            throw new Exception("Not a BMP file");
        }
        // After the two signature bytes this skip lands on offset 18, where the BMP info header
        // stores width and then height; the later skip of 2 passes the planes field to reach bits
        // per pixel, followed by compression.
        mInputStream.skip(16);
        mWidth = readInt();
        mHeight = readInt();

        mInputStream.skip(2);
        mBitsPerPixel = readShort();

        mCompression = readInt();
        if (mCompression != 0) {
            throw new Exception("BMP Compression not supported");
        }
    }

    public static class BitmapHeader {
        public int mWidth;
        public int mHeight;
        public int mBitsPerPixel;

        public BitmapHeader() {
            mWidth = 0;
            mHeight = 0;
            mBitsPerPixel = 24;
        }
    }
}
