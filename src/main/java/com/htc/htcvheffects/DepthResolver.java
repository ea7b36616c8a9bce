/*
 * Loads a native depth library and offers two services. A static helper keeps trying candidate
 * images in random order until the native depth quality for one exceeds 0.5 or a time budget runs
 * out. An instance splitter pulls a depth map out of a merged file, where the map sits after a
 * JPEG end marker. splitImage checks the EXIF user comment and an 8-byte trailing signature. It
 * then reads the depth dimensions from the trailer, finds the tagged block by scanning backwards,
 * optionally AES-decrypts the payload and checks its MD5. Results stay in fields that the getters
 * read, and finish drops the buffers.
 */
package com.htc.htcvheffects;

import android.media.ExifInterface;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DepthResolver {
    static {

        // Runs once when the class is initialised, so the library is bound before any native
        // method below can run; if it cannot be found, class initialisation fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("HMSZero_vheffects");

    }

    public  static native  byte [] resolveDualLensDepth(String imageFile);

    public  static native  byte [] resolveDualLensRawDepth(String imageFile);

    public  static native  int getResolveDepthWidth();
    public  static native  int getResolveDepthHeight();

    public  static native  int getRawDepthWidth();
    public  static native  int getRawDepthHeight();

    public static native  float  getDepthQuality();

    public static native  byte [] preprocessDepth(byte [] depthBuffer, int depthWidth, int depthHeight, int type);

    public static final int TYPE_DIM_PLUS = 0;
    public static final int TYPE_FOREGROUNDER = 1;

    /**
     * Returns the list position of the chosen image, or -1 when no image passes before the list is
     * exhausted or time runs out.
     */
    public static int verifyDualLensDepthQuality(List<String> images, long timeout_mili){
        final long DEPTH_VERITY_TIMEOUT = 500; // 0.5 s;
        ArrayList<VerifyData> map = new ArrayList<VerifyData>();
        int fileIndex =0;
        for(String filepath: images){
            VerifyData item = new VerifyData(fileIndex, filepath);
            map.add(item);
            fileIndex++;
        }
        // Any zero or negative timeout falls back to the 500 ms default, so a caller passing 0
        // still gets a bounded search.
        if(timeout_mili <=0 ){
            timeout_mili= DEPTH_VERITY_TIMEOUT;
        }
        Log.i(LOG_TAG, "verifyDualLensDepthQuality: timeout set to:" + timeout_mili + "ms");
        long begin = System.currentTimeMillis();
        int ret=-1;
        int count = 0;

        // Randomly pick candidates until one has good enough depth quality or the timeout expires
        while (map.size() > 0) {
            // Math.random() is in [0,1), so r lies in 0..size-1; with 3 entries a draw of 0.7
            // gives r = 2.
            int r = (int)(map.size() * Math.random()) ;

            if (r >= map.size()) {
                r = map.size() - 1;
            }

            // The returned depth bytes are discarded; only the quality read right after this call
            // decides the outcome.
            resolveDualLensDepth(map.get(r).fileName);
            float dq = getDepthQuality();
            if (dq > 0.5) {
                ret = map.get(r).index;
                break;
            }
            // A failing candidate is removed so each path is tried at most once, and the loop ends
            // when all have failed.
            map.remove(r);
            count++;
            // Elapsed time is checked only after a failed try, so at least one image is always
            // resolved even when the budget is tiny.
            if(System.currentTimeMillis() - begin > timeout_mili){
                break;
            }
        }
        Log.i(LOG_TAG, "verifyDualLensDepthQuality: "  + " Total scan:" + count +"  verify time " + (System.currentTimeMillis() - begin) + "ms" + " selected index: " + ret);
        return ret;
    }


    public enum ErrorMessage {
        NO_ERROR,
        NULL_PATH,
        INVALID_PATH,
        INVALID_EXIF,
        EXIF_IOEXECEPTION,
        INVALID_SIGNATURE,
        JPG_ERROR,
        INVALID_CHECKSUM,
        ENCRYPT_ERROR,          ///< Errors on encrypting
        DECRYPT_ERROR,          ///< Errors on decrypting
        MD5_ERROR,              ///< Errors on calculating MD5 
        DATAOUTPUT_ERROR,
        READFILE_ERROR
    }

    /**
     * Static, so every instance and the getters share the dimensions last set by any splitImage
     * call; 320x180 is also the fallback used when the stored length matches neither expected
     * size.
     */
    private static int        mDepthWidth = 320;
    private static int        mDepthHeight= 180;

    private final byte[] MACRO_IMAGE_TAG   = new byte[] { (byte)0x10,    (byte)0x00 };

    // Signature stored in the last 8 bytes of a merged file
    private final byte[] MACRO_SIGNATURE = new byte[] { (byte)0x68,    (byte)0x74,   (byte)0x63,
            (byte)0x00,    (byte)0x74,   (byte)0x77,
            (byte)0x74,    (byte)0x70 };

    /**
     * MD5 digests are 16 bytes; this also sizes the stored checksum and, doubled, the 32-byte AES
     * key.
     */
    private final int MD5_LENGTH       = 16;

    private final String MACRO_EXIF_TAG = "hTC_3D";
    private static final String USER_COMMENT = "UserComment";
    private static final Byte[] JPEG_FEND = { (byte)0xFF, (byte)0xD9 };

    private static final String LOG_TAG = "MacroImageMergeSplit";

    private ExifInterface mExif;

    private byte[] mByteBuffAll;
    private byte[] mByteBuffImg;
    private byte[] mByteBuffDep;
    private byte[] mMD5;

    private boolean mDebug = false;


    /**
     * Pairs a path with its position in the caller's list, so the index survives entries being
     * removed from the working copy.
     */
    static class VerifyData{
        public int index;
        public String fileName;
        VerifyData(int idx, String file){
            index=idx;
            fileName= file;
        }

    }

    public DepthResolver(boolean debug) {
        mDebug = debug;
    }

    /**
     * Returns NO_ERROR only when the signature, the tagged block, the length field and the MD5 all
     * check out; on success the depth bytes are available from getDepthByteBuffer.
     */
    public ErrorMessage splitImage(String inputPath, String outputPath) {
        byte[] signatureTemp = new byte[MACRO_SIGNATURE.length];
        byte[] tagTemp       = new byte[MACRO_IMAGE_TAG.length];
        byte[] lenMsbBuf     = new byte[2];
        byte[] mergeMD5Buf   = new byte[MD5_LENGTH];

        int dataLength;
        int dataOffset;

        if(null==inputPath)    return ErrorMessage.NULL_PATH;
        try {
            mExif = new ExifInterface(inputPath);
            String comment = mExif.getAttribute(USER_COMMENT);
            // If the user comment exists but doesn't equal MACRO_EXIF_TAG, reject the file.
            // A missing user comment is accepted.
            if (comment != null && comment.compareTo(MACRO_EXIF_TAG) != 0) {
                if(mDebug) Log.e(LOG_TAG, "Invalid EXIF.");
                return ErrorMessage.INVALID_EXIF;
            }
        } catch (IOException e) {
            e.printStackTrace();
            if(mDebug) Log.e(LOG_TAG, "EXIF IOException.");
            return ErrorMessage.EXIF_IOEXECEPTION;
        }

        File inputFile  = new File(inputPath);
        // The whole file is read into memory, sized by File.length() cast to int; if the file is
        // shorter than this when read, readFully fails and READFILE_ERROR is returned.
        mByteBuffAll = new byte [ (int) inputFile.length() ];

        if (readFile (inputPath, mByteBuffAll) != ErrorMessage.NO_ERROR) {
            mByteBuffAll = null;
            return ErrorMessage.READFILE_ERROR;
        }

        // Needs at least 16 bytes: 8 for the signature plus 8 for the width and height words read
        // just below.
        if (mByteBuffAll.length < MACRO_SIGNATURE.length + 8) {
            if(mDebug) Log.e(LOG_TAG, "Invalid signature.");
            mByteBuffAll = null;
            return ErrorMessage.INVALID_SIGNATURE;
        }

        System.arraycopy(mByteBuffAll, mByteBuffAll.length - MACRO_SIGNATURE.length, signatureTemp, 0, MACRO_SIGNATURE.length);

        if (Arrays.equals(signatureTemp, MACRO_SIGNATURE)) {
            mDepthWidth=0;
            mDepthHeight=0;
            // Width is a big-endian int at length-16..length-13 and height at length-12..length-9;
            // for example bytes 00 00 01 40 give 320.
            for(int i=0; i<4; i++){
                mDepthWidth  |= (mByteBuffAll[ mByteBuffAll.length - 13 - i]& 0xFF)<<(i*8);
                mDepthHeight |= (mByteBuffAll[ mByteBuffAll.length - 9 - i] & 0xFF)<<(i*8);
            }
            int dataLengthWithoutMd5 = mDepthWidth*mDepthHeight;
            dataLength = dataLengthWithoutMd5;
            dataOffset = -1;
            byte encWriteFlag =0x00;
            // Scans backwards, so the last FF D9 followed by tag 10 00 wins; an FF D9 with any
            // other tag is logged and skipped. Reaching i == 1 without a match returns JPG_ERROR.
            for (int i = (int)(inputFile.length() - 1); i >=1; i--) {
                // Find tag 10H in file
                if (i + 2 < mByteBuffAll.length && mByteBuffAll[i-1] == JPEG_FEND[0] && mByteBuffAll[i] == JPEG_FEND[1]) {
                    tagTemp[0] = mByteBuffAll[i+1];
                    tagTemp[1] = mByteBuffAll[i+2];
                    if (tagTemp[0] == MACRO_IMAGE_TAG[0] && tagTemp[1] == MACRO_IMAGE_TAG[1]) {
                        dataOffset = i;
                        break;
                    } else {
                        Log.d(LOG_TAG, "MIMS splitImage() Invalid tag.");
                    }
                }else if(i==1){
                    Log.e(LOG_TAG, "MIMS splitImage() Loading JPG error.");
                    mByteBuffAll = null;
                    return ErrorMessage.JPG_ERROR;
                }
            }


            // The block after the marker is: two tag bytes, a two-byte length at +3 and +4, a
            // 16-byte MD5 at +5, then the data at +21.
            if (dataOffset < 0 || dataOffset + 5 + MD5_LENGTH > mByteBuffAll.length) {
                Log.e(LOG_TAG, "MIMS splitImage() Loading JPG error.");
                mByteBuffAll = null;
                return ErrorMessage.JPG_ERROR;
            }

            // The length field is a 16-bit big-endian value, so it can match width*height only
            // when that product is at most 65535; 320x180 gives 57600, or 57616 with the 16 extra
            // bytes that mark an encrypted payload.
            lenMsbBuf[0] = mByteBuffAll[dataOffset+3];
            lenMsbBuf[1] = mByteBuffAll[dataOffset+4];
            int   lenMsbSrc = ((lenMsbBuf[0] & 0xFF)<<8     )|
                               (lenMsbBuf[1] & 0xFF    );
            Log.i(LOG_TAG, String.format("MIMS file info: checkLength=%d, depthLength=%d, mDepthWidth=%d, mDepthHeight=%d", lenMsbSrc, dataLengthWithoutMd5, mDepthWidth, mDepthHeight));
            if( lenMsbSrc==dataLengthWithoutMd5 )  //No Encryption
            {
                dataLength = dataLengthWithoutMd5; //mDepthWidth*mDepthHeight
            }else if (lenMsbSrc==dataLengthWithoutMd5 + MD5_LENGTH){ //MD5 len = 16, Encryption
                dataLength = dataLengthWithoutMd5 + MD5_LENGTH;  //mDepthWidth*mDepthHeight + 16
                encWriteFlag=0x01;
            }else {                                                 //Error
                // An unexpected length still yields a buffer of that many bytes, but the reported
                // dimensions are reset to 320x180.
                dataLength = lenMsbSrc; //use the stored length, reset to default dimensions
                mDepthWidth=320;
                mDepthHeight=180;
            }


            System.arraycopy(mByteBuffAll, dataOffset+5, mergeMD5Buf, 0, mergeMD5Buf.length);

            // Makes sure the data, which starts after the tag, length and MD5, fits inside the
            // file before the copy below.
            if (dataLength < 0 || dataLength > mByteBuffAll.length - (dataOffset + 5 + mergeMD5Buf.length)) {
                Log.e(LOG_TAG, "MIMS splitImage() Loading JPG error.");
                mByteBuffAll = null;
                return ErrorMessage.JPG_ERROR;
            }

            mByteBuffDep = new byte[dataLength];

            System.arraycopy(mByteBuffAll, dataOffset+5+mergeMD5Buf.length, mByteBuffDep, 0, mByteBuffDep.length);

            if(encWriteFlag==0x01){
                try {
                    byte[] keyBuff=mByteBuffDep;
                    byte[] customKey= new byte[MD5_LENGTH*2];
                    // Key interleaves the MD5 bytes with the same bytes in reverse order
                    for(int ci=0;ci<mergeMD5Buf.length;ci++){
                        customKey[ci*2]=mergeMD5Buf[ci];
                        customKey[ci*2+1]=mergeMD5Buf[mergeMD5Buf.length-ci-1];
                    }
                    mByteBuffDep = doDecrypt(keyBuff,customKey);
                    if(mByteBuffDep == null){
                        Log.e(LOG_TAG, "MIMS splitImage() decrypt depth error.");
                        return ErrorMessage.DECRYPT_ERROR;
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    Log.e(LOG_TAG, "MIMS splitImage() decrypt depth error.");
                    return ErrorMessage.DECRYPT_ERROR;
                }
            }


            // The digest is taken over the plain depth bytes, after decryption when the payload is
            // encrypted, and must equal the MD5 stored in the block.
            mMD5 = new byte[MD5_LENGTH];
            mMD5 = convertDepthToMD5(mByteBuffDep);

            if (mMD5 == null) {
                Log.e(LOG_TAG, "MIMS mergeImages() convertDepthToMD5 error");
                return ErrorMessage.MD5_ERROR;
            }

            // On a match only the depth buffer is kept; the full-file copy is released.
            if (Arrays.equals(mergeMD5Buf, mMD5)) {
                mByteBuffAll = null;
                mByteBuffImg = null;
            } else {
                Log.e(LOG_TAG, "MIMS splitImage() Invalid depth checksum.");
                mByteBuffAll = null;
                mByteBuffImg = null;
                mByteBuffDep = null;
                return ErrorMessage.INVALID_CHECKSUM;
            }
        } else {
            if(mDebug) Log.e(LOG_TAG, "Invalid signature.");
            mByteBuffAll = null;
            return ErrorMessage.INVALID_SIGNATURE;
        }

        Log.d(LOG_TAG, "MIMS splitImage() -");

        return ErrorMessage.NO_ERROR;

    }

    /**
     * Fills the whole caller-sized buffer and reports any open or read failure, including a file
     * shorter than the buffer, as READFILE_ERROR; the stream is closed on every path.
     */
    private ErrorMessage readFile(String path, byte[] byteBuff) {
        Log.d(LOG_TAG, "MIMS readFile() filePath: " + path);
        DataInputStream dis = null;

        try {
            dis = new DataInputStream(new FileInputStream(path));

            dis.readFully(byteBuff);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "MIMS readFile() FileNotFoundException");
            return ErrorMessage.READFILE_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "MIMS readFile() IOException");
            return ErrorMessage.READFILE_ERROR;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ErrorMessage.NO_ERROR;
    }

    /**
     * Returns the 16-byte MD5 of the whole input, or null when the input is null or the platform
     * has no MD5 provider.
     */
    private byte[] convertDepthToMD5(byte[] byteBuffIn) {
        byte[] byteBuffOut = null;
        Log.d(LOG_TAG, "MIMS convertDepthToMD5() +");

        if (byteBuffIn == null) {
            Log.e(LOG_TAG, "MIMS convertDepthToMD5() buffIn is null");
        } else {
            try {
                MessageDigest hashGen = MessageDigest.getInstance("MD5");
                hashGen.update(byteBuffIn, 0, byteBuffIn.length);
                byteBuffOut = hashGen.digest();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                Log.d(LOG_TAG, "MIMS convertDepthToMD5() -");
            }
        }

        return byteBuffOut;
    }

    public byte[] getImageByteBuffer() {
        return mByteBuffImg;
    }

    /**
     * Returns null for a null input or key; cipher setup or padding failures propagate as
     * exceptions, which splitImage maps to DECRYPT_ERROR.
     */
    private byte[] doDecrypt(byte[] encryptedData, byte[] customKey) throws Exception {


        byte[] decryptedData = null;
        // Sanity check
        if (encryptedData == null) {
            Log.e(LOG_TAG, "doDecrypt error: data == null.");
            return decryptedData;
        }


        if (customKey == null) {
            Log.e(LOG_TAG, "doDecrypt error: customKey == null.");
            return decryptedData;
        }
        // Initialize a secret key spec with the given key

        SecretKeySpec skeySpec = new SecretKeySpec(customKey, "AES");

        // Instantiate the cipher

        Cipher cipher = Cipher.getInstance("AES");

        // A 32-byte key selects AES-256; Cipher.init throws if the runtime rejects that key size.
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);

        decryptedData = cipher.doFinal(encryptedData);

        return decryptedData;
    }

    public byte[] getDepthByteBuffer() {
        return mByteBuffDep;
    }

    /**
     * Reads the static field, so the value reflects the most recent splitImage by any instance, or
     * 320 if none has parsed a trailer yet.
     */
    public int getDepthWidth(){
        return mDepthWidth;
    }

    public int getDepthHeight(){
        return mDepthHeight;
    }

    // Public method to release resources if called.
    public void finish() {
        if(mDebug) Log.e(LOG_TAG, "Finish resolver.");
        mByteBuffAll = null;
        mByteBuffImg = null;
        mByteBuffDep = null;
        mMD5 = null;
    }
}
