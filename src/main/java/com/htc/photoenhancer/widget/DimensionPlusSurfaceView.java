/*
 * Shows a 3D mesh effect built from a depth map and moves its virtual camera in response to touch
 * and gyro input, all through native calls. The view's public methods forward to
 * DimensionPlusRenderer and do nothing while no renderer exists. In NORMAL mode the base renderer
 * drives setup, and setupEffect refines the depth map before building the mesh; in IMPORT mode the
 * raw depth map is imported when the surface changes. A new mask only sets a flag, and
 * updateEffectParams then rebuilds the effect. doSave writes either a plain JPEG or a JPEG
 * followed by an encrypted depth block, depending on the flag set by saveImage.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.matrix.DepthPreprocessing;
import com.htc.matrix.MatrixImageMergeSplit;
import com.htc.matrix.MatrixJNILib;
import com.htc.photoenhancer.ExifUtil;
import com.htc.photoenhancer.utility.FileSaveUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.khronos.opengles.GL10;

public class DimensionPlusSurfaceView extends Effect3DBaseSurfaceView {

    public DimensionPlusSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DimensionPlusSurfaceView(Context context) {
        super(context,null);
    }

    @Override
    protected Effect3DBaseRenderer createRenderer() {
        return new DimensionPlusRenderer(getContext());
    }

    public void onTouch(float x, float y) {
        if (mRenderer != null) {
            ((DimensionPlusRenderer)mRenderer).onTouch(x, y);
        }
    }

    public void onGyro(float x, float y) {
        if (mRenderer != null) {
            ((DimensionPlusRenderer)mRenderer).onGyro(x, y);
        }
    }

    /**
     * Uses orientation -1 and no description or tags.
     */
    public void saveImage(boolean isDimPFile, String srcFilePath, String fullPathFileName) {
        saveImage(isDimPFile, srcFilePath, fullPathFileName, -1, null, null);
    }

    /**
     * Description and Tags reach the renderer, but only the paths and orientation are passed on to
     * the base save.
     */
    public void saveImage(boolean isDimPFile, String srcFilePath, String fullPathFileName, int nOrientation, String Description, String Tags) {
        if(mRenderer != null){
            ((DimensionPlusRenderer)mRenderer).saveImage(isDimPFile, srcFilePath, fullPathFileName, nOrientation, Description, Tags);
        }
    }

    public void setMeshStrength(float strength){
        if (mRenderer != null) {
            ((DimensionPlusRenderer)mRenderer).setMeshStrength(strength);
        }
    }

    public void setMaskBitmap(Bitmap maskBmp){
        if (mRenderer != null) {
            ((DimensionPlusRenderer)mRenderer).setMaskBitmap(maskBmp);
        }
    }

    public void setRenderType(DimensionPlusRenderer.RenderType renderType) {
        if (mRenderer != null) {
            ((DimensionPlusRenderer)mRenderer).setRenderType(renderType);
        }
    }

    public static class DimensionPlusRenderer extends Effect3DBaseRenderer {

        private static final String TAG = "MeshRenderer";

        /**
         * Passed as both the horizontal and vertical camera bound before every touch or gyro move.
         */
        private float MESH_CAM_BOUND = 0.24f;
        private float MESH_CAM_SPEED = 1.0f;

        private float MESH_CAM_RESET_TIME = 400.0f;
        private float MESH_CAM_RETRUNNING_SPEED = 0.05f;

        /**
         * A gyro sample moves the camera only if at least one axis exceeds this magnitude.
         */
        private float GYRO_THRESHOLD = 0.08f;
        /**
         * Refined depth produced by setupEffect, with its dimensions; it stays null until
         * setupEffect succeeds. It feeds NORMAL-mode strength changes and the depth-embedding
         * save.
         */
        private byte[] mDepthMapFiness = null;
        private int mDepthMapFinessW = 0;
        private int mDepthMapFinessH = 0;
        private float mStrength = 0.5f;
        private int mScreenWidth = 0, mScreenHeight = 0;
        private boolean mIsOnHit = false;
        /**
         * Cooldown counted down once per camera-control call; a new hit is reported only while it
         * is zero.
         */
        private int mHitRecoverCount = 0;
        private boolean mSaveAsDimensionPlusFile = false;
        public enum RenderType {
            NORMAL,
            IMPORT
        }
        private RenderType mRendererType = RenderType.NORMAL;

        public DimensionPlusRenderer(Context context) {
            super(context);
        }
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // IMPORT mode imports the mesh from the unrefined depth map at the surface size and
            // applies the strength once per pending setup; the viewport is updated on every size
            // change.
            if (mRendererType == RenderType.NORMAL) {
                super.onSurfaceChanged(gl, width, height);
            } else {
                if(needSetup()) {
                    MatrixJNILib.import3DMesh(mEffectParam.getDepthMap(), mEffectParam.getDepthMapWidth(), mEffectParam.getDepthMapHeight(), mEffectParam.getSrcBmp(), mEffectParam.getEffectAssets(), width, height);
                    MatrixJNILib.set3DStrength(mStrength);
                    MatrixJNILib.setup3DMeshEffect(mEffectParam.getDepthMap(), mEffectParam.getDepthMapWidth(), mEffectParam.getDepthMapHeight(), false);
                    needSetup(false);
                }
                MatrixJNILib.setViewportSize(width, height);
            }
            // Kept so that onTouch can turn input into fractions of the surface size.
            mScreenWidth = width;
            mScreenHeight = height;
        }

        /**
         * Set by setMaskBitmap and consumed here, so the mask is applied when updateEffectParams
         * next runs rather than in the calling thread.
         */
        private boolean mUpdateMask = false;
        @Override
        protected void updateEffectParams() {
            if (mUpdateMask) {
                setupEffect();
                mUpdateMask = false;
            }
        }

        @Override
        protected void setupEffect() {
            // The preprocessor's output size can differ from the input depth size, so the refined
            // dimensions are read back from it.
            DepthPreprocessing mDepthPreprocessing = new DepthPreprocessing(getContext(), mEffectParam.getDepthMap());
            mDepthPreprocessing.setInputDimension(mEffectParam.getDepthMapWidth(), mEffectParam.getDepthMapHeight());
            mDepthMapFiness = mDepthPreprocessing.run(0);
            mDepthMapFinessW = mDepthPreprocessing.getOutputWidth();
            mDepthMapFinessH = mDepthPreprocessing.getOutputHeight();

            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d(TAG, "mDepthMapFinessW:" + mDepthMapFinessW + " mDepthMapFinessH:" + mDepthMapFinessH);
            }

            // When refinement yields nothing, no native setup happens and the mesh keeps its
            // previous state.
            if (mDepthMapFiness == null) {
                Log.e(TAG, "Depth buffer is null");
            } else {
                MatrixJNILib.set3DStrength(mStrength);
                if (mEffectParam.getMaskBmp() != null) {
                    if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                        Log.d(TAG, "refineDepthByMask");
                    }

                    // The mask adjusts the refined depth before the mesh is built from it.
                    MatrixJNILib.refineDepthByMask(mDepthMapFiness, mDepthMapFinessW, mDepthMapFinessH, mEffectParam.getMaskBmp());

                }
                MatrixJNILib.setup3DMeshEffect(mDepthMapFiness, mDepthMapFinessW, mDepthMapFinessH, false);
            }
        }

        @Override
        protected boolean doSave(String filePath, String fullPathFileName, ByteBuffer imageBuffer) {
            boolean result = false;
            if(mSaveAsDimensionPlusFile){
                // This branch encodes the source bitmap and the refined depth itself; the rendered
                // imageBuffer is not used.
                MatrixImageMergeSplit.ErrorMessage errorMsg = mergeImage(filePath, mEffectParam.getSrcBmp(), mDepthMapFiness, fullPathFileName);
                if(MatrixImageMergeSplit.ErrorMessage.NO_ERROR == errorMsg){
                    result = true;
                }else{
                    result = false;
                }
            }else{
                // Writes the rendered buffer as JPEG at quality 95, using the source bitmap's
                // dimensions.
                result = FileSaveUtils.saveBufferToJPEG(filePath, fullPathFileName, imageBuffer, mEffectParam.getSrcBmpWidth(), mEffectParam.getSrcBmpHeight(), 95, false);
            }
            return result;
        }

        public void onTouch(float x, float y) {
            // Example: x = 54 on a 1080-wide surface gives 0.05, which meshCamControlTouch scales
            // by 180 to a move of 9.
            float diffX = x / mScreenWidth;
            float diffY = y / mScreenHeight;

            meshCamControlTouch(diffX, diffY);

        }

        public void onGyro(float x, float y) {
            meshCamControlGyro(x, y);
        }

        private boolean meshCamControlGyro(float inputX, float inputY) {
            MatrixJNILib.setMeshCamBound(MESH_CAM_BOUND, MESH_CAM_BOUND);
            if(Math.abs(inputX) > GYRO_THRESHOLD || Math.abs(inputY) > GYRO_THRESHOLD){
                // The camera moves against the sign of the input, scaled by MESH_CAM_SPEED.
                MatrixJNILib.surroundCamera(-MESH_CAM_SPEED*inputX, -MESH_CAM_SPEED*inputY);
            }

            // A hit counts only when it has just begun and the cooldown is zero. Returning here
            // skips the mIsOnHit update, and the 50-call cooldown then keeps a continuing hit from
            // being reported again.
            if (MatrixJNILib.isMeshCamOnHit()&& !mIsOnHit && mHitRecoverCount == 0) {
                mHitRecoverCount = 50;
                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    Log.d(TAG, "MatrixJNILib.isMeshCamOnHit() ++ true");
                }
                return true;
            } else {
                if (mHitRecoverCount > 0) mHitRecoverCount--;
            }
            mIsOnHit = MatrixJNILib.isMeshCamOnHit();
            return false;
        }

        private boolean meshCamControlTouch(float x, float y) {

            MatrixJNILib.setMeshCamBound(MESH_CAM_BOUND, MESH_CAM_BOUND);
            // Unlike gyro input, touch has no threshold; the fractions are scaled by 180.
            MatrixJNILib.surroundCamera(x * 180, y * 180);

            if (MatrixJNILib.isMeshCamOnHit()&& !mIsOnHit && mHitRecoverCount == 0) {
                mHitRecoverCount = 50;
                return true;
            } else {
                if (mHitRecoverCount > 0) mHitRecoverCount--;
            }
            mIsOnHit = MatrixJNILib.isMeshCamOnHit();
            return false;
        }

        public void setMeshStrength(float strength){
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d(TAG, "onMeshStrengthChanged, strength: " + strength);
            }
            mStrength = strength;
            MatrixJNILib.set3DStrength(strength);
            // NORMAL mode rebuilds from the refined depth; IMPORT mode rebuilds from the depth map
            // held in the effect params.
            if (mRendererType == RenderType.NORMAL) {
                MatrixJNILib.setup3DMeshEffect(mDepthMapFiness, mDepthMapFinessW, mDepthMapFinessH, false);
            } else {
                MatrixJNILib.setup3DMeshEffect(mEffectParam.getDepthMap(), mEffectParam.getDepthMapWidth(), mEffectParam.getDepthMapHeight(), false);
            }
        }

        public void saveImage(boolean isDimPFile, String srcFilePath, String fullPathFileName, int nOrientation, String Description, String Tags) {
            // The flag stays in effect for later saves until it is set again.
            mSaveAsDimensionPlusFile = isDimPFile;
            saveImage(srcFilePath, fullPathFileName, nOrientation);
        }

        /**
         * Written as a marker before the depth block and as the file's closing signature.
         */
        private final static byte[] MACRO_IMAGE_TAG = {0x10, 0x00};
        private final static byte[] MACRO_SIGNATURE = {0x68, 0x74, 0x63, 0x00,
                0x74, 0x77, 0x74, 0x70};
        private ExifInterface mExif;
        private byte[] mMD5;
        public MatrixImageMergeSplit.ErrorMessage mergeImage(String srcFileName, Bitmap img,
                byte[] depthBuf, String filePath) {
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d(TAG, "mergeImages img = " + img + " depthBuf = " + depthBuf +
                        " filePath =" + filePath);
            }

            if (img == null) {
                Log.e(TAG, "MIMS mergeImages() input Bitmap is null");
                return MatrixImageMergeSplit.ErrorMessage.NULL_PATH;
            }

            if (depthBuf == null) {
                Log.e(TAG, "MIMS mergeImages() input depth is null");
                return MatrixImageMergeSplit.ErrorMessage.NULL_PATH;
            }

            String mergedPath = filePath;
            Bitmap mBmp = img;
            byte[] byteBuffDepth = depthBuf;

            int nDepthWidth = 0;
            int nDepthHeight = 0;
            // Portrait bitmaps get 180 x 320 (16/9 * 180 = 320.0) and others 320 x 180. These
            // values are written as metadata and are not taken from depthBuf.
            final float nDepthAspect = 16.f / 9.f;
            final int nProcessWidth = 180;

            if (mBmp.getHeight() > mBmp.getWidth()) {
                nDepthWidth = nProcessWidth;
                nDepthHeight = (int)(nDepthAspect * nProcessWidth);
            } else {
                nDepthWidth = (int)(nDepthAspect * nProcessWidth);
                nDepthHeight = nProcessWidth;
            }

            // The allocated array is replaced by the digest, which is null if MD5 is unavailable.
            mMD5 = new byte[16];
            mMD5 = convertDepthToMD5(byteBuffDepth);
            if (mMD5 == null) {
                Log.e(TAG, "MIMS mergeImages() convertDepthToMD5 error");
                return MatrixImageMergeSplit.ErrorMessage.MD5_ERROR;
            }

            try {
                // AES key built from the depth digest, interleaved with its reverse
                byte[] customKey = new byte[32];
                // The 16-byte digest yields a 32-byte key (AES-256): d0, d15, d1, d14, and so on
                // up to d15, d0.
                for (int i = 0; i < mMD5.length; i++) {
                    customKey[i * 2] = mMD5[i];
                    customKey[i * 2 + 1] = mMD5[mMD5.length - i - 1];
                }

                byteBuffDepth = doEncrypt(byteBuffDepth, customKey);
                if (byteBuffDepth == null) {
                    Log.e(TAG, "MIMS mergeImages() encrypt depth error.");
                    return MatrixImageMergeSplit.ErrorMessage.ENCRYPT_ERROR;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "MIMS mergeImages() encrypt depth error.");
                return MatrixImageMergeSplit.ErrorMessage.ENCRYPT_ERROR;
            }

            File file = new File(mergedPath);
            DataOutputStream out = null;
            try {
                out = new DataOutputStream(new FileOutputStream(file));

                // Layout: JPEG, 2-byte tag, 2-byte length, 16-byte digest, encrypted depth, 4-byte
                // width and height, then the 8-byte signature. DataOutputStream writes all numbers
                // big-endian.
                mBmp.compress(Bitmap.CompressFormat.JPEG, 95, out);


                out.write(MACRO_IMAGE_TAG);

                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    Log.d(TAG, "MIMS mergeImages() Depth length:" + byteBuffDepth.length);
                }
                // The length is stored as 16 bits, so only its low 16 bits are kept.
                out.writeShort((short) byteBuffDepth.length);

                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    Log.d(TAG, "MIMS mergeImages() Depth MD5:" + new String(mMD5));
                }
                out.write(mMD5);

                out.write(byteBuffDepth);

                out.writeInt(nDepthWidth);
                out.writeInt(nDepthHeight);

                out.write(MACRO_SIGNATURE);

                out.flush();
                out.close();
            } catch (IOException e) {
                Log.e(TAG, "MIMS mergeImages() data output error.", e);
                if (out != null) {
                    try {
                        // The stream may already be closed if the failure came from close itself;
                        // a second close error is ignored.
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                return MatrixImageMergeSplit.ErrorMessage.DATAOUTPUT_ERROR;
            }

            ExifUtil.modifiedExifData(srcFileName, filePath, 0, 0);
            try {
                // saveAttributes rewrites the merged file, so a failure here returns an EXIF error
                // even though the image and depth data were already written.
                mExif = new ExifInterface(mergedPath);
                mExif.setAttribute(ExifInterface.TAG_USER_COMMENT,
                        "hTC_3D");
                mExif.saveAttributes();
            } catch (IOException e) {
                Log.e(TAG, "MIMS splitImage() Invalid EXIF.", e);
                return MatrixImageMergeSplit.ErrorMessage.EXIF_IOEXECEPTION;
            }

            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.d(TAG, "mergeImages return NO_ERROR");
            }

            return MatrixImageMergeSplit.ErrorMessage.NO_ERROR;
        }

        /**
         * The bare "AES" transformation uses the provider's default mode and padding. Null inputs
         * give null, and cipher exceptions propagate to mergeImage's catch.
         */
        private byte[] doEncrypt(byte[] data, byte[] customKey) throws Exception {

            if (data == null) {
                Log.e(TAG, "doEncrypt error: data == null.");
                return null;
            }
            if (customKey == null) {
                Log.e(TAG, "doEncrypt error: customKey == null.");
                return null;
            }

            byte[] encrypted = null;
            SecretKeySpec skeySpec = new SecretKeySpec(customKey, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            encrypted = cipher.doFinal(data);
            return encrypted;
        }

        /**
         * Returns the 16-byte MD5 of the buffer, or null for null input or when MD5 is
         * unavailable.
         */
        private byte[] convertDepthToMD5(byte[] buffIn) {
            if (buffIn == null) {
                Log.e(TAG, "MIMS convertDepthToMD5() buffIn is null");
                return null;
            }
            byte[] digest = null;

            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(buffIn, 0, buffIn.length);
                digest = messageDigest.digest();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            return digest;
        }

        public void setMaskBitmap(Bitmap maskBmp) {
            // The bitmap is stored in the effect params; the flag makes the next
            // updateEffectParams rerun setupEffect with it.
            mEffectParam.setMaskBitmap(maskBmp);
            mUpdateMask =  true;

        }

        public void setRenderType(RenderType renderType) {
            // The type is read only in onSurfaceChanged and setMeshStrength. To choose import, set
            // it before the surface size is set.
            mRendererType = renderType;
        }
    }
}
