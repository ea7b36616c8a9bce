/*
 * Drives a native double-exposure blend of a base and a top bitmap drawn through OpenGL. Callers
 * set both images, call startDoubleExposure to fit the view and upload textures, then call
 * drawFrame each frame or saveFrame to read the result back. Tone setters send their values to
 * native code at once, while the top image's move and scale and the blend mode are also replayed
 * by the first drawFrame after each start. switchImages changes which image's aspect ratio sizes
 * the view at the next start.
 */
package com.htc.fractal;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class DoubleExposureEffect {

    private String ENGINE_VERSION = "DoubleExposureEffect v.0.1.1.1222.1";

    private Context mContext = null;
    /**
     * GL texture names, where 0 means none; clearTexture resets both to 0 to force a fresh upload.
     */
    private int mBaseTexture;
    private int mTopTexture;
    private Bitmap mBaseImage = null;
    private Bitmap mTopImage = null;

    private float mTopScl = 1.0f;
    private float mTopX = 0.0f;
    private float mTopY = 0.0f;
    private float mTopT = 0.0f;
    private float mTopS = 0.0f;
    private float mTopB = 0.0f;
    private float mTopC = 0.0f;
    private float mBaseT = 0.0f;
    private float mBaseS = 0.0f;
    private float mBaseB = 0.0f;
    private float mBaseC = 0.0f;
    private int mBlendingMode = 0;
    /**
     * Toggled by switchImages; read only by startDoubleExposure to pick the image whose aspect
     * sizes the view.
     */
    private boolean mIsSwaped = false;

    /**
     * Set when either setter receives a different Bitmap reference; makes the next start delete
     * and re-upload both textures.
     */
    private boolean mImageChanged = false;
    private boolean mIsNeedUpdate = false;

    static {
        System.loadLibrary("HMSGallery_libFractal");
    }

    public  DoubleExposureEffect(Context context) {
        Log.d(Log.TAG, "initialzation DoubleExposureEffect ++ ");
        Log.d(Log.TAG, "DoubleExposureEffect: " + ENGINE_VERSION);
        mContext = context;
        Log.d(Log.TAG, "initialzation DoubleExposureEffect -- ");
    }

    /**
     * Returns -1 if either image is missing and 0 otherwise, so both images must be set first.
     */
    public int startDoubleExposure(int viewSizeW, int viewSizeH) {
        int ret = -1;

        Log.d(Log.TAG, "startDoubleExposure ++");
        if (null == mBaseImage) {
            Log.e(Log.TAG, "Base image is inavaliable!");
        } else if (null == mTopImage) {
            Log.e(Log.TAG, "Top image is inavaliable!");
        } else {
            float viewSizeWidth = 0;
            float viewSizeHeight = 0;

            Log.d(Log.TAG, "startDoubleExposure viewSize:" + viewSizeW + "," + viewSizeH );

            int sourceWidth = 0;
            int sourceHeight = 0;

            // Example: with base 2000x1000, top 1000x2000 and a 1080x1920 view, unswapped gives
            // 1000*1080/2000 = 540, so 1080x540; swapped gives 2160 > 1920, so 960x1920. The
            // division is integer before the float conversion.
            if (mIsSwaped) {
                sourceWidth = mTopImage.getWidth();
                sourceHeight = mTopImage.getHeight();
            } else {
                sourceWidth = mBaseImage.getWidth();
                sourceHeight = mBaseImage.getHeight();
            }

            viewSizeWidth =  viewSizeW;
            viewSizeHeight = sourceHeight * viewSizeW / sourceWidth;
            if(viewSizeHeight > viewSizeH) {
                viewSizeWidth *= viewSizeH / viewSizeHeight;
                viewSizeHeight = viewSizeH;
            }

            // A name of 0, either the default or set by clearTexture, never names a texture, so
            // this uploads again. A texture that is still valid is reused unless an image was set
            // since the last upload.
            if(mImageChanged) {
                // Both textures are deleted even if only one image changed; GL ignores a name of 0
                // here.
                GLES20.glDeleteTextures(2, new int[] {mBaseTexture, mTopTexture}, 0);
                mBaseTexture = 0;
                mTopTexture = 0;
                mImageChanged = false;
            }
            if(!GLES20.glIsTexture(mBaseTexture)) {
                if( null != mBaseImage) {
                    mBaseTexture = FractalUtility.loadTexture(mBaseImage);
                }
            }
            if(!GLES20.glIsTexture(mTopTexture)) {
                if( null != mTopImage) {
                    mTopTexture = FractalUtility.loadTexture(mTopImage);
                }
            }

            // Base data always goes first whatever mIsSwaped is, and the view size is truncated to
            // int.
            initCommon(mBaseTexture, mBaseImage.getWidth(),mBaseImage.getHeight(),
                    mTopTexture, mTopImage.getWidth(),mTopImage.getHeight(),(int)viewSizeWidth,(int)viewSizeHeight);

            // Lets the next drawFrame push the cached move, scale and blend mode into the freshly
            // initialized native state.
            mIsNeedUpdate = true;

            Log.d(Log.TAG, "startDoubleExposure --");
            ret = 0;
        }
        return ret;
    }

    public void setViewSize(int viewSizeW, int viewSizeH) {
        Log.d(Log.TAG, "setViewSize called " + viewSizeW + " ," + viewSizeH);
        setParentSize(viewSizeW, viewSizeH);
    }

    public void drawFrame() {
        Log.d(Log.TAG, "render ++");
        // Tone values are not replayed here; only updateTopTSR and the blend mode are.
        if(mIsNeedUpdate) {
            updateTopTSR();
            setBlendingModeJNI(mBlendingMode);
            mIsNeedUpdate = false;
        }
        render();
        Log.d(Log.TAG, "render --");
    }

    /**
     * Move is sent before scale.
     */
    private void updateTopTSR() {
        setTopMove(mTopX, mTopY);
        setTopScale(mTopScl);
    }

    /**
     * Releases native state and drops the bitmap references; the texture names stay as they are.
     */
    public void finish() {
        Log.d(Log.TAG, "finish ++");
        Destroy();

        if (null != mBaseImage) {
            mBaseImage = null;
        }

        if (null != mTopImage) {
            mTopImage = null;
        }

        Log.d(Log.TAG, "finish --");
    }

    public boolean setBaseImage(Bitmap image) {
        boolean ret = false;

        Log.d(Log.TAG, "setBaseImage ++ ");
        // A null image is rejected and leaves the stored bitmap and the change flag untouched.
        if (null == image) {
            Log.d(Log.TAG, "input base image is NULL!");
        } else {
            if(image != mBaseImage) {
                mImageChanged = true;
            }
            mBaseImage = image;
            int w =  mBaseImage.getWidth();
            int h =  mBaseImage.getHeight();

            // Sides must be in 1..4096; an image outside that range is still stored and flagged as
            // changed, yet the method returns false.
            if (w > 4096 || w <=  0 || h > 4096 || h <= 0) {
                Log.d(Log.TAG, "input base image size is invalid");
            } else {
                ret = true;
                Log.d(Log.TAG, "setBaseImage -- ");
            }
        }

        return ret;
    }

    public boolean setTopImage(Bitmap image) {
        boolean ret = false;

        Log.d(Log.TAG, "setTopImage ++ ");
        if (null == image) {
            Log.d(Log.TAG, "input top image is NULL!");
        } else {
            if(image != mTopImage) {
                mImageChanged = true;
            }
            mTopImage = image;
            int w =  mTopImage.getWidth();
            int h =  mTopImage.getHeight();

            if (w > 4096 || w <=  0 || h > 4096 || h <= 0) {
                Log.d(Log.TAG, "input top image size is invalid");
            } else {
                ret = true;
                Log.d(Log.TAG, "setTopImage -- ");
            }
        }

        return ret;
    }

    /**
     * Each tone setter caches its value and sends it to native code right away; these cached
     * values are not replayed at start.
     */
    public void setBaseImageTemperature(float temp) {
        mBaseT = temp;
        setBaseTemperature(mBaseT);
    }

    public void setBaseImageSaturation(float sat) {
        mBaseS = sat;
        setBaseSaturation(mBaseS);
    }

    public void setBaseImageBrightness(float bri) {
        mBaseB = bri;
        setBaseBrightness(mBaseB);
    }

    public void setBaseImageContrast(float con) {
        mBaseC = con;
        setBaseContrast(mBaseC);
    }

    public void setTopImageTemperature(float temp) {
        mTopT = temp;
        setTopTemperature(mTopT);
    }

    public void setTopImageSaturation(float sat) {
        mTopS = sat;
        setTopSaturation(mTopS);
    }

    public void setTopImageBrightness(float bri) {
        mTopB = bri;
        setTopBrightness(mTopB);
    }

    public void setTopImageContrast(float con) {
        mTopC = con;
        setTopContrast(mTopC);
    }

    /**
     * Clamped to 0..5, so 9 becomes 5.
     */
    public void setBlendingMode(int mode) {
        if(mode < 0) {
            mBlendingMode = 0;
        } else if(mode > 5) {
            mBlendingMode = 5;
        } else {
            mBlendingMode = mode;
        }
        setBlendingModeJNI(mBlendingMode);
    }

    /**
     * The native side switches at once; the flag only changes which aspect the next
     * startDoubleExposure fits.
     */
    public void switchImages() {
        mIsSwaped = !mIsSwaped;
        switchImagesJNI();
    }

    /**
     * Cached for replay in drawFrame after each start, and also sent now.
     */
    public void scaleTopImage(float scl) {
        mTopScl = scl;
        setTopScale(mTopScl);
    }

    public void moveTopImage(float dx, float dy) {
        mTopX = dx;
        mTopY = dy;
        setTopMove(mTopX, mTopY);
    }

    /**
     * The buffer needs width*height*4 bytes of RGBA, rows from the bottom up; prepareSaveImage and
     * finishSaveImage bracket the render and the read.
     */
    public void saveFrame(ByteBuffer buffer, int width, int height) {
        Log.d(Log.TAG, "saveImage() ++");
        prepareSaveImage(width, height);
        render();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        finishSaveImage();
        Log.d(Log.TAG, "saveImage() --");
    }

    /**
     * Only forgets the names, without deleting any texture; the next start then uploads both
     * images again.
     */
    public void clearTexture() {
        mBaseTexture = 0;
        mTopTexture = 0;
    }

    private static native void initCommon(int baseTexture,int baseW, int baseH,
                                          int topTexture,int topW, int topH,
                                          int viewW, int viewH);
    private static native void setParentSize(int left, int top);
    private static native void setBaseTemperature(float temp);
    private static native void setBaseSaturation(float sat);
    private static native void setBaseBrightness(float bri);
    private static native void setBaseContrast(float con);
    private static native void setTopTemperature(float temp);
    private static native void setTopSaturation(float sat);
    private static native void setTopBrightness(float bri);
    private static native void setTopContrast(float con);
    private static native void setBlendingModeJNI(int mode);
    private static native void render();
    private static native void Destroy();
    private static native void switchImagesJNI();
    private static native void setTopMove(float dX, float dY);
    private static native void setTopScale(float scl);
    private static native void prepareSaveImage(int width, int height);
    private static native float finishSaveImage();
}
