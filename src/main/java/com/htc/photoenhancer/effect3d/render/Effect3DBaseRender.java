/*
 * Drives a GLSurfaceView renderer whose drawing and capture are done by the native MatrixJNILib.
 * Public setters may run on a caller thread; they store values and raise flags, and onDrawFrame on
 * the GL thread consumes those flags before drawing. onSurfaceChanged initialises the native
 * library and then calls the subclass's onViewChanged. A save request makes the next frame read
 * the image at its original size into a buffer instead of rendering. A SaveFileTask then passes
 * that buffer to the subclass's onImageFileSaved off the GL thread.
 */
package com.htc.photoenhancer.effect3d.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.htc.matrix.MatrixJNILib;
import com.htc.photoenhancer.Gesture.GestureInfo.GestureType;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class Effect3DBaseRender implements GLSurfaceView.Renderer {
    
    protected EffectBaseParam mData = null;
    static String TAG = "Effect3DBaseRender";    
    protected Context mContext;
    private int mRenderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY;
    /**
     * Set once native initialize has run in onSurfaceChanged; isReady reports it.
     */
    protected boolean mIsMatrixReady = false;
    protected int mSaveType; 
    /**
     * One-shot request raised by getMergedImage and cleared in renderScene after the capture.
     */
    private boolean mPerformSave = false;
    protected String mFileSrcPath;
    protected String mFileSavedPath;
    private boolean mIsNeedUpdate = false;
    private boolean mUpdateTextBitmap =false;
    /**
     * Raised by onGetLastFrame and consumed by the next save only.
     */
    private boolean mNeedGetLastFrame = false;
    /**
     * Ensures OnFirstFrameDrawn fires at most once per renderer instance.
     */
    private boolean mIsFirstFrameDrawn = false;
    private boolean mUpdateMeshFlag = false;
    private float m_Strength = 0.5f;
    protected Effect3DRenderCallback m_effect3DBaseRenderCallback;
    private boolean mUpdateStrengthMaskFlag = false;
    
    public Effect3DBaseRender(Context context,EffectBaseParam data) {
        mContext = context;
        mData = data;        
    }    
    
    public boolean isReady(){
        return mIsMatrixReady;
    }
    
    public Bitmap[] getSeasonAsset(){
        return (Bitmap[])null;
    }
    
    @Override
    public void onDrawFrame(GL10 gl) {
        // Pending work runs in a fixed order before drawing: draw-frame update, text, mesh
        // strength, then strength map. A season change is therefore applied before text in the
        // same frame.
        if (mIsNeedUpdate){
            onUpdateDrawFrame();
            mIsNeedUpdate = false;
        }
        
        if(mUpdateTextBitmap){
            onUpdateTextBitmap();
            mUpdateTextBitmap = false;
        }
        if(mUpdateMeshFlag){
            mUpdateMeshFlag = false;
            onMeshStrengthChanged(m_Strength);
        }
        if(mUpdateStrengthMaskFlag)
        {
            onStrengthMapChanged();
            mUpdateStrengthMaskFlag = false;
        }
        
        renderScene(mPerformSave);
    }
    
    private void renderScene(boolean isSavePicture) {
        if (isSavePicture) {
            
            // Four bytes per pixel at the image's original size, not the surface size; e.g.
            // 4000×3000 needs 48,000,000 bytes.
            ByteBuffer outputBuffer = ByteBuffer.allocate(mData.mImageOriWidth * mData.mImageOriHeight * 4);
            // off screen
            
            if (mNeedGetLastFrame) {
                mNeedGetLastFrame = false;
                // Moves the animation to its full duration before capture, so the saved image
                // shows the end state.
                MatrixJNILib.setAnimationTime(MatrixJNILib.getAnimationDuration());
            }
            Log.d(TAG,"mData.mImageOriWidth = " + mData.mImageOriWidth+" mData.mImageOriHeight = "+mData.mImageOriHeight);
            MatrixJNILib.saveImage(outputBuffer, mData.mImageOriWidth, mData.mImageOriHeight); 
           
            // Cleared before the task starts, so one request yields one file; another save needs
            // another getMergedImage call.
            mPerformSave = false;
            // JPEG encoding and file writing run off the GL thread; this frame draws nothing to
            // screen.
            new SaveFileTask(this, mSaveType, outputBuffer).execute();

        } else {
            MatrixJNILib.render();
            if (!mIsFirstFrameDrawn) {
                mIsFirstFrameDrawn = true;
                // Subclass constructors register m_effect3DBaseRenderCallback; it is used here and
                // again when a save finishes.
                m_effect3DBaseRenderCallback.OnFirstFrameDrawn();
            }
        }
    }
    
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged");
        Log.d(TAG, "DepthBuffer length: " + mData.mDepthBuffer.length + " W:" + mData.mDepthRawWidth + " H:"
                + mData.mDepthRawHeight);
        // Uses the raw depth size and the surface size, and runs again on every surface change
        // before onViewChanged.
        MatrixJNILib.initialize(mData.mDepthBuffer, mData.mDepthRawWidth, mData.mDepthRawHeight, mData.mImage, width,
                height);
        mIsMatrixReady = true;
        onViewChanged(gl, width,height);
    }
    
    public boolean setTextBitmap(int nDataType, Bitmap bitmap) {
        Log.d(TAG, "setTextBitmap");
        // The subclass hook stores the bitmap now; the native upload waits for the next
        // onDrawFrame.
        mUpdateTextBitmap = true;
        onSetupTextBitmap(nDataType, bitmap);
        return true;
    }
    public boolean setParticle(int particleSeason){
        boolean bReturn =  onParticleChanged(particleSeason);
        // The subclass applies the new state first, then the flag makes the next frame call
        // onUpdateDrawFrame; the hook's result is returned as is.
        mIsNeedUpdate = true;
        return bReturn;
    }    
    public boolean gyro(float x, float y) {
        return onGyro(x, y);
    }
    public boolean touch(GestureType type, float x, float y) {
        return onTouch(type, x, y);
        
    }    
    /**
     * Only records the request; the capture happens on the next onDrawFrame, and the result
     * arrives through OnFileSaveFinished.
     */
    public void getMergedImage(int saveType, String src, String dst){
        mSaveType = saveType;
        mPerformSave = true;
        mFileSavedPath = dst;
        mFileSrcPath = src;
    }    
    protected abstract boolean onImageFileSaved(int saveType, ByteBuffer outputBuffer);    
    protected abstract void onViewChanged(GL10 gl, int width, int height);
    protected void onSetupTextBitmap(int nDatatype, Bitmap bitmap){}
    protected void onUpdateTextBitmap(){}
    protected void onUpdateDrawFrame(){}
    protected boolean onParticleChanged(int particleSeason){return false;}
    protected void onGetLastFrame(){
        mNeedGetLastFrame = true;
    }
    protected boolean onTouch(GestureType type, float x, float y){return false;}
    protected boolean onGyro(float x, float y){return false;}
    public void setMeshStrength(float strength) {
        m_Strength = strength;
        mUpdateMeshFlag = true;
    }
    protected void onMeshStrengthChanged(float f){}
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        
    }    
    public void release(){
        Log.d(TAG, "+MatrixJNILib.finishCommon()");
        // Ends the native session; none of this class's flags are reset.
        MatrixJNILib.finishCommon();
        Log.d(TAG, "-MatrixJNILib.finishCommon()");
        
    }
    protected void onStrengthMapChanged() {
        
    }
    
}
