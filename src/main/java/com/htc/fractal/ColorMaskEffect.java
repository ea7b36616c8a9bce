/*
 * Drives a native color-mask effect over an OpenGL source texture. Callers set a source and a mask
 * bitmap, call startColorMask to size the view and upload the source, then call drawFrame each
 * frame or saveFrame to read pixels back. Each setter caches its value and sends it to native code
 * at once, and updatePrismState replays all cached values so the native state is rebuilt after a
 * start. Bitmaps only become GL textures inside startColorMask and drawFrame.
 */
package com.htc.fractal;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class ColorMaskEffect {

    private String ENGINE_VERSION = "ColorMaskEffect v.0.1.1.1231.1";

    private Context mContext = null;
    private int mSrcTexture;
    private Bitmap mSrcImage = null;
    private Bitmap mMaskImage = null;
    private int mMaskTexture = 0;

    /**
     * Set by startColorMask, setMaskImage and useTempMask; drawFrame replays all cached settings
     * once and then clears it.
     */
    private boolean mIsNeedUpdate = false;
    private boolean mImageChanged = false;

    private float mMaskScl = 1.0f;
    private float mMaskRot = 0.0f;
    private float mMaskX = 0.0f;
    private float mMaskY = 0.0f;
    private float mImageT = 0.0f;
    private float mImageS = 0.0f;
    private float mImageB = 0.0f;
    private float mImageC = 0.0f;
    private float mImageBlur = 0.0f;
    private int mBlendMode = 0;
    private float mColorR = 1.0f;
    private float mColorG = 1.0f;
    private float mColorB = 1.0f;
    private float mColorA = 1.0f;

    /**
     * Pending user-defined mask: loadTempMask stores the bitmap and its size, and drawFrame
     * uploads it to mTempMaskTexture and drops the bitmap. The initial -1 is not a texture name,
     * so glIsTexture reports it as invalid.
     */
    Bitmap mTempMask = null;
    int mTempMaskTexture = -1;
    int mTempMaskW = 0;
    int mTempMaskH = 0;
    /**
     * True from loadTempMask until drawFrame uploads the bitmap; while it is set, loadTempMask
     * refuses another mask.
     */
    boolean mIsNewTempMask = false;
    /**
     * Makes the next update use the user-defined mask texture instead of mMaskImage; cleared once
     * applied.
     */
    boolean mIsApplyTempMask = false;

    static {
        System.loadLibrary("HMSGallery_libFractal");
    }

    public  ColorMaskEffect(Context context) {
        Log.d(Log.TAG, "initialzation ColorMaskEffect ++ ");
        Log.d(Log.TAG, "ColorMaskEffect: " + ENGINE_VERSION);
        mContext = context;
        Log.d(Log.TAG, "initialzation ColorMaskEffect -- ");
    }

    /**
     * Returns 0 on success and -1 when no source image is set; it must follow setSrcImage and
     * precede drawFrame.
     */
    public int startColorMask(int viewSizeW, int viewSizeH) {
        int ret = 0;

        Log.d(Log.TAG, "startColorMask ++");
        if ((null != mSrcImage)) {
            float viewSizeWidth = 0;
            float viewSizeHeight = 0;

            Log.d(Log.TAG, "startColorMask viewSize:" + viewSizeW + "," + viewSizeH );

            int sourceWidth = mSrcImage.getWidth();
            int sourceHeight = mSrcImage.getHeight();
            viewSizeWidth =  viewSizeW;
            // Fits the source aspect into the view: match the view width, then shrink both sides
            // if the height overflows. The multiply and divide are integer, so the height is
            // truncated before it becomes a float. Example: source 1000x2000 in a 1080x1920 view
            // gives 2000*1080/1000 = 2160 > 1920, so the width becomes 1080*1920/2160 = 960 and
            // the height 1920.
            viewSizeHeight = sourceHeight * viewSizeW / sourceWidth;
            if(viewSizeHeight > viewSizeH) {
                viewSizeWidth *= viewSizeH / viewSizeHeight;
                viewSizeHeight = viewSizeH;
            }

            // Texture name 0 never names a texture, so the first call always uploads. Later calls
            // reuse the texture while it stays valid and no other source image was set.
            if(mImageChanged || !GLES20.glIsTexture(mSrcTexture)) {
                if( null != mSrcImage) {
                    if(GLES20.glIsTexture(mSrcTexture)) {
                        GLES20.glDeleteTextures(1, new int[] { mSrcTexture }, 0);
                    }
                    mSrcTexture = FractalUtility.loadTexture(mSrcImage);
                    mImageChanged = false;
                }
            }
            // Sizes are cast back to int, dropping any fraction; setting mIsNeedUpdate makes the
            // next drawFrame replay every cached setting into the fresh native state.
            initCommon(mSrcTexture, mSrcImage.getWidth(),mSrcImage.getHeight(),(int)viewSizeWidth,(int)viewSizeHeight);
            mIsNeedUpdate = true;

            Log.d(Log.TAG, "startColorMask --");
        } else {
            Log.e(Log.TAG, "Source image or target image is inavaliable!");
            ret = -1;
        }
        return ret;
    }

    public void setViewSize(int viewSizeW, int viewSizeH) {
        Log.d(Log.TAG, "setViewSize called " + viewSizeW + " ," + viewSizeH);
        setParentSize(viewSizeW, viewSizeH);
    }

    public boolean loadTempMask(Bitmap maskImage) {
        boolean ret = true;
        // Returns false for a null bitmap, or while an earlier mask still waits for its upload in
        // drawFrame.
        if(false == mIsNewTempMask && null != maskImage) {
            mTempMask = maskImage;
            mTempMaskW = maskImage.getWidth();
            mTempMaskH = maskImage.getHeight();
            mIsNewTempMask = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Takes effect at the next drawFrame, which uploads any pending temp mask first, so
     * loadTempMask followed by useTempMask works within one frame.
     */
    public void useTempMask() {
        mIsApplyTempMask = true;
        mIsNeedUpdate = true;
    }

    private void updatePrismState() {

        // The temporary mask wins only once; with the flag cleared, the next update falls back to
        // mMaskImage if one is set, uploading it again each time.
        if(mIsApplyTempMask && GLES20.glIsTexture(mTempMaskTexture)) {
            // Use user define assets
            setMaskTexture(mTempMaskTexture,mTempMaskW , mTempMaskH);
            mIsApplyTempMask = false;
        } else if (null != mMaskImage){
            // Use predefined assets
            if(GLES20.glIsTexture(mMaskTexture)) {
                GLES20.glDeleteTextures(1, new int[] { mMaskTexture }, 0);
            }
            mMaskTexture = FractalUtility.loadTexture(mMaskImage);
            setMaskTexture(mMaskTexture, mMaskImage.getWidth(), mMaskImage.getHeight());
        }

        setMaskColorJNI(mColorR, mColorG, mColorB);
        setMaskOpacityJNI(mColorA);
        setBlendingModeJNI(mBlendMode);

        setBlurLevel(mImageBlur);

        setTemperature(mImageT);
        setSaturation(mImageS);
        setBrightness(mImageB);
        setContrast(mImageC);

        setMaskRotate(mMaskRot);
        translateImage(mMaskX, mMaskY);
        scaleImage(mMaskScl);

    }

    public void drawFrame() {
        Log.d(Log.TAG, "render ++");
        // The upload happens here, next to render; dropping the bitmap and clearing the flag lets
        // loadTempMask accept a new mask.
        if(mIsNewTempMask && null != mTempMask) {
            if(GLES20.glIsTexture(mTempMaskTexture)) {
                GLES20.glDeleteTextures(1, new int[] { mTempMaskTexture }, 0);
            }
            mTempMaskTexture = FractalUtility.loadTexture(mTempMask);
            mTempMask = null;
            mIsNewTempMask = false;
        }
        if(mIsNeedUpdate) {
            updatePrismState();
            mIsNeedUpdate = false;
        }
        render();
        Log.d(Log.TAG, "render --");
    }

    /**
     * Tears down the native state and drops the bitmap references; no GL texture is deleted here.
     */
    public void finish() {
        Log.d(Log.TAG, "finish ++");
        Destroy();

        if (null != mSrcImage) {
            mSrcImage = null;
        }

        if (null != mMaskImage) {
            mMaskImage = null;
        }

        Log.d(Log.TAG, "finish --");
    }


    public boolean setSrcImage(Bitmap image) {
        boolean ret = false;

        Log.d(Log.TAG, "setSrcImage ++ ");
        // Compares references, so even a null or out-of-range image marks the source as changed
        // and is stored.
        if(image != mSrcImage) {
            mImageChanged = true;
        }
        mSrcImage = image;
        if (null == mSrcImage) {
            Log.d(Log.TAG, "input src image is NULL!");
        } else {
            int w =  mSrcImage.getWidth();
            int h =  mSrcImage.getHeight();
            // Returns true only when both sides are in 1..4096; an image that fails is still kept
            // in mSrcImage.
            if (w > 4096 || w <=  0 || h > 4096 || h <= 0) {
                Log.d(Log.TAG, "input src image size is invalid");
            } else {
                ret = true;
                Log.d(Log.TAG, "setSrcImage -- ");
            }
        }
        return ret;
    }

    public void setMaskImage(Bitmap maskBitmap) {
        if (null == maskBitmap) {
            Log.e(Log.TAG, "Color mask is null!");
        } else {
            mMaskImage = maskBitmap;
            mIsNeedUpdate = true;
        }
    }

    /**
     * Each channel is clamped to 0..255 and scaled to 0..1; for example, 128 becomes 128/255 ≈
     * 0.502 and 300 becomes 1.0.
     */
    public void setMaskColor(int r, int g, int b) {
        if(r >= 255) {
            mColorR = 1.0f;
        } else if(r <= 0) {
            mColorR = 0.0f;
        } else {
            mColorR = ((float)r / 255.0f);
        }

        if(g >= 255) {
            mColorG = 1.0f;
        } else if(g <= 0) {
            mColorG = 0.0f;
        } else {
            mColorG = ((float)g / 255.0f);
        }

        if(b >= 255) {
            mColorB = 1.0f;
        } else if(b <= 0) {
            mColorB = 0.0f;
        } else {
            mColorB = ((float)b / 255.0f);
        }

        setMaskColorJNI(mColorR, mColorG, mColorB);

    }

    public void setMaskOpacity(int a) {
        if(a >= 255) {
            mColorA = 1.0f;
        } else if(a <= 0) {
            mColorA = 0.0f;
        } else {
            mColorA = ((float)a / 255.0f);
        }

        setMaskOpacityJNI(mColorA);
    }
    /**
     * Clamped to 0..5, so 7 sends 5 and -1 sends 0.
     */
    public void setBlendingMode(int mode) {
        mBlendMode = mode;
        if(mBlendMode < 0) {
            mBlendMode = 0;
        } else if(mBlendMode > 5) {
            mBlendMode = 5;
        }

        setBlendingModeJNI(mBlendMode);
    }

    /**
     * This and the following setters cache the value for updatePrismState and also send it to
     * native code right away.
     */
    public void setImageTemperature(float temp) {
        mImageT = temp;
        setTemperature(mImageT);
    }

    public void setImageSaturation(float sat) {
        mImageS = sat;
        setSaturation(mImageS);
    }

    public void setImageBrightness(float bri) {
        mImageB = bri;
        setBrightness(mImageB);
    }

    public void setImageContrast(float con) {
        mImageC = con;
        setContrast(mImageC);
    }

    public void setMaskRotateValue(float rot) {
        mMaskRot = rot;
        setMaskRotate(mMaskRot);
    }

    public void setMaskMoveValue(float dx, float dy) {
        mMaskX = dx;
        mMaskY = dy;
        translateImage(mMaskX, mMaskY);
    }

    public void setMaskScaleValue(float scl) {
        mMaskScl = scl;
        scaleImage(mMaskScl);
    }

    /**
     * The buffer must hold width*height*4 bytes, because pixels come back as RGBA unsigned bytes
     * with GL's bottom row first. prepareSaveImage goes before render and finishSaveImage after
     * the read; its float result is ignored.
     */
    public void saveFrame(ByteBuffer buffer, int width, int height) {
        Log.d(Log.TAG, "saveImage() ++");
        prepareSaveImage(width, height);
        render();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        finishSaveImage();
        Log.d(Log.TAG, "saveImage() --");
    }

    private static native void initCommon(int srcTexture,int srcW, int srcH, int viewW, int viewH);
    private static native void setParentSize(int left, int top);
    private static native void setMaskTexture(int maskTexture,int maskW, int maskH);
    private static native void setMaskColorJNI(float r, float g, float b);
    private static native void setMaskOpacityJNI(float a);
    private static native void setBlendingModeJNI(int mode);
    private static native void setBlurLevel(float blur);
    private static native void setTemperature(float temp);
    private static native void setSaturation(float sat);
    private static native void setBrightness(float bri);
    private static native void setContrast(float con);
    private static native void setMaskRotate(float rot);
    private static native boolean translateImage(float dX, float dY);
    private static native boolean scaleImage(float scl);
    private static native void render();
    private static native void Destroy();
    private static native void prepareSaveImage(int width, int height);
    private static native float finishSaveImage();
}
