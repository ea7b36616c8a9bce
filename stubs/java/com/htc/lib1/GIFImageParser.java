// Stand-in for the HTC platform's GIF frame parser (com.htc.lib1.GIFImageParser): a plain GIF89a decoder.
package com.htc.lib1;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes GIF bytes, read from a file or given directly, into frames, each with its rectangle, a
 * delay in milliseconds (the stored hundredths times ten), a disposal code, a transparent index, a
 * palette and LZW-decoded color indices. getFrame draws the frames in order onto one ARGB canvas.
 * Moving forward reuses the frames already drawn; asking for the frame already drawn or an earlier
 * one starts again from the first frame. Disposal 2 clears the previous frame's rectangle to
 * transparent. setDataPath or setRawData must come first, else the frame calls throw
 * IllegalStateException. A cut-off file keeps the frames read before the cut.
 */
public class GIFImageParser {
    private static class Frame {
        Rect rect;
        int delay;
        int disposal;
        int transIndex = -1;
        boolean interlace;
        int[] palette;
        byte[] pixels;
    }

    private int mWidth;
    private int mHeight;
    private ArrayList<Frame> mFrames = null;
    private int[] mCanvas;
    private int mComposed = -1;

    public void setDataPath(String path) {
        if (path == null) throw new IllegalArgumentException("null path");
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            setRawData(out.toByteArray());
        } catch (IOException e) {
            throw new IllegalArgumentException("can not read " + path);
        }
    }

    public void setRawData(byte[] data) {
        if (data == null || data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IllegalArgumentException("not a GIF");
        }
        parse(data);
    }

    public int frameCount() {
        if (mFrames == null) throw new IllegalStateException("no data");
        return mFrames.size();
    }

    public long frameDurationAtIndex(int index) {
        return frame(index).delay;
    }

    public Rect frameRectAtIndex(int index) {
        return new Rect(frame(index).rect);
    }

    public Bitmap getFrame(int index) {
        frame(index);
        if (index <= mComposed) {
            mComposed = -1;
        }
        if (mCanvas == null || mComposed < 0) {
            mCanvas = new int[mWidth * mHeight];
            mComposed = -1;
        }
        for (int i = mComposed + 1; i <= index; i++) {
            if (i > 0) dispose(mFrames.get(i - 1));
            draw(mFrames.get(i));
            mComposed = i;
        }
        return Bitmap.createBitmap(mCanvas, mWidth, mHeight, Bitmap.Config.ARGB_8888);
    }

    public void release() {
        mFrames = null;
        mCanvas = null;
        mComposed = -1;
    }

    private Frame frame(int index) {
        if (mFrames == null) throw new IllegalStateException("no data");
        if (index < 0 || index >= mFrames.size()) throw new IllegalArgumentException("index " + index);
        return mFrames.get(index);
    }

    private void dispose(Frame f) {
        if (f.disposal == 2) {
            Rect r = f.rect;
            for (int y = Math.max(0, r.top); y < Math.min(mHeight, r.bottom); y++)
                for (int x = Math.max(0, r.left); x < Math.min(mWidth, r.right); x++)
                    mCanvas[y * mWidth + x] = 0;
        }
    }

    private void draw(Frame f) {
        Rect r = f.rect;
        int w = r.width();
        int h = r.height();
        int row = 0, pass = 0, inc = f.interlace ? 8 : 1;
        for (int i = 0; i < h; i++) {
            int line = i;
            if (f.interlace) {
                if (row >= h) {
                    pass++;
                    row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                    inc = pass == 1 ? 8 : pass == 2 ? 4 : 2;
                }
                line = row;
                row += inc;
            }
            int y = r.top + line;
            if (y < 0 || y >= mHeight) continue;
            for (int x = 0; x < w; x++) {
                int px = r.left + x;
                if (px >= mWidth) break;
                int idx = f.pixels[i * w + x] & 0xff;
                if (idx == f.transIndex || idx >= f.palette.length) continue;
                mCanvas[y * mWidth + px] = f.palette[idx];
            }
        }
    }

    private static int[] palette(byte[] d, int pos, int size) {
        int[] p = new int[size];
        for (int i = 0; i < size; i++) {
            int k = pos + i * 3;
            p[i] = 0xff000000 | ((d[k] & 0xff) << 16) | ((d[k + 1] & 0xff) << 8) | (d[k + 2] & 0xff);
        }
        return p;
    }

    private void parse(byte[] d) {
        ArrayList<Frame> frames = new ArrayList<Frame>();
        mWidth = (d[6] & 0xff) | ((d[7] & 0xff) << 8);
        mHeight = (d[8] & 0xff) | ((d[9] & 0xff) << 8);
        int flags = d[10] & 0xff;
        int pos = 13;
        int[] global = null;
        if ((flags & 0x80) != 0) {
            int size = 2 << (flags & 7);
            global = palette(d, pos, size);
            pos += size * 3;
        }
        int delay = 0, disposal = 0, trans = -1;
        try {
            while (pos < d.length) {
                int code = d[pos++] & 0xff;
                if (code == 0x3B) break;
                if (code == 0x21) {
                    int label = d[pos++] & 0xff;
                    if (label == 0xF9) {
                        int packed = d[pos + 1] & 0xff;
                        disposal = (packed >> 2) & 7;
                        delay = ((d[pos + 2] & 0xff) | ((d[pos + 3] & 0xff) << 8)) * 10;
                        trans = (packed & 1) != 0 ? d[pos + 4] & 0xff : -1;
                    }
                    while (d[pos] != 0) pos += (d[pos] & 0xff) + 1;
                    pos++;
                } else if (code == 0x2C) {
                    Frame f = new Frame();
                    int left = (d[pos] & 0xff) | ((d[pos + 1] & 0xff) << 8);
                    int top = (d[pos + 2] & 0xff) | ((d[pos + 3] & 0xff) << 8);
                    int w = (d[pos + 4] & 0xff) | ((d[pos + 5] & 0xff) << 8);
                    int h = (d[pos + 6] & 0xff) | ((d[pos + 7] & 0xff) << 8);
                    int fl = d[pos + 8] & 0xff;
                    pos += 9;
                    f.palette = global;
                    if ((fl & 0x80) != 0) {
                        int size = 2 << (fl & 7);
                        f.palette = palette(d, pos, size);
                        pos += size * 3;
                    }
                    if (f.palette == null) throw new IllegalArgumentException("no color table");
                    f.interlace = (fl & 0x40) != 0;
                    f.rect = new Rect(left, top, left + w, top + h);
                    f.delay = delay;
                    f.disposal = disposal;
                    f.transIndex = trans;
                    int minCode = d[pos++] & 0xff;
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    while (d[pos] != 0) {
                        int n = d[pos] & 0xff;
                        data.write(d, pos + 1, n);
                        pos += n + 1;
                    }
                    pos++;
                    f.pixels = lzw(data.toByteArray(), minCode, w * h);
                    frames.add(f);
                    delay = 0;
                    disposal = 0;
                    trans = -1;
                } else {
                    break;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // a cut-off file keeps the frames read so far
        }
        mFrames = frames;
        mCanvas = null;
        mComposed = -1;
    }

    private static byte[] lzw(byte[] in, int minCode, int count) {
        byte[] out = new byte[count];
        int clear = 1 << minCode, end = clear + 1;
        int[] prefix = new int[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        int codeSize = minCode + 1, next = clear + 2, old = -1, first = 0;
        int bits = 0, datum = 0, bi = 0, op = 0;
        for (int i = 0; i < clear; i++) suffix[i] = (byte) i;
        while (op < count) {
            while (bits < codeSize) {
                if (bi >= in.length) return out;
                datum |= (in[bi++] & 0xff) << bits;
                bits += 8;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCode + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if (code == end) break;
            if (old == -1) {
                out[op++] = suffix[code];
                old = code;
                first = code;
                continue;
            }
            int in0 = code, sp = 0;
            if (code >= next) {
                stack[sp++] = (byte) first;
                code = old;
            }
            while (code >= clear) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[sp++] = (byte) first;
            if (next < 4096) {
                prefix[next] = old;
                suffix[next] = (byte) first;
                next++;
                if ((next & ((1 << codeSize) - 1)) == 0 && next < 4096) codeSize++;
            }
            old = in0;
            while (sp > 0 && op < count) out[op++] = stack[--sp];
        }
        return out;
    }
}
