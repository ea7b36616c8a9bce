/*
 * Abstract base for visual transform nodes that keeps one Texture record per input pin in a
 * SparseArray keyed by pin ID. Pins follow an order of calls: setInput creates the record with a
 * format, updateInput replaces that format, and setInputBuffer fills in the texture name and
 * matrix for each frame. The last two throw for a pin that was never set. Changes to the pin
 * layout or the target format raise mPinChange for subclasses to act on, and release clears the
 * pins and lowers the flag.
 */
package com.htc.videoengine.vtransform;

import android.util.SparseArray;

import com.htc.videoengine.common.Common;
import com.htc.videoengine.common.Node;
import com.htc.videoengine.common.VisualFormat;
import com.htc.videoengine.interfaces.IVisualTransformNode;

import java.util.List;

public abstract class VisualTransformNode extends Node implements IVisualTransformNode {
    protected boolean mPinChange;
    protected static final boolean DEBUG = false;
    /**
     * getDuration returns this until setDuration replaces it.
     */
    private long mDuration = 4611686018427387903L;
    public static class Texture {
        public int mTextureID;
        public float[] mTransformMatrix;
        public VisualFormat mVisualFormat;
        /**
         * mTextureID stays 0 until setInputBuffer supplies a name; the matrix and format stay null
         * until they are set.
         */
        protected Texture() {mTextureID = 0;}
    };
    protected SparseArray<Texture> mPinTextureMap = new SparseArray<Texture>();
    protected final VisualFormat mOutputFormat = new VisualFormat();
    protected VisualFormat mTargetFormat = new VisualFormat();

    @Override
    public Common.NodeType getNodeType() { return Common.NodeType.Transform; }

    @Override
    public Common.MediaType getMediaType() { return Common.MediaType.Visual; }

    @Override
    public boolean isSuspendable() { return false; }
    
    @Override
    public boolean isCriticalResource() { return false; }

    @Override
    public void prepare() throws Exception { }
    
    @Override
    public void clean() throws Common.CommonException { }
    
    @Override
    public void setInput(int inputID, VisualFormat format) throws Exception{
        // A pin can be set only once; resetPin or resetAllPins must remove it before it can be set
        // again.
        if(mPinTextureMap.get(inputID) != null)
            throw new Common.CommonException("Pin is occupied", -1);
        Texture texture = new Texture();
        texture.mVisualFormat = format;
        mPinTextureMap.put(inputID, texture);
        mPinChange = true;
    }

    @Override
    public void updateInput(int inputID, VisualFormat attribute) throws Exception {
        Texture texture = mPinTextureMap.get(inputID);
        if(texture == null) {throw new Common.CommonException("Pin is not set", -1); }
        texture.mVisualFormat = attribute;
        mPinTextureMap.put(inputID, texture);
        mPinChange = true;
    }
    
    @Override
    public void setInputBuffer(int inputID, int textureID, float[] transformMatrix) throws Exception {
        Texture texture = mPinTextureMap.get(inputID);
        if(texture == null) {throw new Common.CommonException("Pin is not set", -1); }
        texture.mTextureID = textureID;
        texture.mTransformMatrix = transformMatrix;
    }

    @Override
    public void getConnectedPins(List<Integer> pinIDs) {
        // The list is cleared first, then filled in SparseArray key order, so it holds exactly the
        // connected pin IDs in ascending order.
        pinIDs.clear();
        for(int i = 0; i < mPinTextureMap.size(); i++) {
            pinIDs.add(mPinTextureMap.keyAt(i));
        }
    }

    public boolean isPinConnected(int pinID) {
        return (mPinTextureMap.get(pinID) != null);
    }

    @Override
    public void resetPin(int inputID) {
        mPinTextureMap.remove(inputID);
        mPinChange = true;
    }

    @Override
    public void resetAllPins() {mPinTextureMap.clear(); mPinChange = true; }
    
    public void setDuration(long duration) {mDuration = duration;}

    @Override
    public void setTargetOutputFormat(VisualFormat format) {
        // Stores a new VisualFormat built from format, not the caller's object.
        mTargetFormat = new VisualFormat(format);
        mPinChange = true;
    }

    @Override
    public VisualFormat getOutputFormat() {
        // Each call rewrites the pixel and texture format on the one shared mOutputFormat and
        // returns that same object, so callers holding it see any later rewrite.
        mOutputFormat.setPixelFormat(6407);
        mOutputFormat.setTextureFormat(1);
        return mOutputFormat;
    }

    @Override
    public long getDuration() { return mDuration; }

    @Override
    public void release() {
        mPinTextureMap.clear();
        // Unlike resetAllPins, which raises the flag, release lowers it, leaving no pins and no
        // pending change before Node's own release runs.
        mPinChange = false;
        super.release();
    }
}
