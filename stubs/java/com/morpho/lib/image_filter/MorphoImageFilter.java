// Stand-in for the Morpho image filter SDK (com.morpho.lib.image_filter): renders an RGBA 8888 buffer through
// crop, quarter-turn rotation, flip, tone adjustments, a vignette and a frame, in plain Java.
// Straightening turns the image about its centre and enlarges it to fill the frame. Sharpness, noise and blur are
// accepted and leave the pixels as they are.
package com.morpho.lib.image_filter;

import android.content.Context;
import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class MorphoImageFilter {
    private ByteBuffer mInput, mOutput;
    private int mInWidth, mInHeight;
    private Rect mCrop;
    private int mAngle;
    private float mStraighten;
    private boolean mFlipH, mFlipV;
    private int mBrightness, mContrast, mSaturation, mExposure, mTemperature, mTint;
    private int mBlack = 0, mGray = 128, mWhite = 255;
    private int mVignetteLevel, mVignetteColor;
    private boolean mAuto;
    private Bitmap mFrame;

    public MorphoImageFilter(Context context) {
    }

    public void resetParameter() {
        mCrop = null;
        mAngle = 0;
        mStraighten = 0;
        mFlipH = mFlipV = false;
        mBrightness = mContrast = mSaturation = mExposure = mTemperature = mTint = 0;
        mBlack = 0;
        mGray = 128;
        mWhite = 255;
        mVignetteLevel = 0;
        mAuto = false;
        mFrame = null;
    }

    public void setInputByteBuffer(ByteBuffer buffer, int width, int height) {
        mInput = buffer;
        mInWidth = width;
        mInHeight = height;
    }

    /** The output size follows from the input and the crop and rotation set. */
    public void setOutputByteBuffer(ByteBuffer buffer, int width, int height) {
        mOutput = buffer;
    }

    public void crop(Rect region) { mCrop = region; }
    public void crop(int aspectMode) { }
    public void rotate(int angle) { mAngle = ((angle % 360) + 360) % 360; }
    public void flip(boolean horizontal, boolean vertical) { mFlipH = horizontal; mFlipV = vertical; }
    public void straighten(float angle) { mStraighten = angle; }
    public void setBrightness(int value) { mBrightness = value; }
    public void setContrast(int value) { mContrast = value; }
    public void setSaturation(int value) { mSaturation = value; }
    public void setExposure(int value) { mExposure = value; }
    public void setSharpness(int value) { }
    public void setNoise(int value) { }
    public void setBlur(int level, Rect region) { }
    public void setAutoEnhance(boolean on) { mAuto = on; }
    public void setAutoLevels(boolean on) { mAuto = on; }
    public void setTemperatureAndTint(int temperature, int tint) { mTemperature = temperature; mTint = tint; }
    public void setLevels(int black, int gray, int white) { mBlack = black; mGray = gray; mWhite = white; }
    public void setVignetting(int level, int transition, int color) { mVignetteLevel = level; mVignetteColor = color; }
    public void setFrame(Bitmap frame) { mFrame = frame; }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** Returns 0, or -1 when a buffer is missing or too small. */
    public int render() {
        if (mInput == null || mOutput == null || mInWidth <= 0 || mInHeight <= 0) return -1;
        int cx = 0, cy = 0, cw = mInWidth, ch = mInHeight;
        if (mCrop != null) {
            cx = Math.max(0, Math.min(mCrop.x, mInWidth - 1));
            cy = Math.max(0, Math.min(mCrop.y, mInHeight - 1));
            cw = Math.max(1, Math.min(mCrop.width, mInWidth - cx));
            ch = Math.max(1, Math.min(mCrop.height, mInHeight - cy));
        }
        boolean quarter = mAngle == 90 || mAngle == 270;
        int ow = quarter ? ch : cw, oh = quarter ? cw : ch;
        if (mOutput.capacity() < ow * oh * 4 || mInput.capacity() < mInWidth * mInHeight * 4) return -1;
        int[] lut = toneCurve();
        int[] frame = null;
        if (mFrame != null) {
            Bitmap f = Bitmap.createScaledBitmap(mFrame, ow, oh, true);
            frame = new int[ow * oh];
            f.getPixels(frame, 0, ow, 0, 0, ow, oh);
        }
        float sat = 1f + mSaturation / 100f;
        double maxDist = Math.hypot(ow / 2.0, oh / 2.0);
        // a straightening turns clockwise by its angle, enlarged by the factor that leaves no empty corner
        double cos = Math.cos(Math.toRadians(mStraighten)), sin = Math.sin(Math.toRadians(mStraighten));
        double fill = Math.abs(cos) + Math.abs(sin) * Math.max(cw / (double) ch, ch / (double) cw);
        for (int y = 0; y < oh; y++) {
            for (int x = 0; x < ow; x++) {
                int dx = mFlipH ? ow - 1 - x : x, dy = mFlipV ? oh - 1 - y : y;
                int sx, sy;
                switch (mAngle) {
                    case 90: sx = cw - 1 - dy; sy = dx; break; // angles count counter-clockwise
                    case 180: sx = cw - 1 - dx; sy = ch - 1 - dy; break;
                    case 270: sx = dy; sy = ch - 1 - dx; break;
                    default: sx = dx; sy = dy; break;
                }
                if (mStraighten != 0) {
                    double ux = (sx - cw / 2.0) / fill, uy = (sy - ch / 2.0) / fill;
                    sx = Math.max(0, Math.min(cw - 1, (int) Math.round(cw / 2.0 + ux * cos + uy * sin)));
                    sy = Math.max(0, Math.min(ch - 1, (int) Math.round(ch / 2.0 - ux * sin + uy * cos)));
                }
                int p = ((cy + sy) * mInWidth + cx + sx) * 4;
                int r = lut[mInput.get(p) & 0xff], g = lut[mInput.get(p + 1) & 0xff], b = lut[mInput.get(p + 2) & 0xff];
                int a = mInput.get(p + 3) & 0xff;
                r = clamp(r + mTemperature / 2);
                b = clamp(b - mTemperature / 2);
                g = clamp(g - mTint / 2);
                if (sat != 1f) {
                    int l = (r * 299 + g * 587 + b * 114) / 1000;
                    r = clamp(Math.round(l + (r - l) * sat));
                    g = clamp(Math.round(l + (g - l) * sat));
                    b = clamp(Math.round(l + (b - l) * sat));
                }
                if (mVignetteLevel != 0) {
                    double k = Math.min(1, Math.abs(mVignetteLevel) / 100.0) * Math.pow(Math.hypot(x - ow / 2.0, y - oh / 2.0) / maxDist, 2);
                    r = clamp((int) (r + (((mVignetteColor >> 16) & 0xff) - r) * k));
                    g = clamp((int) (g + (((mVignetteColor >> 8) & 0xff) - g) * k));
                    b = clamp((int) (b + ((mVignetteColor & 0xff) - b) * k));
                }
                if (frame != null) {
                    int fc = frame[y * ow + x], fa = fc >>> 24;
                    r = (((fc >> 16) & 0xff) * fa + r * (255 - fa)) / 255;
                    g = (((fc >> 8) & 0xff) * fa + g * (255 - fa)) / 255;
                    b = ((fc & 0xff) * fa + b * (255 - fa)) / 255;
                }
                int q = (y * ow + x) * 4;
                mOutput.put(q, (byte) r);
                mOutput.put(q + 1, (byte) g);
                mOutput.put(q + 2, (byte) b);
                mOutput.put(q + 3, (byte) a);
            }
        }
        return 0;
    }

    /** One curve for all channels: levels (or an automatic stretch), exposure, brightness and contrast. */
    private int[] toneCurve() {
        int black = mBlack, white = mWhite;
        if (mAuto) {
            int lo = 255, hi = 0;
            for (int i = 0; i < mInWidth * mInHeight; i += 7) {
                int p = i * 4;
                int l = ((mInput.get(p) & 0xff) * 299 + (mInput.get(p + 1) & 0xff) * 587 + (mInput.get(p + 2) & 0xff) * 114) / 1000;
                lo = Math.min(lo, l);
                hi = Math.max(hi, l);
            }
            if (hi > lo) {
                black = lo;
                white = hi;
            }
        }
        double gamma = mGray <= 0 || mGray >= 255 ? 1 : Math.log(0.5) / Math.log((mGray - black) / (double) Math.max(1, white - black));
        double exposure = Math.pow(2, mExposure / 100.0);
        double contrast = 1 + mContrast / 100.0;
        int[] lut = new int[256];
        for (int i = 0; i < 256; i++) {
            double v = Math.max(0, Math.min(1, (i - black) / (double) Math.max(1, white - black)));
            if (gamma > 0 && !Double.isNaN(gamma) && !Double.isInfinite(gamma)) v = Math.pow(v, gamma);
            v = v * 255 * exposure + mBrightness * 1.28;
            v = (v - 128) * contrast + 128;
            lut[i] = clamp((int) Math.round(v));
        }
        return lut;
    }
}
