package com.htc.photoenhancer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.util.TypedValue;

import com.htc.fractal.PrismEffect;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.fractal.Fractal;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Keeps the image and mask transforms and the colour adjustments on this side and always sends the
 * engine absolute values, so gesture handlers only pass relative deltas. The three Renderer
 * callbacks and renderScene run on the GLSurfaceView render thread.
 */
public class PrismaticRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "PrismaticRenderer";
    private int mViewWidth;
    private int mViewHeight;
    
    // flag
    private boolean mIsFirstFrameDrawn = false;
    private boolean mPerformSave = false;
    
    /**
     * Set in onSurfaceCreated and cleared by the next onDrawFrame, so startPrismEffect runs once
     * per new surface, after onSurfaceChanged has stored the view size.
     */
    private boolean mIsSurfaceCreated = false;

    private PrismEffect mEngine;

    // bitmap reference
    private Bitmap mSrcBitmap = null;
    /**
     * Owned by the renderer: recycled when a new mask replaces it and in finish, so a caller must
     * not use a bitmap after handing it over.
     */
    private Bitmap mMaskBitmap = null;
    
    
    /**
     * Masks queued by shuffle. The first one stays at index 0 until it is the only one left; every
     * earlier frame shows and removes the one at index 1.
     */
    private ArrayList<Bitmap> mShuffleMasks = new ArrayList<Bitmap>();

    // adjustment
    private Fractal.AdjustmentValueSet mAdjustmentValue;

    // backup
    private Fractal.AdjustmentValueSet mBackupAdjustmentValue;

    // callback
    private IRendererCallback mRendererCallback;
    private IRendererCallback.OnDrawFrameListener mOnDrawFrameListener;

    // state: 1000 = image, 1001 = mask
    private int mTransformTarget = 1000;
    // 3000 = brightness, 3001 = contrast, 3002 = saturation, 3003 = temperature
    private int mAdjustmentMode = 3000;

    // file path
    private String mSrcFilePath;
    private String mFileSavedPath;
    
    // image transform reference
    private Fractal.TransformValueSet mContentTransformValue;
    private Fractal.TransformValueSet mMaskTransformValue;
    
    public PrismaticRenderer(Context context) {
        mEngine = new PrismEffect(context);
        
        // initial all value
       
        // content transform value(initial x, y, and rotate)
        TypedValue typedValue = new TypedValue();
        context.getResources().getValue(R.dimen.enhancer_prismatic_initial_x_translation, typedValue, true);
        final float initX = typedValue.getFloat();
        context.getResources().getValue(R.dimen.enhancer_prismatic_initial_y_translation, typedValue, true);
        final float initY = typedValue.getFloat();
        context.getResources().getValue(R.dimen.enhancer_prismatic_initial_rotation_degree, typedValue, true);
        // The resource value is in degrees and the engine takes radians, e.g. 90 becomes about
        // 1.5708.
        final float initRotate = typedValue.getFloat() * ((float) Math.PI / 180.0f);
        mContentTransformValue = new Fractal.TransformValueSet(initX, initY, false, 1.0f, initRotate);
        
        // mask transform value
        mMaskTransformValue = new Fractal.TransformValueSet(0.0f, 0.0f, true, 1.0f, 0.0f);
        
        // adjustment value
        mAdjustmentValue = new Fractal.AdjustmentValueSet();
        
        // Pushes the initial transforms before any surface exists, so the first frame starts from
        // the resource offsets and rotation.
        updateTransformValueToEngine();
        
        mIsFirstFrameDrawn = false;
        mRendererCallback = null;
        
    }
    
    @Override
    public void onDrawFrame(GL10 gl) {        
        Log.d(TAG, "onDrawFrame ++");
        if (mIsSurfaceCreated) {
            mEngine.startPrismEffect(mViewWidth, mViewHeight);
            mIsSurfaceCreated = false;
        }
        renderScene();
        Log.d(TAG, "onDrawFrame --");
        
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        
        Log.d(TAG, "onSurfaceChanged " + width + ", " + height);
        mViewWidth = width;
        mViewHeight = height;
        mEngine.setViewSize(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");        
        mIsSurfaceCreated = true;
                
    }
    
    /**
     * Invoke the function to clean up all resources which has been allocated.
     * For example, callback, bitmap referenced, object referenced, ... etc.
     */
    public void finish() {
        
        // The engine is finished first, then the bitmaps it was given are recycled. The fields are
        // nulled so a later setter does not act on the recycled bitmaps.
        mEngine.finish();
        
        // recycle all bitmap
        if( mSrcBitmap != null && !mSrcBitmap.isRecycled()) {
            mSrcBitmap.recycle();
        }
        mSrcBitmap = null;
        
        if( mMaskBitmap != null && !mMaskBitmap.isRecycled() ) {
            mMaskBitmap.recycle();
        }
        mMaskBitmap = null;
        
        for (Bitmap shuffleMask : mShuffleMasks) {
            if( shuffleMask != null && !shuffleMask.isRecycled() ) {
                shuffleMask.recycle();
            }
        }
        mShuffleMasks.clear();
        
        // release callback references
        mRendererCallback = null;
        mOnDrawFrameListener = null;
    }
    
    /**
     * Invoke the function to tell the renderer the drag action information.
     * @param targetX The moving offsets of touch points which are relative to X-axis.
     * @param targetY The moving offsets of touch points which are relative to Y-axis.
     * @return true if it could be responded, false otherwise.
     */
    public boolean onMove(float targetX, float targetY) {
        
        // Only the two known targets report the move as handled; the result of moveImage is not
        // passed on.
        boolean response = false;
        switch( mTransformTarget ) {
        
        case 1000:
            moveImage(targetX, targetY);
            response = true;
            break;
            
        case 1001:
            moveMask(targetX, targetY);
            response = true;
            break;
        }
        
        return response;
    }
    
    /**
     * Invoke the function to tell the renderer the rotate action information.
     * @param rotate The relative rotated angle.
     */
    public void onRotate(float rotate) {
        
        switch( mTransformTarget ) {
        
        case 1000:
            rotateImage(rotate);
            break;
        
        case 1001:
            rotateMask(rotate);
            break;
        }
    }
    
    /**
     * Invoke the function to tell the renderer the scale action information.
     * @param scale The relative scale factor.
     */
    public void onScale(float scale) {
        
        switch( mTransformTarget ) {
        
        case 1000:
            scaleImage(scale);
            break;
        
        case 1001:
            scaleMask(scale);
            break;
        }
    }
    
    /**
     * Invoke the function to tell the renderer the change of adjustment action information.
     * @param change The change of adjustment action information, which is relative percent 
     * from -1.0 to 1.0 of full range of the corresponding adjustment (mode).
     * @see #setAdjustmentMode(int)
     */
    public void onAdjustment(float change) {
        
        // setup new adjustment value
        switch( mAdjustmentMode ) {
        
        // Modes outside 3000 to 3003 leave the adjustment values unchanged.
        case 3000:
            setImageBrightness( change );
            break;
            
        case 3002:
            setImageSaturation( change );
            break;
        
        case 3003:
            setImageTemperature( change );
            break;
            
        case 3001:
            setImageContrast( change );
            break;
        }
    }
    
    /**
     * Invoke the function to toggle the target of transformation between image and mask.
     */
    public void toggleEditMode() {
        // Any value other than 1000 switches back to 1000, so after a toggle the target is always
        // one of the two.
        if(mTransformTarget == 1000) {
            mTransformTarget = 1001;
        } else {
            mTransformTarget = 1000;
        }
    }
    
    /**
     *  Invoke the function to get the current transformation target.
     * @return The type of current transformation target. The default value is 
     * the image target (1000).
     */
    public int getTransformTarget() {
        return mTransformTarget;
    }
    
    /**
     * Invoke the function to setup the adjustment mode.
     * @param mode The adjustment mode.
     */
    public void setAdjustmentMode(int mode) {
        mAdjustmentMode = mode;
    }
    
    /**
     * Invoke the function when the user start the adjustment.
     */
    public void enterAdjustmentMode() {
        mAdjustmentMode = 3000;
        // Copies the values so later adjustments do not change the backup. Entering also resets
        // the mode to brightness.
        mBackupAdjustmentValue = new Fractal.AdjustmentValueSet(mAdjustmentValue);
    }
    
    /**
     * Invoke the function when the user leaves the adjustment.
     * @param needRevert The need to revert to the previous adjustment settings.
     * true for yes, false for no.
     */
    public void leaveAdjustmentMode(boolean needRevert) {
        if(needRevert) {
            // Restores the backup instance itself and drops the reference, so each revert needs
            // its own enterAdjustmentMode first; a second revert without one sets the values to
            // null. Without a revert the current values are kept and the backup stays.
            mAdjustmentValue = mBackupAdjustmentValue;
            mBackupAdjustmentValue = null;
            updateAdjustValueToEngine();
        }
    }
    
    /**
     * Pass the source image to the engine to process.
     * @param srcImage The source image.
     */
    public void setSrcImage(Bitmap srcImage) {
        // The engine gets the new image before the old one is recycled. From here on the renderer
        // owns the bitmap and recycles it on the next call or in finish.
        mEngine.setSrcImage(srcImage);
        if(mSrcBitmap != null && !mSrcBitmap.isRecycled()) {
            mSrcBitmap.recycle();
        }
        mSrcBitmap = srcImage;
    }
    
    /**
     * Pass the mask image to the engine to process.
     * @param mask The mask image.
     */
    public void setPrismMaskImage(Bitmap mask) {        
        mEngine.setPrismMaskImage(mask);
        // Recycles the previous mask, so every bitmap given here, including the shuffle masks,
        // belongs to the renderer afterwards.
        replaceOldMask(mask);
    }

    /**
     * Pass the X-axis and Y-axis move value to the engine to process the image.
     * @param x The value of x.
     * @param y The value of y.
     * @return the result reported by the engine for the move.
     */
    public boolean moveImage(float x, float y) {
        
        // normalize the distance to the view size
        x = calculateNormalizedDistance(x, mViewWidth);
        // Pixel deltas are mapped onto the span from -1 to 1, e.g. 540 px on a 1080 px wide view
        // is 1.0. Before onSurfaceChanged the size is 0 and the result is infinite or NaN.
        y = calculateNormalizedDistance(y, mViewHeight);
                
        // The transform accumulates the deltas; the engine receives the totals.
        mContentTransformValue.move(x, y);
        
        return mEngine.moveImage(mContentTransformValue.getXOffset(), mContentTransformValue.getYOffset());
    }
    
    /**
     * Pass the X-axis and Y-axis move value to the engine to process the mask.
     * @param x The value of x.
     * @param y The value of y.
     */
    public void moveMask(float x, float y) {
        // normalize the distance to the view size
        x = calculateNormalizedDistance(x, mViewWidth);
        y = calculateNormalizedDistance(y, mViewHeight);
        
        mMaskTransformValue.move(x, y);
        
        mEngine.moveMask(mMaskTransformValue.getXOffset(), mMaskTransformValue.getYOffset());
    }
    
    /**
     * Pass the rotate value to the engine to process the image.
     * @param rotate The relative rotation value.
     */
    public void rotateImage(float rotate) {
        mContentTransformValue.rotate(rotate);
        mEngine.rotateImage(mContentTransformValue.getRotate());
    }
    
    /**
     * Pass the rotate value to the engine to process the mask.
     * @param rotate The relative rotation value.
     */
    public void rotateMask(float rotate) {
        mMaskTransformValue.rotate(rotate);
        mEngine.rotateMask(mMaskTransformValue.getRotate());        
    }
    
    /**
     * Pass the scale value to the engine to process the image.
     * @param scale The relative scale value.
     */
    public void scaleImage(float scale) {
        mContentTransformValue.scale(scale);
        mEngine.scaleImage(mContentTransformValue.getScale());
    }
    
    /**
     * Pass the scale value to the engine to process the mask.
     * @param scale The relative scale value.
     */
    public void scaleMask(float scale) {
        mMaskTransformValue.scale(scale);
        mEngine.scaleMask(mMaskTransformValue.getScale());
    }
    
    /**
     * Pass the brightness value to the engine to process the image.
     * @param brightness The relative brightness value.
     */
    public void setImageBrightness(float brightness) {
        // 3000 to 3003 are the same mode codes that setAdjustmentMode and onAdjustment use.
        mAdjustmentValue.adjustPercentage(3000, brightness);
        mEngine.setImageBrightness(mAdjustmentValue.getBrightness());
    }
    
    /**
     * Pass the saturation value to the engine to process the image.
     * @param saturation The relative saturation value.
     */
    public void setImageSaturation(float saturation) {
        mAdjustmentValue.adjustPercentage(3002, saturation);
        mEngine.setImageSaturation(mAdjustmentValue.getSaturation());
    }
    
    /**
     * Pass the temperature value to the engine to process the image.
     * @param temperature The relative temperature value.
     */
    public void setImageTemperature(float temperature) {
        mAdjustmentValue.adjustPercentage(3003, temperature);
        mEngine.setImageTemperature(mAdjustmentValue.getTemperature());
    }
    
    /**
     * Pass the contrast value to the engine to process the image.
     * @param contrast The relative contrast value.
     */
    public void setImageContrast(float contrast) {
        mAdjustmentValue.adjustPercentage(3001, contrast);
        mEngine.setImageContrast(mAdjustmentValue.getContrast());
    }
    
    /**
     * Invoke the function to set up the callback.
     * @see IRendererCallback
     * @param callback The callback interface.
     */
    public void setRendererCallback(IRendererCallback callback) {
        mRendererCallback = callback;
    }
    
    /**
     * Set the custom {@link IRendererCallback.OnDrawFrameListener}, which can be notified when the frame drawn.
     * @param listener The corresponding {@link IRendererCallback.OnDrawFrameListener}.
     */
    public void setOnDrawFrameListener(IRendererCallback.OnDrawFrameListener listener) {
        mOnDrawFrameListener = listener;
    }
    
    /**
     * Make a buffer of mask, which is used for buffering a set of masks that
     * are applied one by one when rendering frames.
     * @param nextMask The mask to buffer.
     * @param needUpdate Whether the mask is the last one and should be loaded as the temporary mask.
     */
    public void shuffle(Bitmap nextMask, boolean needUpdate) {
        
        // Only the mask flagged as last is loaded into the engine now. renderScene switches to it
        // with useTempMask on the final shuffle frame.
        if(needUpdate)
            mEngine.loadTempMask(nextMask);
        mShuffleMasks.add(nextMask);
    }
    
    /**
     * Indicate whether the renderer is in the shuffle mask animation now.
     * @return true for yes, false for no.
     */
    public boolean inShuffle() {
        return !mShuffleMasks.isEmpty();
    }
    
    /**
     * Signal the render to generate image.
     * @param srcImagePath The original path of the source image.
     * @param savedImagePath The destination path of the output image.
     */
    public void saveImage(String srcImagePath, String savedImagePath) {
        // Saving is deferred to the next frame on the GL thread. While masks are queued
        // renderScene skips it, so the flag stays set until the shuffle ends.
        mPerformSave = true;         
        mSrcFilePath = srcImagePath;
        mFileSavedPath = savedImagePath;
    }
    
    /**
     * Get the current adjustment percentage value indicated by the mode which is 
     * previous setting by {@link #setAdjustmentMode(int)}.
     * @return    The adjustment value with percentage.
     */
    public float getCurrentAdjustmentPercentageValue() {
        return getAdjustmentPercentageValue(mAdjustmentMode);
    }
    
    /**
     * Get the current adjustment display value indicated by the mode which is 
     * previous setting by {@link #setAdjustmentMode(int)}.
     * @return    The adjustment value with user-displayed format, which is a string.
     */
    public String getCurrentAdjustmentDisplayValue() {
        return getAdjustmentDisplayValue(mAdjustmentMode);
    }
    
    /**
     * Get the adjustment percentage value indicated by the mode.
     * @param mode The adjustment mode which user wants to query.
     * @return    The adjustment value with percentage.
     */
    public float getAdjustmentPercentageValue(int mode) {
        return mAdjustmentValue.getAdjustPercentageValue(mode);
    }
    
    /**
     * Get the adjustment display value indicated by the mode.
     * @param mode The adjustment mode which user wants to query.
     * @return    The adjustment value with user readable format, which is a string.
     */
    public String getAdjustmentDisplayValue(int mode) {
        return mAdjustmentValue.getAdjustDisplayValue(mode);
    }
    
    /**
     * Scene render.
     */
    private void renderScene() {
        
        boolean onMaskSwitched = false;
        
        // Every shuffle frame also randomises all four adjustments and sends them to the engine.
        if(!mShuffleMasks.isEmpty()) {
            // perform random
            randomValue();
            
            // One mask left: this frame is drawn with the temp mask. After drawFrame the index-0
            // bitmap becomes the mask, which empties the queue and ends inShuffle.
            if(mShuffleMasks.size() == 1) {
                // last buffered
                onMaskSwitched = true;
                mEngine.useTempMask();
            } else {                
                // Index 1, not 0, so the first queued mask survives until the last frame.
                setPrismMaskImage(mShuffleMasks.remove(1));
            }
        } else if(mPerformSave) {
            // Uses the source bitmap size, not the view size, so the frame is saved at full
            // resolution; mSrcBitmap must be set before saveImage. At four bytes per pixel, 4000 x
            // 3000 needs 48,000,000 bytes.
            int width = mSrcBitmap.getWidth();
            int height = mSrcBitmap.getHeight();
            
            // alloc buffer
            ByteBuffer buffer = ByteBuffer.allocate(width * height * 4);
            
            // retrieve image
            mEngine.saveFrame(buffer, width, height);
            // Without a callback the frame is read and discarded, but the flag is still cleared.
            if(mRendererCallback != null) {
                mRendererCallback.onReadyToSave(buffer, mSrcFilePath, mFileSavedPath, width, height);
            }
            
            mPerformSave = false;
        }
        mEngine.drawFrame();
        // Applied after drawFrame so the final shuffle frame is drawn with the temp mask.
        if(onMaskSwitched) {
            setPrismMaskImage( mShuffleMasks.remove(0) );
        }
        
        // The first frame goes only to OnFirstFrameDrawn; the draw listener is told only from the
        // second frame on.
        if(!mIsFirstFrameDrawn) {
            mIsFirstFrameDrawn = true;        
            if(mRendererCallback != null) {
                mRendererCallback.OnFirstFrameDrawn();
            }
        } else {
            if(mOnDrawFrameListener != null) {
                mOnDrawFrameListener.onDrawFrameDone();
            }
        }
    }
    
    /**
     * Produce random adjustment values.
     */
    private void randomValue() {
        mAdjustmentValue.random();
        updateAdjustValueToEngine();
    }
    
    /**
     * Calculate the normalized distance which is normalized to [-1.0f .. 1.0f]
     * @param distance The distance before normalized.
     * @param size The total length of the side which is belong to it.
     * @return The distance which is normalized.
     */
    private float calculateNormalizedDistance( float distance, float size ) {
        // Scales by 2 / size because the span from -1 to 1 is two units wide. No clamping is
        // applied.
        distance = distance / size;
        distance *= 2;
        return distance;
    }
    
    /**
     * Update current transform setting to engine.
     */
    private void updateTransformValueToEngine() {
        // Sends absolute values for both layers; used at construction and by reset.
        mEngine.moveImage(mContentTransformValue.getXOffset(), mContentTransformValue.getYOffset());
        mEngine.scaleImage(mContentTransformValue.getScale());
        mEngine.rotateImage(mContentTransformValue.getRotate());
        
        mEngine.moveMask(mMaskTransformValue.getXOffset(), mMaskTransformValue.getYOffset());
        mEngine.scaleMask(mMaskTransformValue.getScale());
        mEngine.rotateMask(mMaskTransformValue.getRotate());        
    }
    
    /**
     * Update current adjust setting to engine.
     */
    private void updateAdjustValueToEngine() {
        mEngine.setImageBrightness(mAdjustmentValue.getBrightness());
        mEngine.setImageContrast(mAdjustmentValue.getContrast());
        mEngine.setImageSaturation(mAdjustmentValue.getSaturation());
        mEngine.setImageTemperature(mAdjustmentValue.getTemperature());
    }
    
    /**
     * Reset the renderer to initial state.
     */
    public void reset() {
        // Bitmaps and queued masks are left as they are.
        mContentTransformValue.reset();
        mMaskTransformValue.reset();
        mAdjustmentValue.reset();
        updateTransformValueToEngine();
        updateAdjustValueToEngine();
    }
    
    /**
     * Recycle the previous mask bitmap and replace the reference to new one.
     * @param newMask The new mask bitmap to replace.
     */
    private void replaceOldMask(Bitmap newMask) {
        if( mMaskBitmap != null && !mMaskBitmap.isRecycled() ) {
            mMaskBitmap.recycle();
        }
        mMaskBitmap = newMask;
    }
    
}
