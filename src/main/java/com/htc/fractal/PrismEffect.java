/*
 * Masks a single source photo with a mask bitmap through a native OpenGL ES renderer, in the same
 * pattern as PhotoMaskEffect but with one image. Setters keep mask and image transforms and colour
 * values in fields and forward them to static native calls. startPrismEffect uploads the source as
 * a texture and sets up the native side with a target fitted to the view. drawFrame uploads a
 * pending temporary mask, replays the mask choice and cached values after each refresh request,
 * and renders; GL calls need a current context on the calling thread.
 */
package com.htc.fractal;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class PrismEffect {
    private String ENGINE_VERSION = "PrismEffect v.0.1.1.1230.1";

    static {
        System.loadLibrary("HMSGallery_libFractal");
    }
   
    private Context mContext = null;
    private int mSrcTexture;
    private Bitmap mSrcImage = null;
    /**
     * Set by setSrcImage whenever the bitmap differs, including a change to null.
     */
    private boolean mImageChanged = false; 

    private Bitmap mPrismImage = null;
    /**
     * Texture uploaded from mPrismImage; replaced on every refresh while that bitmap is set.
     */
    private int mPrismTexture = 0;
    private boolean mIsNeedUpdate = false;

    private float mMaskScl = 1f;
    private float mMaskRot = 0f;
    private float mMaskX = 0f, mMaskY = 0f;

    private float mImageScl = 1f;
    private float mImageRot = 0f;
    private float mImageX = 0f, mImageY = 0f;
    /**
     * Image temperature, saturation, brightness and contrast, replayed by updatePrismState.
     */
    private float mImageT = 0f, mImageS = 0f, mImageB = 0f, mImageC = 0f;

    Bitmap mTempMask = null;
    int mTempMaskTexture = -1;
    int mTempMaskW = 0;
    int mTempMaskH = 0;
    /**
     * True from loadTempMask until drawFrame uploads the bitmap; blocks further loadTempMask calls
     * meanwhile.
     */
    boolean mIsNewTempMask = false;
    boolean mIsApplyTempMask = false;


    public PrismEffect(Context ctx) {
        Log.d(Log.TAG, "initialzation PrismEffectEngine ++ ");
       
        Log.d(Log.TAG, "PrismEffectEngine: " + ENGINE_VERSION);
        mContext = ctx;
        
        Log.d(Log.TAG, "initialzation PrismEffectEngine -- ");
    }

    /**
     * Returns -1 when no source image is set; otherwise fits the target to the view, e.g. source
     * 600x400 in a 300x600 view gives 400*300/600 = 200, so a 300x200 target, and returns 0.
     */
    public int startPrismEffect(int viewW, int viewH) {
        Log.d(Log.TAG, "startPrismEffect ++");
        if (null == mSrcImage) {
            Log.e(Log.TAG,"Source image or target image is inavaliable!");
            return -1;
        }

        // parent view size
        Log.d(Log.TAG,"startPrismEffect viewSize:"+viewW+","+viewH);
        float width = (float) viewW;
        float height = mSrcImage.getHeight() * viewW / mSrcImage.getWidth();
        if (height > (float) viewH) {
            width *= viewH / height;
            height = viewH;
        }
        
        // Uploads when the image changed or the stored name is not a live texture, deleting any
        // old one first; the first call always uploads since 0 is never a texture name.
        if ((mImageChanged || !GLES20.glIsTexture(mSrcTexture)) && null != mSrcImage) {
            if (GLES20.glIsTexture(mSrcTexture)) {
                GLES20.glDeleteTextures(1, new int[] { mSrcTexture }, 0);
            }
            mSrcTexture = FractalUtility.loadTexture(mSrcImage);
            mImageChanged = false;
        }
        
        initCommon(mSrcTexture, mSrcImage.getWidth(), mSrcImage.getHeight(), 
                (int) width, (int) height);
 
        mIsNeedUpdate = true;
        Log.d(Log.TAG, "startPrismEffect --");
        return 0;
    }

    public void setViewSize(int width, int height) {
        Log.d(Log.TAG, "setViewSize called " + width + " ," + height);
        setParentSize(width, height);
    }
	
	/**
	 * Refuses null and refuses while an earlier mask still awaits upload in drawFrame.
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

    public void useTempMask() {
        mIsApplyTempMask = true;
        mIsNeedUpdate = true;
    }

    /**
     * A live, requested temporary mask wins; otherwise a set mask bitmap is uploaded again. Then
     * every cached transform and colour value is sent.
     */
    private void updatePrismState() {
        if (mIsApplyTempMask && GLES20.glIsTexture(mTempMaskTexture)) {
            setPrismMaskTexture(mTempMaskTexture, mTempMaskW, mTempMaskH);
            mIsApplyTempMask = false;
        } else if (mPrismImage != null) {
            if (GLES20.glIsTexture(mPrismTexture)) {
                GLES20.glDeleteTextures(1, new int[] { mPrismTexture }, 0);
            }
            int tex = FractalUtility.loadTexture(mPrismImage);
            mPrismTexture = tex;
            setPrismMaskTexture(tex, mPrismImage.getWidth(), mPrismImage.getHeight());
        }

        scaleMaskJNI(mMaskScl);
        scaleImageJNI(mImageScl);
        rotateMaskJNI(mMaskRot);
        rotateImageJNI(mImageRot);
        moveMaskJNI(mMaskX, mMaskY);
        moveImageJNI(mImageX, mImageY);
        setTemperature(mImageT);
        setSaturation(mImageS);
        setBrightness(mImageB);
        setContrast(mImageC);
    }

    public void drawFrame() {
        Log.d(Log.TAG, "render ++");

        // Upload comes before the refresh so a pending useTempMask can bind the new texture in the
        // same frame.
        if (mIsNewTempMask && mTempMask != null) {
            if (GLES20.glIsTexture(mTempMaskTexture)) {
                GLES20.glDeleteTextures(1, new int[] { mTempMaskTexture }, 0);
            }
            mTempMaskTexture = FractalUtility.loadTexture(mTempMask);
            mTempMask = null;
            mIsNewTempMask = false;
        }
        
        if (mIsNeedUpdate) {
            updatePrismState();
            mIsNeedUpdate = false;
        }

        render();

        Log.d(Log.TAG, "render --");
    }

    /**
     * Native teardown first, then references dropped; startPrismEffect then returns -1 until
     * setSrcImage is called again.
     */
    public void finish() {
        Log.d(Log.TAG, "finish ++");
        Destroy();
        if (null != mSrcImage) {
            mSrcImage = null;
        }
        if (null != mPrismImage) {
			mPrismImage = null;
		}
        Log.d(Log.TAG, "finish --");
    }

    /**
     * The bitmap is stored and flagged before any test: null replaces the image and returns false,
     * and a side above 4096 or not positive is kept while returning false.
     */
    public boolean setSrcImage(Bitmap srcImage) {
        Log.d(Log.TAG, "setSrcImage ++ ");
        if (srcImage != mSrcImage) {
            mImageChanged = true;
        }
        mSrcImage = srcImage;

        if (srcImage == null) {
            Log.d(Log.TAG, "input src image is NULL!");
        } else {
            int nImageWidth = srcImage.getWidth();
            int nImageHeight = srcImage.getHeight();
            if (nImageWidth > 4096 || nImageWidth <=0 || nImageHeight>4096 ||  nImageHeight<=0) {
                Log.d(Log.TAG, "input src image size is invalid");
                return false;
            }
           
            Log.d(Log.TAG, "setSrcImage -- ");

            return true;
        }
        return false;
    }

    /**
     * A null mask is logged yet still stored and still requests a refresh, which then skips the
     * mask upload.
     */
    public void setPrismMaskImage(Bitmap srcImage) {
		if (null == srcImage) {
			Log.e(Log.TAG, "Prism mask is null!");
		}
		mPrismImage = srcImage;
        mIsNeedUpdate = true;
	}

    public void setImageTemperature(float temperature) {
        mImageT = temperature;
        setTemperature(mImageT);
    }

    public void setImageSaturation(float saturation) {
        mImageS = saturation;
        setSaturation(mImageS);
    }

    public void setImageBrightness(float brightness) {
        mImageB = brightness;
        setBrightness(mImageB);
    }

    public void setImageContrast(float contrast) {
        mImageC = contrast;
        setContrast(mImageC);
    }

    public void scaleMask(float scl) {
        mMaskScl = scl;
        scaleMaskJNI(mMaskScl);
    }

    public void scaleImage(float scl) {
        mImageScl = scl;
        scaleImageJNI(mImageScl);
    }

    public void rotateMask(float deg) {
        mMaskRot = deg;
        rotateMaskJNI(mMaskRot);
    }

    public void rotateImage(float deg) {
        mImageRot = deg;
        rotateImageJNI(mImageRot);
    }
    
    public void moveMask(float x, float y) {
        mMaskX = x;
        mMaskY = y;
        moveMaskJNI(mMaskX, mMaskY);
    }

    /**
     * Unlike the other transform setters, returns the native call's result.
     */
    public boolean moveImage(float x, float y) {
        mImageX = x;
        mImageY = y;
        return moveImageJNI(mImageX, mImageY);
    }

    /**
     * Renders the current frame at the given size and reads its pixels into the buffer as RGBA.
     */
    public void saveFrame(ByteBuffer data, int width, int height) {
        Log.d(Log.TAG, "saveImage() ++");
        // The buffer needs width*height*4 bytes; rows come from the lower-left origin upward.
        prepareSaveImage(width, height);
        render();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
        finishSaveImage();
        Log.d(Log.TAG, "saveImage() --");
    }

    /**
     * Static native entry points without an instance argument, resolved in the library loaded
     * above.
     */
    private static native void Destroy();
    private static native void initCommon(int srcTexture, int srcTextureWidth, int srcTextureHeight, 
                                          int targetWidth, int targetHeight);
    private static native void setPrismMaskTexture(int srcTexture, int srcTexWidth, int srcTexHeight);
    private static native void setTemperature(float temperature);
    private static native void setSaturation(float saturation);
    private static native void setBrightness(float brightness);
    private static native void setContrast(float contrast);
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
