/*
 * Plain holder for a visual stream's size, rotation, frame time in microseconds, pixel and texture
 * format codes, and a still flag, each with a setter that does no checking and a getter.
 */
package com.htc.videoengine.common;

public class VisualFormat extends PropertyBag {
    /**
     * Height and width stay at 0 until a setter is called.
     */
    int mHeight = 0;
    int mWidth = 0;
    int mRotation = 0;
    // microseconds, about 30 fps
    long mFrameTime = 33333L;
    // GL_RGB
    int mPixelFormat = 6407;
    int mTextureFormat = 1;
    boolean mStill = false;

    public VisualFormat() {

    }

    /**
     * Copies the property bag through the PropertyBag copy constructor, cache included, and then
     * every field, so the new format starts out equal to the source.
     */
    public VisualFormat(VisualFormat format) {
        super(format);
        mHeight = format.mHeight;
        mWidth = format.mWidth;
        mRotation = format.mRotation;
        mFrameTime = format.mFrameTime;
        mPixelFormat = format.mPixelFormat;
        mTextureFormat = format.mTextureFormat;
        mStill = format.mStill;
    }

    public void setHeight(int value) {
        mHeight = value;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setWidth(int value) {
        mWidth = value;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setRotation(int value) {
        mRotation = value;
    }

    public int getRotation() {
        return mRotation;
    }

    public void setFrameTime(long value) {
        mFrameTime = value;
    }

    public long getFrameTime() {
        return mFrameTime;
    }

    public void setPixelFormat(int value) {
        mPixelFormat = value;
    }

    public int getPixelFormat() {
        return mPixelFormat;
    }

    public void setTextureFormat(int value) {
        mTextureFormat = value;
    }

    public int getTextureFormat() {
        return mTextureFormat;
    }

    public void setStill(boolean value) {
        mStill = value;
    }

    public boolean getStill() {
        return mStill;
    }
}
