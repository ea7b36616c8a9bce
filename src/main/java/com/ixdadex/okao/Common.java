/*
 * JNI entry points in the eOkao library for setting up and freeing memory areas, reading the
 * version, converting image formats and reading a detection's four corner points. Every method is
 * a static native call that returns an int status.
 */
package com.ixdadex.okao;

public final class Common {


    static {
        // Loads the native library when the class initializes; if it is absent, class setup fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("HMSGallery_eOkao");
    }

    public static native int setWMemoryArea(int size);

    public static native int freeWMemoryArea();

    public static native int setBMemoryArea(int size);

    public static native int freeBMemoryArea();

    public static native int getVersion(Int major, Int minor);

    /**
     * Each conversion writes into the caller's dst array; its size is not checked on the Java
     * side.
     */
    public static native int convertImgBGRtoGRAY(byte[] src, int width, int height, byte[] dst);

    public static native int convertImgBGRtoYUV422(byte[] src, int width, int height, byte[] dst);

    public static native int convertImgYUV422toGRAY(byte[] src, int width, int height, byte[] dst);

    public static native int convertImgYUV422toBGR(byte[] src, int width, int height, byte[] dst);

    public static native int convertImgRGBALPHAtoGRAY(byte[] src, int width, int height, byte[] dst);

    public static native int getRectangleFromInfo(DetectionInfo detectionInfo, Point leftTop, Point rightTop, Point leftBottom, Point rightBottom);
}
