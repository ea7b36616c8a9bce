/*
 * Holds a caller-supplied Surface with its width, height, frame time and RGB pixel format for a
 * visual output node, and tells a registered listener when these change. push only records the
 * timestamp and count, and clear and end do nothing.
 */
package com.htc.videoengine.output;

import android.view.Surface;

import com.htc.videoengine.common.Common;
import com.htc.videoengine.common.Node;
import com.htc.videoengine.common.VisualFormat;
import com.htc.videoengine.interfaces.IVisualOutputNode;

import javax.microedition.khronos.opengles.GL10;

public class VisualSink extends Node implements IVisualOutputNode {

    private final VisualFormat  mFormat;
    private Surface             mSurface;

    private long                mPts;
    private long                mPushCount;

    private OnTargetChangeListener mOnTargetChangeListener;

    public VisualSink(Surface surface, int width, int height, long frameTime) {
        mFormat     = new VisualFormat();
        mPushCount  = 0;

        // The listener is still null here, so the first target set by the constructor triggers no
        // callback.
        setTarget(surface, width, height, frameTime);
    }

    @Override
    public void setTargetChangeListener(OnTargetChangeListener listener) {
        mOnTargetChangeListener = listener;
    }

    @Override
    public void init() throws Exception {
    }

    @Override
    public void release() {
        // After release, getTarget returns null until setTarget is called again.
        mSurface = null;
        mFormat.clearProperty();
        super.release();
    }

    public void setTarget(Surface surface, int width, int height, long frameTime) {
        // Compares by reference. A different Surface object, including null versus non-null, fires
        // onTargetChange. The same object fires onSizeChange, even when width and height are
        // unchanged.
        boolean onTargetChange  = (mSurface != surface);
        mSurface                = surface;

        mFormat.setWidth(width);
        mFormat.setHeight(height);
        mFormat.setFrameTime(frameTime);
        mFormat.setPixelFormat(GL10.GL_RGB);

        if( mOnTargetChangeListener != null ) {
            if( onTargetChange ) {
                mOnTargetChangeListener.onTargetChange(this);
            } else {
                mOnTargetChangeListener.onSizeChange(this);
            }
        }
    }

    @Override
    public Surface getTarget() {
        return mSurface;
    }

    @Override
    public Common.NodeType getNodeType() {
        return Common.NodeType.Output;
    }

    @Override
    public Common.MediaType getMediaType() {
        return Common.MediaType.Visual;
    }

    @Override
    public VisualFormat getInputFormat() {
        return mFormat;
    }

    @Override
    public void clear() {
    }

    @Override
    public void end() {
    }

    @Override
    public void push(long presentationTimeUs) {
        mPts = presentationTimeUs;
        mPushCount++;
    }
}
