/*
 * Fuses a face from a source bitmap onto a face in a destination bitmap through a native OpenGL ES
 * renderer. setSrcImage and setDstImage run FaceDetectionLib on their bitmap, keep each face's 88
 * feature points, Rect, yaw and pitch, and mark a change when a new bitmap reference arrives.
 * startFaceFusion takes one face from each image, uploads textures and initializes the native
 * side. After an image change it also builds a 256x256 color lookup, a face area map and a
 * luminance ratio. The remaining public methods forward to the native renderer; GLES20 calls need
 * a current GL context on the calling thread, and both setters must run before startFaceFusion.
 */
package com.htc.facefusion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.util.Log;

import com.htc.media.face.FaceColorAreaMap;
import com.htc.media.face.FaceColorMappingInfo;
import com.htc.media.face.FaceColorShifter;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FaceFusionEngine {

    private Context mContext;
    private String ENGINE_VERSION = "FaceFusionEngine v.0.7.1.0911.1";

    /**
     * Flattened 88 ints per face in detection order; set to null at the start of each setter and
     * refilled only when detection finds valid faces.
     */
    private int[] mSrcFeaturePoints;
    private int[] mDstFeaturePoints;
    private FaceInfo mSrcFaces ;
    private FaceInfo mDstFaces ;
    private Bitmap mSrcImage;
    private Bitmap mDstImage;

    /**
     * GL texture names, 0 until the first upload; glIsTexture reports false for 0, which forces
     * that first load.
     */
    private int mSrcTexture;
    private int mDstTexture;
    /**
     * 256x256 texels of four bytes each, rebuilt only when mImageChanged is set.
     */
    private byte[] mYUVMap;
    /**
     * One byte per pixel face area map, with its size taken from the color mapping result.
     */
    private byte[] mFaceMap;
    private int mFaceMapWidth;
    private int mFaceMapHeight;

    private String CLASS_TAG = "FaceFusionEngine";
    /**
     * Set by either setter on a new bitmap reference and cleared in startFaceFusion; it gates
     * texture re-upload and color mapping for both images together.
     */
    private boolean mImageChanged = false;

    static {
        // Loaded once when the class initializes; a missing library makes that initialization
        // throw UnsatisfiedLinkError.
        System.loadLibrary("HMSGallery_libFaceFusion");
    }

    /**
     * Error codes are instance constants, read through an instance such as
     * tmp.FACE_FUSION_NULL_IMAGE; as a non-static inner class, a FaceInfo needs an engine
     * instance.
     */
    public class FaceInfo {
        final public int FACE_FUSION_NO_ERROR = 0;
        final public int FACE_FUSION_NULL_IMAGE = 1;
        final public int FACE_FUSION_INVALID_SIZE = 2;
        final public int FACE_FUSION_NO_FACE_FOUND = 3;

        public int mNumOfFace;
        public int mErrorCode;
        public Rect[] mFaces;
        public float[] mFaceYaw;
        public float[] mFacePitch;

        FaceInfo(int faceNum){
            mNumOfFace = faceNum;
            mErrorCode = 0;
            mFaces = new Rect[faceNum];
            mFaceYaw = new float[faceNum];
            mFacePitch = new float[faceNum];
        }

        FaceInfo() {
        }

    }

    /**
     * Only stores the context, which genMappingInfo later passes to FaceColorShifter.init.
     */
    public FaceFusionEngine(Context context){
        android.util.Log.d(CLASS_TAG, "initialzation FaceFusionEngine ++ ");
        android.util.Log.d(CLASS_TAG, "FaceFusionEngine: " + ENGINE_VERSION);

        mContext = context;
        android.util.Log.d(CLASS_TAG, "initialzation FaceFusionEngine -- ");
    }

    /**
     * Returns an error FaceInfo for a null bitmap or a side outside 1 to 4096, mSrcFaces after
     * successful detection, or null when detection reports any error, including no valid face. On
     * every failure path mSrcFeaturePoints stays null, so startFaceFusion returns -1; on the null
     * and size paths mSrcFaces keeps its previous value.
     */
    public FaceInfo setSrcImage(Bitmap bitmap) {
        android.util.Log.d(CLASS_TAG, "setSrcImage ++ ");

        mSrcFeaturePoints = null;
        // Compares references only: passing the same Bitmap object again does not mark a change
        // even if its pixels were edited.
        if (bitmap != mSrcImage) {
            mImageChanged = true;
        }
        mSrcImage = bitmap;
        FaceInfo tmp;
        if(bitmap == null) {
            android.util.Log.d(CLASS_TAG,"input src image is NULL!");
            tmp = new FaceInfo();
            tmp.mErrorCode = tmp.FACE_FUSION_NULL_IMAGE;
        }
        else {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Both sides must be 1 to 4096: 4096x100 passes, 4097x100 is rejected.
            if (width > 4096 || width <= 0 || height > 4096 || height <= 0) {
                android.util.Log.d(CLASS_TAG,"input src image size is invalid");
                tmp = new FaceInfo();
                tmp.mErrorCode = tmp.FACE_FUSION_INVALID_SIZE;
            } else {
                FaceDetectionLib.FaceData data = FaceDetectionLib.getValidFaceDetectionResult(bitmap);
                // 0 means at least one valid face, since getValidFaceDetectionResult reports
                // NO_VALID_FACE when none remain.
                if (data.mImageErrorCode == 0) {
                    // Two faces, for example, give 176 ints, with face 1 starting at index 88.
                    mSrcFeaturePoints = new int[data.mNumOfFace * 88];
                    mSrcFaces = new FaceInfo(data.mNumOfFace);
                    mSrcFaces.mNumOfFace = data.mNumOfFace;
                    for (int i = 0; i < data.mNumOfFace; i++) {
                        for (int j = 0; j < 88; j++) {
                            mSrcFeaturePoints[i * 88 + j] = data.mFaces[i].mFeaturePoints[j];
                        }
                        // Keeps the Rect object itself; data.destroy() below only clears the
                        // Face's field, so this reference stays valid.
                        mSrcFaces.mFaces[i] = data.mFaces[i].mROI;
                        // A NaN yaw or pitch is replaced by 0.0 before it can reach
                        // setFaceConstrains.
                        if (Float.isNaN(data.mFaces[i].mYaw)) {
                            android.util.Log.d("FaceFusion", "NaN in src yaw angle, set src yaw to 0.0");
                            mSrcFaces.mFaceYaw[i] = 0.0f;
                        } else {
                            mSrcFaces.mFaceYaw[i] = data.mFaces[i].mYaw;
                        }
                        if (Float.isNaN(data.mFaces[i].mPitch)) {
                            android.util.Log.d("FaceFusion", "NaN in src pitch angle, set dst pitch to 0.0");
                            mSrcFaces.mFacePitch[i] = 0.0f;
                        } else {
                            mSrcFaces.mFacePitch[i] = data.mFaces[i].mPitch;
                        }
                    }
                    data.destroy();
                } else {
                    mSrcFaces = null;
                    android.util.Log.d(CLASS_TAG,"There is no face information");
                }
                android.util.Log.d(CLASS_TAG, "setSrcImage -- ");
                // Returns the stored field itself, so the caller and the engine share one
                // FaceInfo.
                tmp = mSrcFaces;
            }
        }
        return tmp;
    }

    /**
     * Mirrors setSrcImage for the destination bitmap, filling mDstFeaturePoints, mDstFaces and
     * mDstImage.
     */
    public FaceInfo setDstImage(Bitmap bitmap) {
        android.util.Log.d(CLASS_TAG, "setDstImage Dst++ ");

        mDstFeaturePoints  = null;
        if (bitmap != mDstImage) {
            mImageChanged = true;
        }
        mDstImage = bitmap;
        FaceInfo tmp;
        if(bitmap == null) {
            android.util.Log.d(CLASS_TAG,"input dst image is NULL!");
            tmp = new FaceInfo();
            tmp.mErrorCode = tmp.FACE_FUSION_NULL_IMAGE;
        }
        else {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if ( width > 4096 || width <= 0 || height > 4096 || height <= 0) {
                android.util.Log.d(CLASS_TAG,"input dst image size is invalid");
                tmp = new FaceInfo();
                tmp.mErrorCode = tmp.FACE_FUSION_INVALID_SIZE;
            } else {
                FaceDetectionLib.FaceData data = FaceDetectionLib.getValidFaceDetectionResult(bitmap);
                if (data.mImageErrorCode == 0) {
                    mDstFeaturePoints = new int[data.mNumOfFace * 88];
                    mDstFaces = new FaceInfo(data.mNumOfFace);
                    mDstFaces.mNumOfFace = data.mNumOfFace;
                    for (int i = 0; i < data.mNumOfFace; i++) {
                        for (int j = 0; j < 88; j++) {
                                mDstFeaturePoints[i * 88 + j] = data.mFaces[i].mFeaturePoints[j];
                        }
                        mDstFaces.mFaces[i] = data.mFaces[i].mROI;
                        if (Float.isNaN(data.mFaces[i].mYaw)) {
                            android.util.Log.d("FaceFusion", "NaN in src yaw angle, set src yaw to 0.0");
                            mDstFaces.mFaceYaw[i] = 0.0f;
                        } else {
                            mDstFaces.mFaceYaw[i] = data.mFaces[i].mYaw;
                        }
                        if (Float.isNaN(data.mFaces[i].mPitch)) {
                            android.util.Log.d("FaceFusion", "NaN in src pitch angle, set dst pitch to 0.0");
                            mDstFaces.mFacePitch[i] = 0.0f;
                        } else {
                            mDstFaces.mFacePitch[i] = data.mFaces[i].mPitch;
                        }
                    }
                    data.destroy();
                } else {
                    mDstFaces = null;
                    android.util.Log.d(CLASS_TAG,"There is no face information");
                }
                android.util.Log.d(CLASS_TAG, "setDstImage -- ");
                tmp = mDstFaces;
             }
        }
        return tmp;
    }

    /**
     * Builds a FaceColorShifter for this call only, computes the color mapping between the two
     * chosen faces and releases the shifter afterwards; returns null when computeTransformSync
     * throws InterruptedException or a RuntimeException.
     */
    private FaceColorMappingInfo genMappingInfo(Bitmap srcImage, Bitmap dstImage,Rect srcROI,Rect dstROI,int[] srcFeatures,int[] dstFeatures) {
        android.util.Log.d(CLASS_TAG, "color map ++");

        FaceColorShifter g_cs = new FaceColorShifter();
        g_cs.init(mContext);
        FaceColorMappingInfo tmp = null;
        try {
            android.util.Log.d("FaceFusion", "src image size :" +
                    srcImage.getWidth() + "," +
                    srcImage.getHeight());
            android.util.Log.d("FaceFusion", "src image ROI :" +
                    srcROI.centerX() + "," +
                    srcROI.centerY() + "," +
                    srcROI.width() + "," +
                    srcROI.height());
            android.util.Log.d("FaceFusion", "Dst image size :" +
                    dstImage.getWidth() + "," +
                    dstImage.getHeight());
            android.util.Log.d("FaceFusion", "Dst image ROI :" +
                    dstROI.centerX() + "," +
                    dstROI.centerY() + "," +
                    dstROI.width() + "," +
                    dstROI.height());
            tmp = g_cs.computeTransformSync(srcImage, srcFeatures, srcROI, dstImage, dstROI, dstFeatures);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Runs on every path because both exception types are caught above.
        g_cs.release();
        android.util.Log.d(CLASS_TAG, "color map --");
        return tmp;
    }

    /**
     * numSrc and numDst index faces in detection order and must be below each image's face count,
     * or the feature copy throws ArrayIndexOutOfBoundsException. Returns 0 on success and -1 when
     * feature points or either image are missing.
     */
    public int startFaceFusion(int numSrc, int numDst,int viewWidth, int viewHeight) {
        android.util.Log.d(CLASS_TAG, "StartFaceFusion ++");

        int rt;
        // Nonempty arrays mean both setters found at least one valid face on their last call.
        if ((mSrcFeaturePoints != null) && (mSrcFeaturePoints.length > 0)
                && (mDstFeaturePoints != null) && (mDstFeaturePoints.length > 0)) {
            if (mSrcImage != null && mDstImage != null) {
                int pointNum = 88;
                int[] srcFeatures = new int[pointNum];
                for (int i = 0; i < srcFeatures.length; ++i) {
                    // Copies the chosen face's 88 points out of the flattened array; numSrc 2
                    // reads indexes 176 to 263.
                    srcFeatures[i] = mSrcFeaturePoints[numSrc * pointNum + i];
                }
                int[] dstFeatures = new int[pointNum];
                for (int i = 0; i < dstFeatures.length; ++i) {
                    dstFeatures[i] = mDstFeaturePoints[numDst * pointNum + i];
                }
                android.util.Log.d(CLASS_TAG, "StartFaceFusion viewSize:" + viewWidth + "," + viewHeight);
                float imageViewWidth = viewWidth;
                // The product and division run in int before becoming float, so the height is
                // truncated; fitting a 1000x750 image to a 1080-wide view gives 750*1080/1000 =
                // 810.
                float imageViewHeight = mSrcImage.getHeight()*viewWidth/mSrcImage.getWidth();
                // If the fitted height exceeds the view, scale to the view height instead: with
                // viewHeight 600, 810 becomes 600 and the width becomes 1080*600/810, about 800.
                if(imageViewHeight>viewHeight){
                    imageViewWidth *= viewHeight/imageViewHeight;
                    imageViewHeight = viewHeight;
                }
                // A texture is uploaded when an image reference changed or the stored handle is
                // not a texture name in the current context; otherwise the earlier one is reused.
                if ((mImageChanged || !GLES20.glIsTexture(mSrcTexture)) && mSrcImage != null){
                    // Deletes the old texture name first, so its GPU memory is freed before the
                    // handle is overwritten.
                    if (GLES20.glIsTexture(mSrcTexture)) {
                        GLES20.glDeleteTextures(1, new int[]{mSrcTexture}, 0);
                    }
                    mSrcTexture = FaceFusionUtility.loadTexture(mSrcImage);
                }
                // Because mImageChanged is shared, changing only one image still re-uploads both
                // textures.
                if ((mImageChanged || !GLES20.glIsTexture(mDstTexture)) && mDstImage != null) {
                    if (GLES20.glIsTexture(mDstTexture)) {
                        GLES20.glDeleteTextures(1, new int[]{mDstTexture}, 0);
                    }
                    mDstTexture = FaceFusionUtility.loadTexture(mDstImage);
                }
                // Runs on every call, passing the chosen faces' points and the fitted view size.
                initCommon(mSrcTexture, mSrcImage.getWidth(), mSrcImage.getHeight(),
                        mDstTexture,mDstImage.getWidth(), mDstImage.getHeight(),
                        srcFeatures,dstFeatures,(int) imageViewWidth, (int) imageViewHeight);

                float ratioLuminance = 1.0f;

                // Color data is recomputed only after an image change; calling again with other
                // face indexes but the same bitmaps reuses the maps built for the earlier faces.
                if (mImageChanged) {
                    FaceColorMappingInfo tmpColorMappingInfo = genMappingInfo(mSrcImage,mDstImage,mSrcFaces.mFaces[numSrc],mDstFaces.mFaces[numDst],srcFeatures,dstFeatures);
                    if(tmpColorMappingInfo != null) {
                        // 256 * 256 texels * 4 bytes = 262,144 bytes.
                        mYUVMap = new byte[256 * 256 * 4];
                        ByteBuffer Ymap = tmpColorMappingInfo.getYMappingBuffer();
                        ByteBuffer UVmap0 = tmpColorMappingInfo.getCbMappingBuffer();
                        ByteBuffer UVmap1 = tmpColorMappingInfo.getCrMappingBuffer();
                        for(int i=0;i<256;++i){
                            for(int j=0;j<256;++j){
                                // Y is looked up by column j alone, so every row repeats the same
                                // 256-entry Y curve, while Cb and Cr use the full index; i=2, j=5
                                // gives Index 517 and bytes 2068 to 2071.
                                int Index = i*256+j;
                                mYUVMap[Index * 4] = Ymap.get(j);
                                mYUVMap[Index * 4 + 1] = UVmap0.get(Index);
                                mYUVMap[Index * 4 + 2] = UVmap1.get(Index);
                                mYUVMap[Index * 4 + 3] = -1;
                            }
                        }
                        FaceColorAreaMap faceMap = tmpColorMappingInfo.getFaceColorAreaMap();
                        if (faceMap != null) {
                            mFaceMapWidth = faceMap.getWidth();
                            mFaceMapHeight = faceMap.getHeight();
                            if (mFaceMapWidth > 0 && mFaceMapHeight > 0) {
                                mFaceMap = new byte[mFaceMapWidth * mFaceMapHeight];
                            }
                            ByteBuffer faceMapBuffer = faceMap.getByteBuffer();
                            // ByteBuffer.array() returns the buffer's backing array, so mFaceMap
                            // shares storage with the mapping result rather than copying it.
                            mFaceMap = faceMapBuffer.array();
                        }
                        // Four bytes per pixel: a 1000x750 bitmap needs 3,000,000 bytes;
                        // copyPixelsToBuffer throws if the buffer is too small for the bitmap's
                        // pixels.
                        ByteBuffer _src = ByteBuffer.allocate(mSrcImage.getWidth()* mSrcImage.getHeight()* 4 );
                        ((Buffer) _src).rewind();
                        mSrcImage.copyPixelsToBuffer(_src);

                        ByteBuffer _dst = ByteBuffer.allocate( mDstImage.getWidth()* mDstImage.getHeight()* 4 );
                        ((Buffer) _dst).rewind();
                        mDstImage.copyPixelsToBuffer(_dst);
                        long _duration = System.currentTimeMillis();
                        Log.i("LuminanceAnalysis", "Luminance determination start!");
                        LuminanceAnalysis LAnalyzer = new LuminanceAnalysis();
                        Log.i("LuminanceAnalysis", "Luminance determination getLuminanceSimilarity!");
                        // The result replaces the 1.0 default and is passed to setFaceConstrains
                        // below.
                        ratioLuminance = LAnalyzer.getLuminanceSimilarity(tmpColorMappingInfo, srcFeatures, dstFeatures, _src.array(), _dst.array(),
                                                                mSrcImage.getWidth(), mSrcImage.getHeight(), mDstImage.getWidth(), mDstImage.getHeight() );
                        _duration = System.currentTimeMillis() - _duration;
                        Log.i("LuminanceAnalysis", "_duration = " + _duration);

                        // Writes the buffers back into mSrcImage and mDstImage and saves both with
                        // ImageIO; copyPixelsFromBuffer requires mutable bitmaps.
                        if (LAnalyzer.isShowRegion) {
                            ImageIO g_imgOpener = new ImageIO();
                            ((Buffer) _src).rewind();
                            mSrcImage.copyPixelsFromBuffer(_src);
                            g_imgOpener.saveBitmap(mSrcImage, "src_.jpg");
                            ((Buffer) _dst).rewind();
                            mDstImage.copyPixelsFromBuffer(_dst);
                            g_imgOpener.saveBitmap(mDstImage, "dst_.jpg");
                        }
                        Log.i("LuminanceAnalysis", "ratioLuminance = " + ratioLuminance);
                    }
                    // Cleared even when the mapping came back null, so later calls skip the
                    // mapping until a setter receives a new bitmap.
                    mImageChanged = false;
                }

                // Uses the stored angles of the chosen faces, with NaN already replaced by 0.
                setFaceConstrains(mSrcFaces.mFaceYaw[numSrc], mDstFaces.mFaceYaw[numDst], mSrcFaces.mFacePitch[numSrc], mDstFaces.mFacePitch[numDst],ratioLuminance);
                // Uploads mYUVMap as a 256x256 texture and passes its name to the native side.
                int Texture = FaceFusionUtility.loadTextureFromBuffer(mYUVMap, 256, 256);
                setColorMapTexture(Texture);
                Texture = FaceFusionUtility.loadLuminanceTextureFromBuffer(mFaceMap, mFaceMapWidth, mFaceMapHeight);
                setFaceMapTexture(Texture);
                android.util.Log.d(CLASS_TAG, "StartFaceFusion --");
                return 0;
            } else {
                android.util.Log.e(CLASS_TAG, "Source image or target image is inavaliable!");
                rt = -1;
            }
        } else {
            android.util.Log.e(CLASS_TAG, "startFaceFusion feature point is null!");
            rt = -1;
        }
        return rt;
    }

    public void drawFrame(){
        android.util.Log.d(CLASS_TAG, "render ++");
        render();
        android.util.Log.d(CLASS_TAG, "render --");
    }

    /**
     * Tears down native state, then drops image and face references; the feature arrays stay set,
     * but with both images null startFaceFusion returns -1 until new bitmaps are set.
     */
    public void finish() {
        android.util.Log.d(CLASS_TAG, "finish ++");
        Destroy();
        if(mSrcImage != null)
            mSrcImage = null;
        if(mDstImage != null)
            mDstImage = null;
        if(mSrcFaces != null)
            mSrcFaces = null;
        if(mDstFaces != null)
            mDstFaces = null;

        android.util.Log.d(CLASS_TAG, "finish --");
    }

    /**
     * Renders at saveW x saveH and reads back RGBA bytes, so buffer needs at least saveW * saveH *
     * 4 bytes, e.g. 8,294,400 for 1080x1920.
     */
    public void saveFrame(ByteBuffer buffer, int saveW, int saveH){
        android.util.Log.d(CLASS_TAG, "saveImage() ++");
        prepareSaveImage(saveW,saveH);
        render();
        GLES20.glReadPixels(0, 0, saveW, saveH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        finishSaveImage();
        android.util.Log.d(CLASS_TAG, "saveImage() --");
    }

    public void setMixValue(float fValues){
        android.util.Log.d(CLASS_TAG, "setMixValue() called");
        setMixRatio(fValues);
    }

    public void setViewSize(int w, int h){
        android.util.Log.d(CLASS_TAG, "setViewSize called " + w +" ," + h);
        setParentSize(w, h);
    }

    /**
     * These natives are static and take no engine reference, so every FaceFusionEngine instance
     * calls the same native entry points.
     */
    private static native void initCommon(int src, int srcWidth, int srcHeight,
                                   int dst, int dstWidth, int dstHeight,
                                   int[] srcPoints, int[] dstPoints,
                                   int viewWidth, int viewHeight);
    private static native void setMixRatio(float fValues);
    private static native void prepareSaveImage(int saveW, int saveH);
    private static native float finishSaveImage();
    private static native void render();
    private static native void Destroy();
    private static native void setColorMapTexture(int map);
    private static native void setFaceConstrains(float srcYaw,float dstYaw,float srcPitch,float dstPitch,float ratioLuminance);
    private static native void setParentSize(int w, int h);
    private static native void setFaceMapTexture(int faceMap);
}
