/*
 * Blends a base and a top photo through a mask by driving a native renderer over OpenGL ES
 * textures. Setters keep bitmaps and adjustment values in fields and forward each value to a
 * static native call at once. startPhotoMask uploads both images as textures, hands their sizes
 * and a target fitted to the view to initCommon, and requests a state refresh. drawFrame uploads
 * any pending temporary mask, replays the mask and all cached values once per refresh request, and
 * then renders. Calls go in the order image setters, startPhotoMask, drawFrame, with GL work on a
 * thread holding a current context, and finish tears the native side down.
 */
package com.htc.fractal;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class PhotoMaskEffect {
    private final String PHOTO_MASK_EFFECT_TAG = "PhotoMaskEffect";
    private final String ENGINE_VERSION = "PhotoMaskEffect v.0.1.1.1231.1";	

    static {
        // Both effect classes load this library, and every static native method below resolves in
        // it.
        System.loadLibrary("HMSGallery_libFractal");
    }
   
    private Context mContext = null;
    /**
     * Texture name of the uploaded base image; 0 until startPhotoMask uploads it, and checked with
     * glIsTexture before reuse.
     */
    private int mBaseTexture;
    private Bitmap mBaseImage = null;
    private int mTopTexture;
    private Bitmap mTopImage = null;
    private Bitmap mMaskImage = null;
    private int mMaskTexture = 0;
    /**
     * Blend mode for the native blender, kept within 0..5 by setBlendingMode; starts at 5.
     */
    private int mBlendMode = 5;
    /**
     * Top-image temperature, saturation, brightness, contrast and blur, replayed by updateState;
     * blur has no public setter, so 0 is what gets sent.
     */
    private float mTopT = 0f, mTopS = 0f, mTopB = 0f, mTopC = 0f, mTopBlur = 0f;
    private float mBaseT = 0f, mBaseS = 0f, mBaseB = 0f, mBaseC = 0f, mBaseBlur = 0f;
    private float mTopX = 0f, mTopY = 0f, mTopScl = 1f, mTopRot = 0f;
    /**
     * Transform of the mask: these Base-prefixed fields feed the mask JNI calls, both in the
     * setters and in updateState.
     */
    private float mBaseX = 0f, mBaseY = 0f, mBaseScl = 1f, mBaseRot = 0f;
    /**
     * Set when setBaseImage or setTopImage receives a different bitmap; makes startPhotoMask
     * delete both textures so both are uploaded again.
     */
    private boolean mImageChanged = false; 
    /**
     * Asks the next drawFrame to run updateState; set by startPhotoMask, setMaskImage and
     * useTempMask.
     */
    private boolean mIsNeedUpdate = false;

    /**
     * Temporary mask waiting for upload; drawFrame turns it into mTempMaskTexture and then drops
     * this reference.
     */
    Bitmap mTempMask = null;
    int mTempMaskTexture = -1;
    int mTempMaskW = 0;
    int mTempMaskH = 0;
    /**
     * True from loadTempMask until the drawFrame that uploads the bitmap; while set, loadTempMask
     * refuses new masks.
     */
    boolean mIsNewTempMask = false;
    /**
     * Asks updateState to bind the temporary mask texture instead of mMaskImage; stays set until
     * that texture is live and bound.
     */
    boolean mIsApplyTempMask = false;


    public PhotoMaskEffect(Context ctx) {
        Log.d(Log.TAG, "PhotoMaskEffect initialzation ++ ");
        Log.d(Log.TAG, "PhotoMaskEffect v.0.1.1.1231.1");
        mContext = ctx;
        Log.d(Log.TAG, "PhotoMaskEffectinitialzation -- ");
    }

    /**
     * Returns -1 without touching GL when either image is missing; otherwise uploads textures,
     * sets up the native renderer for a target inside the view with the base image's aspect ratio,
     * and returns 0.
     */
    public int startPhotoMask(int viewW, int viewH) {
        Log.d(Log.TAG, "PhotoMaskEffect startPhotoMask ++");
        if (null == mBaseImage) {
            Log.e(Log.TAG, "PhotoMaskEffect Base image is inavaliable!");
            return -1;
        }
        if (null == mTopImage) {
            Log.e(Log.TAG, "PhotoMaskEffect Top image is inavaliable!");
            return -1;
        }

        // parent view size
        Log.d(Log.TAG, "PhotoMaskEffect startPhotoMask viewSize: " + viewW + ", " + viewH);
        float width = (float) viewW;
        // Height for the full view width, computed in int arithmetic before widening, so it
        // truncates; base 1000x500 in an 800x600 view gives 500*800/1000 = 400, which fits,
        // leaving an 800x400 target.
        float height = mBaseImage.getHeight() * viewW / mBaseImage.getWidth();
        if (height > (float) viewH) {
            // Too tall: the width shrinks by the same factor to keep the ratio; base 500x1000 in
            // an 800x600 view gives height 1600, so width becomes 800*600/1600 = 300 and height
            // 600.
            width *= viewH / height;
            height = viewH;
        }
        
        // After an image change the old textures are deleted first. An image is uploaded only when
        // the stored name is not a live texture. The initial name 0 is never a texture, so the
        // first start always uploads.
        if (mImageChanged) {
            if (GLES20.glIsTexture(mBaseTexture)) {
                GLES20.glDeleteTextures(1, new int[] {mBaseTexture}, 0);
            }
            if (GLES20.glIsTexture(mTopTexture)) {
                GLES20.glDeleteTextures(1, new int[] {mTopTexture}, 0);
            }
            mImageChanged = false;
        }
        if (!GLES20.glIsTexture(mBaseTexture) && null != mBaseImage) {
            // The returned name replaces mBaseTexture, so a later start sees a live texture and
            // skips the upload.
            mBaseTexture = FractalUtility.loadTexture(mBaseImage);
        }
        
        if (!GLES20.glIsTexture(mTopTexture) && null != mTopImage) {
            mTopTexture = FractalUtility.loadTexture(mTopImage);
        }

        // The fitted floats are cast to int here, dropping any fraction.
        initCommon(mBaseTexture, mBaseImage.getWidth(), mBaseImage.getHeight(), 
                mTopTexture, mTopImage.getWidth(), mTopImage.getHeight(), 
                (int) width, (int) height);
 
        // Makes the next drawFrame push the mask and every cached setting to the renderer.
        mIsNeedUpdate = true;
        Log.d(Log.TAG, "PhotoMaskEffect startPhotoMask --");
        return 0;
    }

    /**
     * Forwards the size straight to native code; the fitted target chosen in startPhotoMask is not
     * recomputed here.
     */
    public void setViewSize(int width, int height) {
        Log.d(Log.TAG, "PhotoMaskEffectsetViewSize called " + width + ", " + height);
        setParentSize(width, height);
    }
	
	/**
	 * Returns false when maskMap is null or a previous temporary mask is still waiting; otherwise
	 * keeps the bitmap and its size for the next drawFrame to upload.
	 */
	public boolean loadTempMask(Bitmap maskMap) {
        if (mIsNewTempMask || null == maskMap) {
            return false;
        }
        mTempMask = maskMap;
        mTempMaskW = maskMap.getWidth();
        mTempMaskH = maskMap.getHeight();
        mIsNewTempMask = true;
        return true;
    }

    /**
     * The temporary mask is bound on the next refresh only if its texture is already live;
     * otherwise updateState falls back to mMaskImage and the request stays pending.
     */
    public void useTempMask() {
        mIsApplyTempMask = true;
        mIsNeedUpdate = true;
    }

    /**
     * Runs inside drawFrame and sends the mask choice and every cached value to native code, so
     * values set before startPhotoMask still reach the renderer.
     */
    private void updateState() {
        if (mIsApplyTempMask && GLES20.glIsTexture(mTempMaskTexture)) {
            setMaskTexture(mTempMaskTexture, mTempMaskW, mTempMaskH);
            mIsApplyTempMask = false;
        } else if (mMaskImage != null) {
            if (GLES20.glIsTexture(mMaskTexture)) {
                GLES20.glDeleteTextures(1, new int[] {mMaskTexture}, 0);
            }
            int tex = FractalUtility.loadTexture(mMaskImage);
            mMaskTexture = tex;
            setMaskTexture(tex, mMaskImage.getWidth(), mMaskImage.getHeight());
        }

        setBaseBlurLevel(mBaseBlur);
        setBaseTemperature(mBaseT);
        setBaseSaturation(mBaseS);
        setBaseBrightness(mBaseB);
        setBaseContrast(mBaseC);
        setTopBlurLevel(mTopBlur);
        setTopTemperature(mTopT);
        setTopSaturation(mTopS);
        setTopBrightness(mTopB);
        setTopContrast(mTopC);
        setBlendingModeJNI(mBlendMode);
        scaleMaskJNI(mBaseScl);
        rotateMaskJNI(mBaseRot);
        moveMaskJNI(mBaseX, mBaseY);
        scaleImageJNI(mTopScl);
        rotateImageJNI(mTopRot);
        moveImageJNI(mTopX, mTopY);
    }

    /**
     * The pending temporary mask is uploaded before the refresh, so a useTempMask request in the
     * same frame can bind it at once.
     */
    public void drawFrame() {
        Log.d(Log.TAG, "PhotoMaskEffect render ++");

        if (mIsNewTempMask && mTempMask != null) {
            if (GLES20.glIsTexture(mTempMaskTexture)) {
                GLES20.glDeleteTextures(1, new int[] {mTempMaskTexture}, 0);
            }
            mTempMaskTexture = FractalUtility.loadTexture(mTempMask);
            // Dropping the bitmap and clearing the flag lets loadTempMask accept the next mask.
            mTempMask = null;
            mIsNewTempMask = false;
        }
        
        if (mIsNeedUpdate) {
            updateState();
            // Cleared only after updateState, so settings changed between frames are pushed
            // exactly once.
            mIsNeedUpdate = false;
        }

        render();

        Log.d(Log.TAG, "PhotoMaskEffect render --");
    }

    /**
     * Tears down the native state first, then drops the bitmap references; after this
     * startPhotoMask returns -1 until both images are set again.
     */
    public void finish() {
        Log.d(Log.TAG, "PhotoMaskEffect finish ++");
        Destroy();
        if (null != mBaseImage) {
            mBaseImage = null;
        }
        if (null != mTopImage) {
            mTopImage = null;
        }
        if (null != mMaskImage) {
			mMaskImage = null;
		}
        Log.d(Log.TAG, "PhotoMaskEffect finish --");
    }

    /**
     * Null logs, returns false and keeps the previous image. Otherwise the bitmap is stored and
     * flagged as changed before its size is checked, so a side above 4096 or not positive returns
     * false yet stays the base image.
     */
    public boolean setBaseImage(Bitmap baseImage) {
        Log.d(Log.TAG, "PhotoMaskEffect setBaseImage ++ ");
        if (baseImage == null) {
            Log.d(Log.TAG, "PhotoMaskEffect input base image is NULL!");
        } else {
            if (baseImage != mBaseImage) {
                mImageChanged = true;
            }
            mBaseImage = baseImage;

            int nImageWidth = baseImage.getWidth();
            int nImageHeight = baseImage.getHeight();
            if (nImageWidth > 4096 || nImageWidth <=0 || nImageHeight>4096 ||  nImageHeight<=0) {
                Log.d(Log.TAG, "PhotoMaskEffect input base image size is invalid");
                return false;
            }
           
            Log.d(Log.TAG, "PhotoMaskEffect setBaseImage -- ");

            return true;
        }
        return false;
    }

    /**
     * Same rules as setBaseImage; both setters share mImageChanged, so replacing either image
     * makes startPhotoMask reload both textures.
     */
    public boolean setTopImage(Bitmap topImage) {
        Log.d(Log.TAG, "PhotoMaskEffect setTopImage ++ ");

        if (topImage == null) {
            Log.d(Log.TAG,"PhotoMaskEffect input top image is NULL!");
        } else {

            if (topImage != mTopImage) {
                mImageChanged = true;
            }
            mTopImage = topImage;

            int nImageWidth = topImage.getWidth();
            int nImageHeight = topImage.getHeight();
            if (nImageWidth>4096||nImageWidth<=0||nImageHeight>4096||nImageHeight<=0) {
                Log.d(Log.TAG,"PhotoMaskEffect input top image size is invalid");
                return false;
            }
			
            Log.d(Log.TAG, "PhotoMaskEffect setTopImage -- ");
			
            return true;
        }
        
        return false;
    }

    /**
     * A null mask is logged and ignored; a valid one is uploaded by the next updateState.
     */
    public void setMaskImage(Bitmap photoMask) {
		if (null == photoMask) {
			Log.e(Log.TAG, "Photo mask is null!");
		} else {
			mMaskImage = photoMask;
			mIsNeedUpdate = true;
		}
	}

    /**
     * Each colour setter stores its value for replay by updateState and also sends it to native
     * code right away.
     */
    public void setBaseImageTemperature(float temperature) {
        mBaseT = temperature;
        setBaseTemperature(temperature);
    }

    public void setBaseImageSaturation(float saturation) {
        mBaseS = saturation;
        setBaseSaturation(saturation);
    }

    public void setBaseImageBrightness(float brightness) {
        mBaseB = brightness;
        setBaseBrightness(brightness);
    }

    public void setBaseImageContrast(float contrast) {
        mBaseC = contrast;
        setBaseContrast(contrast);
    }

    public void setTopImageTemperature(float temperature) {
        mTopT = temperature;
        setTopTemperature(temperature);
    }

    public void setTopImageSaturation(float saturation) {
        mTopS = saturation;
        setTopSaturation(saturation);
    }
    
    public void setTopImageBrightness(float brightness) {
        mTopB = brightness;
        setTopBrightness(brightness);
    }

    public void setTopImageContrast(float contrast) {
        mTopC = contrast;
        setTopContrast(contrast);
    }

    /**
     * Clamps before storing and sending: -3 becomes 0 and 9 becomes 5.
     */
    public void setBlendingMode(int mode) {
        if (mode < 0) {
            mBlendMode = 0;
        } else if (mode > 5) {
            mBlendMode = 5;
        } else {
            mBlendMode = mode;
        }
        setBlendingModeJNI(mBlendMode);
    }

    /**
     * Mask scale is stored in mBaseScl, which updateState passes to scaleMaskJNI.
     */
    public void scaleMask(float scl) {
        mBaseScl = scl;
        scaleMaskJNI(scl);
    }

    public void scaleImage(float scl) {
        mTopScl = scl;
        scaleImageJNI(scl);
    }

    public void rotateMask(float deg) {
        mBaseRot = deg;
        rotateMaskJNI(deg);
    }

    public void rotateImage(float deg) {
        mTopRot = deg;
        rotateImageJNI(deg);
    }
    
    public void moveMask(float x, float y) {
        mBaseX = x;
        mBaseY = y;
        moveMaskJNI(x, y);
    }

    public void moveImage(float x, float y) {
        mTopX = x;
        mTopY = y;
        moveImageJNI(x, y);
    }
    
    /**
     * Renders the current frame at the given size and reads its pixels into the buffer as RGBA.
     */
    public void saveFrame(ByteBuffer data, int width, int height) {
        Log.d(Log.TAG, "PhotoMaskEffect saveImage() ++");
        // The buffer needs width*height*4 bytes, such as 20000 for 100x50; glReadPixels fills rows
        // from the lower-left origin upward.
        prepareSaveImage(width, height);
        render();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
        // Pairs with prepareSaveImage after the read; its float result is ignored.
        finishSaveImage();
        Log.d(Log.TAG, "PhotoMaskEffect saveImage() --");
    }

    /**
     * The native methods are static and take no instance argument.
     */
    private static native void Destroy();
    private static native void initCommon(int baseTexture, int baseTextureWidth, int baseTextureHeight, 
                                          int topTexture, int topTextureWidth, int topTextureHeight, 
                                          int targetWidth, int targetHeight);
    private static native void setMaskTexture(int maskTexture, int maskTexWidth, int maskTexHeight);
    private static native void setBaseBlurLevel(float blurLevel);
    private static native void setBaseTemperature(float temperature);
    private static native void setBaseSaturation(float saturation);
    private static native void setBaseBrightness(float brightness);
    private static native void setBaseContrast(float contrast);
    private static native void setTopBlurLevel(float blurLevel);
    private static native void setTopTemperature(float temperature);
    private static native void setTopSaturation(float saturation);
    private static native void setTopBrightness(float brightness);
    private static native void setTopContrast(float contrast);
    private static native void setBlendingModeJNI(int blendingMode);
    private static native boolean scaleMaskJNI(float x);
    private static native boolean scaleImageJNI(float x);
    private static native boolean rotateMaskJNI(float x);
    private static native boolean rotateImageJNI(float x);
    private static native boolean moveMaskJNI(float x, float y);
    private static native boolean moveImageJNI(float x, float y);
    private static native void setParentSize(int width, int height);
    private static native void render();
    
    private static native void prepareSaveImage(int width, int height);
    private static native float finishSaveImage();
}
