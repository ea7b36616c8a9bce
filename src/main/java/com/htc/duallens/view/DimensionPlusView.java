/*
 * Shows a depth-enhanced photo on an OpenGL ES 2.0 surface and tilts a 3D view of it from gyro
 * input. decodeDimensionPlusFile parses a file that holds a JPEG followed by a depth block, then
 * hands the bitmap, depth size and depth bytes to the renderer. On the GL thread, the renderer
 * builds the native mesh once it has both the data and a surface size, and then renders every
 * frame. gyro calls are forwarded to the renderer and move the mesh camera only after that setup
 * has run.
 */
package com.htc.duallens.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.htc.matrix.MatrixJNILib;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Either constructor works; a file can be decoded before or after the surface exists, because the
 * renderer builds the mesh whenever it next sees both.
 */
public class DimensionPlusView extends GLSurfaceView {
    protected DimensionPlusRenderer mRenderer = null;

    public DimensionPlusView(Context context) {
        super(context);
        init();
    }

    public DimensionPlusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * The ES 2 client version has to be set before setRenderer. Continuous mode keeps onDrawFrame
     * running, and onDrawFrame is where mesh setup is retried after late parameters.
     */
    private void init() {
        setEGLContextClientVersion(2);
        mRenderer = new DimensionPlusRenderer();
        setRenderer(mRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    /**
     * Any parse failure becomes an IOException whose message holds the ErrorMessage name. A null
     * outPath means nothing is written to disk. No GL work happens here; the renderer picks up the
     * new parameters on a later frame or surface change.
     */
    public void decodeDimensionPlusFile(String file) throws IOException {
        MatrixImageMergeSplit ms = new MatrixImageMergeSplit();
        MatrixImageMergeSplit.ErrorMessage errormsg = ms.splitImage(file, null);
        if(errormsg != MatrixImageMergeSplit.ErrorMessage.NO_ERROR) {
            throw new IOException("ErrorCode: " + errormsg);
        }

        DimensionPlusRenderer.Parameters paras = new DimensionPlusRenderer.Parameters();
        // The bitmap is always decoded by splitImage here, because mDepthOnly is never set to
        // true.
        paras.mImage = ms.getImageBitmap();
        paras.mDepthRawWidth = ms.getDepthWidth();
        paras.mDepthRawHeight = ms.getDepthHeight();
        paras.mDepthBuffer = ms.getDepthByteBuffer();

        mRenderer.setParameters(paras);
    }

    public void gyro(float x, float y) {
        if(mRenderer != null) {
            mRenderer.gyro(x, y);
        }
    }

    private static class DimensionPlusRenderer implements GLSurfaceView.Renderer {
        public static class Parameters {
            public Bitmap mImage;
            public int mDepthRawWidth;
            public int mDepthRawHeight;
            public byte[] mDepthBuffer;
        }

        /**
         * Set from the caller's thread and read on the GL thread; null means there is nothing to
         * build yet.
         */
        protected Parameters mData = null;
        /**
         * Set true after the native mesh setup and never cleared. gyro and render calls are
         * skipped until then.
         */
        protected boolean mIsMatrixReady = false;
        private int mWidth = 0, mHeight = 0;
        /**
         * These two fields debounce hit detection in meshCamControlGyro. mHitRecoverCount counts
         * calls down to zero before another hit may be reported.
         */
        private boolean mIsOnHit = false;
        private int mHitRecoverCount = 0;
        private float m_Strength = 0.5f;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        }

        /**
         * Stores the size so onDrawFrame can replay this setup later with the same dimensions.
         * With data present, it imports the mesh at the surface size, applies the strength and
         * then enables rendering.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            mWidth = width;
            mHeight = height;
            if (mData != null) {
                MatrixJNILib.import3DMesh(mData.mDepthBuffer, mData.mDepthRawWidth, mData.mDepthRawHeight,
                		mData.mImage, null, width, height);
                MatrixJNILib.set3DStrength(m_Strength);
                MatrixJNILib.setup3DMeshEffect(mData.mDepthBuffer, mData.mDepthRawWidth, mData.mDepthRawHeight, false);
                mIsMatrixReady = true;
            }


        }

        @Override
        public void onDrawFrame(GL10 gl) {
        	// Covers parameters that arrived after the last surface change, using the stored width
        	// and height.
        	if(!isReady() && mData != null){
        		onSurfaceChanged(gl, mWidth, mHeight);
        	}
        	if(isReady()){
				MatrixJNILib.render();
			}
        }

        public void setParameters(Parameters paras) {
            mData = paras;
        }

        /**
         * Returns true only on the call where a new camera hit is reported; it returns false while
         * the renderer is not ready.
         */
        public boolean gyro(float x, float y) {
        	if(isReady()){
				return meshCamControlGyro(x, y);
        	}
			return false;
        }

        private boolean isReady() {
            return mIsMatrixReady;
        }

        /**
         * Both axes share a 0.08 dead zone, and one axis is enough to move: x=0.05, y=0.1 moves
         * the camera by (-0.05, -0.1). On a fresh hit the counter is set to 50 and true is
         * returned. Later calls take the else branch, decrement the counter and store the live hit
         * state. So a held hit keeps mIsOnHit true and gives no repeat, and a new true needs the
         * hit released and 50 further calls.
         */
        private boolean meshCamControlGyro(float x, float y) {
			// SurroundCamera
			MatrixJNILib.setMeshCamBound(0.24f,0.24f);
			if(Math.abs(x) > 0.08f || Math.abs(y) > 0.08f) {
				MatrixJNILib.surroundCamera(-1 * x ,-1 * y);
			}
			boolean isChangePage = false;

			if(MatrixJNILib.isMeshCamOnHit() && !mIsOnHit && mHitRecoverCount == 0) {
				mHitRecoverCount = 50;
				Log.d("Matrix", "MatrixJNILib.isMeshCamOnHit() ++ true");
				isChangePage = true;
			}else{
				if(mHitRecoverCount > 0)
					mHitRecoverCount--;
				mIsOnHit = MatrixJNILib.isMeshCamOnHit();
				isChangePage = false;
			}

			return isChangePage;
		}


    }

    /**
     * Reads a file laid out as: JPEG bytes up to the end marker, a 2-byte tag, a 16-bit big-endian
     * depth length, a 16-byte MD5 of the plain depth, the depth bytes, and at the very end a
     * 4-byte big-endian width, a 4-byte big-endian height and the 8-byte signature.
     */
    private static class MatrixImageMergeSplit {
        /**
         * These two bytes must directly follow the end marker for that marker to count as the end
         * of the image.
         */
        private static final byte[] MACRO_IMAGE_TAG = {0x10, 0};
        private static final byte[] MACRO_SIGNATURE = {0x68, 0x74, 0x63, 0x00, 0x74, 0x77, 0x74, 0x70}; // htc.twtp
        /**
         * Signed-byte form of the marker pair that the backward search looks for.
         */
        private static final byte[] JPEG_FEND = {-1, -39};

        private ExifInterface mExif;

        private byte[] mByteBuffAll;
        private byte[] mByteBuffImg;//with FF D9
        private byte[] mByteBuffDep;//raw
        private Bitmap mBmp;
        private byte[] mMD5;

        /**
         * Overwritten from the file trailer. Both are reset to these values when the stored length
         * matches neither the trailer size nor the trailer size plus 16.
         */
        private int mDepthWidth = 320;//default;
        private int mDepthHeight = 180;//default;

        private boolean mDepthOnly = false; //false

        private enum ErrorMessage {
            NO_ERROR, NULL_PATH, INVALID_PATH, INVALID_EXIF,
            EXIF_IOEXECEPTION, INVALID_SIGNATURE, JPG_ERROR, INVALID_CHECKSUM,
            ENCRYPT_ERROR, DECRYPT_ERROR, MD5_ERROR, DATAOUTPUT_ERROR, READFILE_ERROR,
        }

        public byte[] getDepthByteBuffer() {
            return mByteBuffDep;
        }

        public Bitmap getImageBitmap() {
            return mBmp;
        }

        public int getDepthWidth() {
            return mDepthWidth;
        }

        public int getDepthHeight() {
            return mDepthHeight;
        }

        /**
         * Returns the first error found. On NO_ERROR the depth buffer, sizes and bitmap getters
         * hold the parsed result.
         */
        public ErrorMessage splitImage(String filePath, String outPath) {
            Log.d("DimensionPlusView", "MIMS splitImage() +");

            ErrorMessage ret = ErrorMessage.NO_ERROR;

            if (filePath == null) {
                Log.e("DimensionPlusView", "MIMS splitImage() filePath is null.");
                return ErrorMessage.NULL_PATH;
            }

            // check if it's with dualLens
            try {
                mExif = new ExifInterface(filePath);
                String fileUserNotes = mExif.getAttribute(ExifInterface.TAG_USER_COMMENT);
                // A file with no user comment passes this check; only a different non-null comment
                // is rejected.
                if (fileUserNotes != null && fileUserNotes.compareTo("hTC_3D") != 0) {
                    Log.e("DimensionPlusView", "MIMS splitImage() Invalid EXIF.");
                    return ErrorMessage.INVALID_EXIF;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("DimensionPlusView", "MIMS splitImage() EXIF IOException.");
                return ErrorMessage.EXIF_IOEXECEPTION;
            }

            File file = new File(filePath);
            // The whole file is buffered because the signature, sizes and tag are all located from
            // the end.
            mByteBuffAll = new byte[(int) file.length()];
            ret = readFile(filePath, mByteBuffAll);
            if (ret != ErrorMessage.NO_ERROR) {
                return ret;
            }

            // Sixteen bytes cover the signature plus the two size fields that are read below.
            if (mByteBuffAll.length < 16) {
                Log.e("DimensionPlusView", "MIMS splitImage() Invalid signature.");
                mByteBuffAll = null;
                return ErrorMessage.INVALID_SIGNATURE;
            }

            //check signature first.
            byte[] signature = new byte[8]; // htc.twtp
            System.arraycopy(mByteBuffAll, mByteBuffAll.length - 8, signature, 0, 8);
            if (!Arrays.equals(signature, MACRO_SIGNATURE)) {
                Log.e("DimensionPlusView", "MIMS splitImage() Invalid signature.");
                mByteBuffAll = null;
                return ErrorMessage.INVALID_SIGNATURE;
            }

            {
                // read depth dimensions stored before the signature
                mDepthWidth = 0;
                mDepthHeight = 0;
                for (int i = 0; i < 4; i++) {
                    // Example: trailer bytes 00 00 01 40 just before the height give a width of
                    // 0x140 = 320.
                    mDepthWidth |= (mByteBuffAll[mByteBuffAll.length - 13 - i] & 0xff) << (i * 8);
                    mDepthHeight |= (mByteBuffAll[mByteBuffAll.length - 9 - i] & 0xff) << (i * 8);
                }
            }

            int depth_length = mDepthWidth * mDepthHeight;

            // check JPEG
            int image_length = -1;
            byte[] tag = new byte[2];
            byte[] depth_MD5 = new byte[16];
            // Scanning backward means the last marker followed by the tag wins. The i+2 bound
            // keeps the tag reads in range. A marker found only at index 0 with a wrong tag leaves
            // image_length at -1, which the next check rejects.
            for (int i = (int) file.length() - 1; i >= 1; i--) {
                if ((i + 2 < mByteBuffAll.length) && (mByteBuffAll[i - 1] == JPEG_FEND[0]) && (mByteBuffAll[i] == JPEG_FEND[1])) {
                    tag[0] = mByteBuffAll[i + 1];
                    tag[1] = mByteBuffAll[i + 2];
                    if (tag[0] == MACRO_IMAGE_TAG[0] && tag[1] == MACRO_IMAGE_TAG[1]) {
                        image_length = i;
                        break;
                    } else {
                        Log.d("DimensionPlusView", "MIMS splitImage() Invalid tag.");
                    }
                } else if (i == 1) {
                    Log.e("DimensionPlusView", "MIMS splitImage() Loading JPG error.");
                    mByteBuffAll = null;
                    return ErrorMessage.JPG_ERROR;
                }
            }

            // Also requires the two length bytes and the 16-byte digest to fit after the tag.
            if (image_length < 0 || image_length + 5 + 16 > mByteBuffAll.length) {
                Log.e("DimensionPlusView", "MIMS splitImage() Loading JPG error.");
                mByteBuffAll = null;
                return ErrorMessage.JPG_ERROR;
            }

            //read jpeg if needed
            if (!mDepthOnly) {
                // Copies up to and including the second marker byte.
                mByteBuffImg = new byte[image_length + 1];
                System.arraycopy(mByteBuffAll, 0, mByteBuffImg, 0, image_length + 1);
            }

            // read depth length
            boolean isEncrypted = false;

            {
                int depth_data_length = ((mByteBuffAll[image_length + 3] & 0xff) << 8) | (mByteBuffAll[image_length + 4] & 0xff);
                if (image_length + 5 + 16 + depth_data_length > mByteBuffAll.length) {
                    Log.e("DimensionPlusView", "MIMS splitImage() Invalid depth length.");
                    mByteBuffAll = null;
                    mByteBuffImg = null;
                    return ErrorMessage.READFILE_ERROR;
                }
                // Example with a 320x180 trailer: a stored length of 57600 is plain, and 57616 is
                // encrypted. Any other length is accepted only if it equals 320x180 after the
                // reset.
                if (depth_data_length == depth_length) {
                    isEncrypted = false;
                } else if (depth_data_length == (depth_length + 16)) // encrypted depth carries 16 extra bytes
                {
                    isEncrypted = true;
                } else {
                    isEncrypted = false;
                    //default
                    mDepthWidth = 320;
                    mDepthHeight = 180;
                    if (depth_data_length != mDepthWidth * mDepthHeight) {
                        Log.e("DimensionPlusView", "MIMS splitImage() Invalid depth length.");
                        mByteBuffAll = null;
                        mByteBuffImg = null;
                        return ErrorMessage.READFILE_ERROR;
                    }
                }

                //read MD5
                System.arraycopy(mByteBuffAll, image_length + 5, depth_MD5, 0, 16);
                mByteBuffDep = new byte[depth_data_length];

                //read depth buffer
                System.arraycopy(mByteBuffAll, image_length + 5 + 16, mByteBuffDep, 0, depth_data_length);

            }

            //check if need to decrypt depth file
            if (isEncrypted) {
                try {
                    byte[] encryptedDepth = mByteBuffDep;
                    byte[] customKey = new byte[32];
                    // The 32-byte key interleaves the stored digest forward and reversed:
                    // key[0]=md5[0], key[1]=md5[15], key[2]=md5[1], key[3]=md5[14], and so on.
                    for (int i = 0; i < depth_MD5.length; i++) {
                        customKey[i * 2] = depth_MD5[i];
                        customKey[(i * 2) + 1] = depth_MD5[depth_MD5.length - i - 1];
                    }
                    mByteBuffDep = doDecrypt(encryptedDepth, customKey);

                    if (mByteBuffDep == null) {
                        Log.e("DimensionPlusView", "MIMS splitImage() decrypt depth error.");
                        return ErrorMessage.DECRYPT_ERROR;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("DimensionPlusView", "MIMS splitImage() decrypt depth error.");
                    return ErrorMessage.DECRYPT_ERROR;
                }
            }

            //make sure we get the correct depth here
            {
                mMD5 = new byte[16];
                // The digest is taken over the decrypted depth, so the stored digest must describe
                // the plain data.
                mMD5 = convertDepthToMD5(mByteBuffDep);
                if (mMD5 == null) {
                    Log.e("DimensionPlusView", "MIMS mergeImages() convertDepthToMD5 error");
                    return ErrorMessage.MD5_ERROR;
                }
                if (!Arrays.equals(depth_MD5, mMD5)) {
                    Log.e("DimensionPlusView", "MIMS splitImage() Invalid depth checksum.");
                    mByteBuffAll = null;
                    mByteBuffImg = null;
                    mByteBuffDep = null;
                    return ErrorMessage.INVALID_CHECKSUM;
                }
            }

            // decodeDimensionPlusFile passes null, so files are written only by other callers. The
            // two names take separate timestamps and can differ.
            if (outPath != null) {
                // save raw
                saveByteBuffer(mByteBuffDep, outPath + "/Matrix_" + System.currentTimeMillis() + ".raw");

                //save jpge
                if (!mDepthOnly) {
                    saveByteBuffer(mByteBuffImg, outPath + "/Matrix_" + System.currentTimeMillis() + ".jpg");
                }
            }

            if (!mDepthOnly) {
                // Decoding only after the checksum passes means no bitmap is built for a rejected
                // file.
                mBmp = BitmapFactory.decodeByteArray(mByteBuffImg, 0, mByteBuffImg.length);
            }
            // The large buffers are dropped, while mByteBuffDep stays alive for
            // getDepthByteBuffer.
            mByteBuffAll = null;
            mByteBuffImg = null;

            Log.d("DimensionPlusView", "MIMS splitImage() -");
            return ret;
        }

        private ErrorMessage readFile(String filePath, byte[] buff) {
            Log.d("DimensionPlusView", "MIMS readFile() filePath: " + filePath);
            try (DataInputStream dis = new DataInputStream(new FileInputStream(filePath))) {
                // readFully fails with an IOException if the file holds fewer bytes than the
                // buffer, for example if it shrank after its length was taken.
                dis.readFully(buff);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("DimensionPlusView", "MIMS readFile() FileNotFoundException");
                return ErrorMessage.READFILE_ERROR;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("DimensionPlusView", "MIMS readFile() IOException");
                return ErrorMessage.READFILE_ERROR;
            }

            return ErrorMessage.NO_ERROR;
        }

        /**
         * Returns null for null input or when MD5 is unavailable; splitImage maps that null to
         * MD5_ERROR.
         */
        private byte[] convertDepthToMD5(byte[] buffIn) {
            Log.d("DimensionPlusView", "MIMS convertDepthToMD5() +");
            byte[] md5 = null;

            if (buffIn == null) {
                Log.e("DimensionPlusView", "MIMS convertDepthToMD5() buffIn is null");
            } else {
                try {
                    MessageDigest m = MessageDigest.getInstance("MD5");
                    m.update(buffIn, 0, buffIn.length);
                    md5 = m.digest();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    Log.d("DimensionPlusView", "MIMS convertDepthToMD5() -");
                }
            }

            return md5;
        }

        /**
         * Write errors are only printed, so splitImage carries on and still returns its result.
         */
        private void saveByteBuffer(byte[] buff, String outFileName) {
            try (FileOutputStream out = new FileOutputStream(outFileName)) {
                out.write(buff);
                out.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        /**
         * Returns null when the data or key is null. Cipher failures propagate, and splitImage
         * catches them as DECRYPT_ERROR. The "AES" transformation leaves mode and padding to the
         * provider default.
         */
        private byte[] doDecrypt(byte[] data, byte[] key) throws Exception {
            byte[] rawData = null;

            if (data == null) {
                Log.e("DimensionPlusView", "doDecrypt error: data == null.");
            } else if (key == null) {
                Log.e("DimensionPlusView", "doDecrypt error: customKey == null.");
            } else {
                SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
                Cipher cipher = Cipher.getInstance("AES");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                rawData = cipher.doFinal(data);
            }

            return rawData;
        }
    }

}
