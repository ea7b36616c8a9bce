/*
 * Reads a JPEG file whole, finds a depth block placed after a JPEG end-of-image marker, and keeps
 * its payload as raw depth bytes together with the depth map's width and height. parseDepthData
 * must run before getRawDepthData, getMD5, getDepthWidth and getDepthHeight return parsed values.
 * Until then the size holds its 320 by 180 defaults and the payload is null. When the stored block
 * length is 16 more than width times height, the payload is AES-decrypted with a key built from
 * the block's stored MD5, and the result is checked against that digest. is3DMacro checks the Exif
 * user comment instead, and the static exportDepthToObj writes a mesh and its material as
 * Wavefront OBJ and MTL text.
 */
package com.htc.A3DMacro;

import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ThreeDMacro {

    /**
     * Two bytes that must follow the end marker for a block to be taken as depth data.
     */
    private static final byte[] MACRO_IMAGE_TAG = new byte[] {
            0x10, 0x0
    };
    private static final byte[] MACRO_SIGNATURE = new byte[] {
            0x68, 0x74, 0x63, 0x00, 0x74, 0x77, 0x74, 0x70
    };
    /**
     * JPEG end-of-image marker; the depth block starts right after it.
     */
    private static final Byte[] JPEG_FEND = new Byte[] {
            (byte)0xFF, (byte)0xD9
    };

    /**
     * Fallback size, used when the trailer gives a non-positive value or when the block length
     * matches neither width times height nor that plus 16.
     */
    private int mDepthWidth = 320;
    private int mDepthHeight = 180;

    private static String OBJ_EXTENSION = ".obj";
    private static String OBJ_MTL_EXTENSION = ".mtl";
    private static String OBJ_MTL_LIB = "mtllib";
    private static String OBJ_NEW_LINE = "\n";

    private String mPath = null;
    /**
     * Depth payload set by parseDepthData, decrypted for the 16-byte-longer variant; null until a
     * block is found.
     */
    private byte[] mByteBuffDep;

    public ThreeDMacro(String path) {
        mPath = path;
    }

    public byte[] getMD5() {
        return Util.MD5(mByteBuffDep);
    }

    /**
     * Compares the MD5 of the current payload with the given digest; false while the payload is
     * null, since getMD5 then returns null.
     */
    public boolean isValidMD5(byte[] originMD5) {
        byte[] nMD5 = getMD5();
        return Arrays.equals(nMD5, originMD5);
    }

    public void parseDepthData() {
        File file = new File(mPath);
        byte[] buffer = Util.readFile(mPath);

        // get depth width and height
        mDepthWidth = 0;
        mDepthHeight = 0;

        // Both sizes stay 0 when the file can't be read or is shorter than the 16 bytes the size
        // trailer needs.
        if (buffer == null || buffer.length < 16) {
            Log.e("ThreeDMacro", "Loading JPG error.");
            return;
        }

        // Width comes from the four bytes at length-16 to length-13 and height from length-12 to
        // length-9, each read big-endian: i = 0 takes the least significant byte, at length-13 or
        // length-9, and i = 3 the most significant.
        for (int i = 0; i < 4; i++) {

            byte mWidth = buffer[buffer.length - 13 - i];
            byte mHeight = buffer[buffer.length - 9 - i];

            mDepthWidth |= (mWidth & 0xff) << (8 * i);
            mDepthHeight |= (mHeight & 0xff) << (8 * i);
        }

        if (mDepthWidth <= 0) {
            mDepthWidth = 320;
        }

        if (mDepthHeight <= 0) {
            mDepthHeight = 180;
        }

        // Example: 320 by 180 gives 57600 expected payload bytes.
        int size = mDepthWidth * mDepthHeight;
        byte tag[] = new byte[2];
        byte md5[] = new byte[16];
        boolean hasMIMS = false;

        // Scans backwards, so the last end marker in the file is tried first; the i + 4 bound
        // keeps the two tag bytes and two length bytes after the marker in range. A marker with a
        // wrong tag does not stop the scan, but reaching i == 1 without a marker there ends
        // parsing.
        for (int i = Math.min((int)file.length(), buffer.length - 1); i >= 1; i--) {
            if (buffer[i - 1] == JPEG_FEND[0] && buffer[i] == JPEG_FEND[1]
                    && i + 4 < buffer.length) {
                tag[0] = buffer[i + 1]; // 10
                tag[1] = buffer[i + 2]; // 00

                if (tag[0] == MACRO_IMAGE_TAG[0] && tag[1] == MACRO_IMAGE_TAG[1]) {
                    // Layout after the marker: tag at i+1 and i+2, big-endian 16-bit length at i+3
                    // and i+4, 16-byte MD5 at i+5, payload from i+21.
                    int length = (((buffer[i + 3] & 0xff) << 8) | (buffer[i + 4] & 0xff));

                    // A length of 57616 against an expected 57600 marks the encrypted variant; any
                    // other mismatch keeps the stored length but resets the reported size to 320
                    // by 180.
                    if (length != size) {
                        if (length == size + 16) {
                            hasMIMS = true;
                        } else {
                            mDepthWidth = 320;
                            mDepthHeight = 180;
                        }

                        size = length;
                    }

                    // Makes sure the digest and the whole payload lie inside the buffer before
                    // copying.
                    if (i + 5 + 16 + size > buffer.length) {
                        Log.e("ThreeDMacro", "Loading JPG error.");
                        return;
                    }

                    System.arraycopy(buffer, i + 5, md5, 0, 16); // 16

                    mByteBuffDep = new byte[size];
                    System.arraycopy(buffer, i + 5 + 16, mByteBuffDep, 0, size);

                    if (hasMIMS) {
                        try {
                            // 32-byte key interleaving the digest with its reverse: md5[0],
                            // md5[15], md5[1], md5[14], and so on up to md5[15], md5[0].
                            byte key[] = new byte[32];
                            for (int j = 0; j < md5.length; j++) {
                                key[2 * j] = md5[j];
                                key[2 * j + 1] = md5[md5.length - j - 1];
                            }

                            // The payload is replaced by the plaintext, so the MD5 check below
                            // runs on the decrypted bytes.
                            mByteBuffDep = doDecrypt(mByteBuffDep, key);
                            if (mByteBuffDep == null) {
                                Log.e("ThreeDMacro", "MIMS splitImage() decrypt depth error.");
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("ThreeDMacro", "MIMS splitImage() decrypt depth error.");
                            return;
                        }
                    }
                    break;
                } else {
                    Log.d("ThreeDMacro", "Invalid tag.");
                }
            } else if (i == 1) {
                Log.e("ThreeDMacro", "Loading JPG error.");
                return;
            }
        }

        // Runs whenever the scan ends without an early return; a mismatch is thrown, not logged,
        // so callers must handle RuntimeException.
        if (!isValidMD5(md5)) {
            throw new RuntimeException("MD5 mismatch");
        }

    }

    public int getDepthWidth() {
        return mDepthWidth;
    }

    public int getDepthHeight() {
        return mDepthHeight;
    }

    /**
     * True only when the Exif user comment equals hTC_3D; a missing tag, any other value, a null
     * path or an IOException give false.
     */
    public boolean is3DMacro() {
        boolean result = false;

        if (mPath != null) {
            try {
                ExifInterface exif = new ExifInterface(mPath);
                String useCommentTag = exif.getAttribute(ExifInterface.TAG_USER_COMMENT);
                if (useCommentTag == null || useCommentTag.compareTo("hTC_3D") == 0) {
                    result = (useCommentTag != null);
                }
            } catch (IOException e) {

                e.printStackTrace();
            }
        }

        return result;
    }

    public byte[] getRawDepthData() {
        return mByteBuffDep;
    }

    /**
     * Returns null when either argument is null; exceptions from the cipher propagate to
     * parseDepthData, which logs them and returns.
     */
    private byte[] doDecrypt(byte[] data, byte[] customKey)
            throws Exception {
        byte[] encryptedData = null;

        if (data == null) {
            Log.e("ThreeDMacro", "doDecrypt error: data == null.");
        } else if (customKey == null) {
            Log.e("ThreeDMacro", "doDecrypt error: customKey == null.");
        } else {
            SecretKeySpec skeySpec = new SecretKeySpec(customKey, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            encryptedData = cipher.doFinal(data);
        }

        return encryptedData;
    }

    /**
     * generate .obj file and .mtl file for the requested depth info, export to
     * the folder objPath
     * 
     * @return obj file path
     * @throws IOException
     */
    public static String exportDepthToObj(float[] depthInfo, short[] indices, String imgPath,
            String objPath) throws IOException {
        // Both files share a timestamp base name, and the OBJ refers to the MTL by that bare name,
        // so the two must stay in the same folder.
        String fileName = "" + System.currentTimeMillis();
        String objFileName = objPath + "/" + fileName + OBJ_EXTENSION;
        String objMtlFileName = objPath + "/" + fileName + OBJ_MTL_EXTENSION;

        FileOutputStream os = null;
        os = new FileOutputStream(objFileName);
        try {

        os.write((OBJ_MTL_LIB + " " + fileName + OBJ_MTL_EXTENSION + OBJ_NEW_LINE).getBytes());
        // depthInfo holds six floats per vertex: x, y, z at offsets 0 to 2 (y and z are negated
        // here), offset 3 unread, and texture u, v at offsets 4 and 5.
        for (int i = 0, strideSize = 6, limit = depthInfo.length; i < limit; i += strideSize) {
            String linePosition = String.format(Locale.US, "v %f %f %f\n", depthInfo[i], depthInfo[i + 1] * (-1), depthInfo[i + 2] * (-1));
            os.write(linePosition.getBytes());
        }

        os.write(OBJ_NEW_LINE.getBytes());
        // Texture coordinates are written in the same order as vertices, so vertex n and texture
        // coordinate n share an index.
        for (int i = 0, strideSize = 6, limit = depthInfo.length; i < limit; i += strideSize) {
            if (i + 4 <= depthInfo.length) {
                if (i + 5 < depthInfo.length) {
                    String lineTexturePos = String.format(Locale.US, "vt %f %f 0\n", depthInfo[i + 4], depthInfo[i + 5]);
                    os.write(lineTexturePos.getBytes());
                }
            }
        }

        os.write(OBJ_NEW_LINE.getBytes());
        os.write("g mesh\n".getBytes());
        os.write("usemtl mesh\n".getBytes());
        // Each three indices form one triangle, read as unsigned 16-bit and made 1-based for OBJ;
        // for example a stored 0 becomes 1/1 and a stored -1 becomes 65536/65536. One or two
        // leftover indices are skipped.
        for (int i = 0, strideSize = 3, limit = indices.length; i < limit; i += strideSize) {
            if (i + 1 <= indices.length) {
                if (i + 2 < indices.length) {
                    String linePolygon = String.format(Locale.US, "f %d/%d %d/%d %d/%d\n",
                            (indices[i] & 0xffffL) + 1, (indices[i] & 0xffffL) + 1,
                            (indices[i + 1] & 0xffffL) + 1, (indices[i + 1] & 0xffffL) + 1,
                            (indices[i + 2] & 0xffffL) + 1, (indices[i + 2] & 0xffffL) + 1);
                    os.write(linePolygon.getBytes());
                }
            }
            
        }
        } finally {
            os.close();
        }

        os = new FileOutputStream(objMtlFileName);
        try {
        String imagePath = imgPath;

        // A single material named mesh, matching the usemtl line above, with the image as its
        // ambient and diffuse texture map.
        String mtlInfo = "newmtl mesh\n"
                + "Ns 10.0000\n"
                + "Ni 1.5000\n"
                + "d 1.0000\n"
                + "Tr 0.0000\n"
                + "Tf 1.0000 1.0000 1.0000\n"
                + "illum 2\n"
                + "Ka 0.5882 0.5882 0.5882\n"
                + "Kd 0.5882 0.5882 0.5882\n"
                + "Ks 0.0000 0.0000 0.0000\n"
                + "Ke 0.0000 0.0000 0.0000\n"
                + "map_Ka " + imagePath + "\n"
                + "map_Kd " + imagePath + "\n";

        os.write(mtlInfo.getBytes());
        } finally {
            os.close();
        }

        return objFileName;
    }
}
