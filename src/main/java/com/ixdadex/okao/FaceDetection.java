/*
 * Java wrapper around one native face detector whose handle is kept in okaoHandle from OkaoHandle.
 * createFaceDetection builds it; each public method hands that handle to a private native method
 * of the same name and returns its int status, with values returned through Int, Rect or int[]
 * arguments. Detection writes into a FaceDetectionResult's handle, so that result must be created
 * first, and deleteDetection frees the native detector and zeroes the handle.
 */
package com.ixdadex.okao;

public final class FaceDetection extends OkaoHandle {
    public static final int ACCURACY_HIGH_TR = 1;
    public static final int ACCURACY_NORMAL = 0;
    /**
     * Each ANGLE_n sets bit n and bit n+12, e.g. ANGLE_0 is 0x1001 and ANGLE_10 is 0x400400.
     * ANGLE_MASK_RIGHT (0xFFF) and ANGLE_MASK_LEFT (0xFFF000) select the two 12-bit halves, and
     * ANGLE_ALL (0xFFFFFF) is all twelve ANGLE_n together.
     */
    public static final int ANGLE_0 = 4097;
    public static final int ANGLE_1 = 8194;
    public static final int ANGLE_10 = 4195328;
    public static final int ANGLE_11 = 8390656;
    public static final int ANGLE_2 = 16388;
    public static final int ANGLE_3 = 32776;
    public static final int ANGLE_4 = 65552;
    public static final int ANGLE_5 = 131104;
    public static final int ANGLE_6 = 262208;
    public static final int ANGLE_7 = 524416;
    public static final int ANGLE_8 = 1048832;
    public static final int ANGLE_9 = 2097664;
    public static final int ANGLE_ALL = 16777215;
    public static final int ANGLE_MASK_LEFT = 16773120;
    public static final int ANGLE_MASK_RIGHT = 4095;
    public static final int ANGLE_NONE = 0;
    /**
     * ANGLE_POSE_EXT1 equals ANGLE_4, and ANGLE_POSE_EXTALL is ANGLE_4|ANGLE_5|ANGLE_6
     * (65552+131104+262208=458864).
     */
    public static final int ANGLE_POSE_EXT0 = 0;
    public static final int ANGLE_POSE_EXT1 = 65552;
    public static final int ANGLE_POSE_EXTALL = 458864;
    /**
     * The rotation values reuse ANGLE_0 and ANGLE_1, and ANGLE_ROTATION_EXTALL is
     * ANGLE_0|ANGLE_1|ANGLE_3 (4097+8194+32776=45067).
     */
    public static final int ANGLE_ROTATION_EXT0 = 0;
    public static final int ANGLE_ROTATION_EXT1 = 4097;
    public static final int ANGLE_ROTATION_EXT2 = 8194;
    public static final int ANGLE_ROTATION_EXTALL = 45067;
    /**
     * Composite sets: ANGLE_U15 is ANGLE_0, ANGLE_U45 is ANGLE_0|ANGLE_1|ANGLE_11, ANGLE_ULR15 is
     * ANGLE_0|ANGLE_3|ANGLE_9, and ANGLE_ULR45 is ANGLE_0 through ANGLE_4 plus ANGLE_8 through
     * ANGLE_11.
     */
    public static final int ANGLE_U15 = 4097;
    public static final int ANGLE_U45 = 8402947;
    public static final int ANGLE_ULR15 = 2134537;
    public static final int ANGLE_ULR45 = 15859487;
    public static final int DETECT_HEAD_NOUSE = 0;
    /**
     * DETECT_HEAD_USE is bit 24, just above ANGLE_ALL, so it does not overlap any angle bit when
     * ORed with an angle set.
     */
    public static final int DETECT_HEAD_USE = 16777216;
    public static final int DT_MODE_DEFAULT = 0;
    public static final int DT_MODE_MOTION1 = 1;
    public static final int DT_MODE_MOTION2 = 2;
    public static final int DT_MODE_MOTION3 = 3;
    public static final int DT_POSE_FRONT = 0;
    public static final int DT_POSE_HEAD = -180;
    public static final int DT_POSE_LF_PROFILE = -90;
    public static final int DT_POSE_LH_PROFILE = -45;
    public static final int DT_POSE_RF_PROFILE = 90;
    public static final int DT_POSE_RH_PROFILE = 45;
    /**
     * POSE_TYPE_COUNT counts the three POSE_ values 0 to 2.
     */
    public static final int POSE_FRONT = 0;
    public static final int POSE_HALF_PROFILE = 1;
    public static final int POSE_PROFILE = 2;
    public static final int POSE_TYPE_COUNT = 3;

    /**
     * Each private native takes the detector handle first; the public wrappers below supply
     * okaoHandle.
     */
    private native int deleteDetection(long handle);

    private native int faceDetectionFromImgHandle(long handle, long imageHandle, int direction, long resultHandle);

    private native int getAngle(long handle, int[] angles, Int angleCount);

    private native int getDirectionMask(long handle, Int mask);

    private native int getFaceDetection(long handle, byte[] buffer, int width, int height, int format, long resultHandle);

    private native int getFaceSizeRange(long handle, Int min, Int max);

    private native int getLostParam(long handle, Int lostParam, Int startAngle, Int endAngle);

    private native int getMemorySize(long handle, Int size);

    private native int getMode(long handle, Int mode);

    private native int getModifyMoveRate(long handle, Int rate);

    private native int getMotionCount(long handle, Int count, Int type);

    private native int getRectangleMask(long handle, Rect leftTopMask, Rect rightBottomMask);

    private native int getRefreshCount(long handle, int mode, Int value);

    private native int getStep(long handle, Int step, Int value);

    private native int getThreshold(long handle, Int threshold, Int value);

    private native int getTimeout(long handle, Int type, Int timeout);

    /**
     * Static, so the version can be read without creating a detector.
     */
    public static native int getVersion(Int major, Int minor);

    private native int setAngle(long handle, int[] angles, int angleCount);

    private native int setDirectionMask(long handle, int mask);

    private native int setFaceSizeRange(long handle, int min, int max);

    private native int setLostParam(long handle, int lostParam, int startAngle, int endAngle);

    private native int setMemorySize(long handle, int size);

    private native int setMode(long handle, int mode);

    private native int setModifyMoveRate(long handle, int rate);

    private native int setMotionCount(long handle, int count, int type);

    private native int setRectangleMask(long handle, Rect leftTopMask, Rect rightBottomMask);

    private native int setRefreshCount(long handle, int mode, int value);

    private native int setStep(long handle, int step, int value);

    private native int setThreshold(long handle, int threshold, int value);

    private native int setTimeout(long handle, int type, int timeout);

    /**
     * These two size queries take no detector handle; they take image and face-size limits and
     * fill three Int outputs for backup and work memory.
     */
    public native int getRequiredMovieMemSize(int width, int height, int minSize, int maxSize, Rect stillRect, int stillAngle, Rect movieRect, int movieAngle, Int backupMemSize, Int minWorkMemSize, Int maxWorkMemSize);

    public native int getRequiredStillMemSize(int width, int height, int minSize, int maxSize, Rect rect, int angle, Int backupMemSize, Int minWorkMemSize, Int maxWorkMemSize);

    static {
        // Same library as Common; it is loaded when this class first initializes, before any
        // native call here.
        System.loadLibrary("HMSGallery_eOkao");
    }

    /**
     * Private, so instances only come from createFaceDetection, which checks the native handle.
     */
    private FaceDetection() {
    }

    /**
     * A native handle of 0 means creation failed, so null is returned instead of an object with no
     * detector behind it.
     */
    public static FaceDetection createFaceDetection() {
        FaceDetection parent = new FaceDetection();
        parent.okaoHandle = parent.createDetection();
        return parent.okaoHandle == 0 ? null : parent;
    }

    private native long createDetection();

    /**
     * A null result object gives -7 before any native call; buffer, size and format go straight to
     * the native detector with no Java-side checks.
     */
    public int faceDetection(byte[] buffer, int width, int height, int format, FaceDetectionResult dstResult) {
        long dsthandle = this.okaoHandle;
        if (dstResult == null) {
            return -7;
        }
        return getFaceDetection(dsthandle, buffer, width, height, format, dstResult.getOkaoHandle());
    }

    /**
     * Same as faceDetection, but reads from an already built native image handle, with direction
     * passed through.
     */
    public int faceDetectionFromImgHandle(long okaoImageHandle, int direction, FaceDetectionResult dstResult) {
        long dsthandle = this.okaoHandle;
        if (dstResult == null) {
            return -7;
        }
        return faceDetectionFromImgHandle(dsthandle, okaoImageHandle, direction, dstResult.getOkaoHandle());
    }

    /**
     * The setters and getters from here on are one-line pass-throughs; the getters hand Int or
     * Rect holders to the native call to fill.
     */
    public int setMode(int nMode) {
        return setMode(this.okaoHandle, nMode);
    }

    public int getMode(Int pnMode) {
        return getMode(this.okaoHandle, pnMode);
    }

    public int setFaceSizeRange(int Min, int Max) {
        return setFaceSizeRange(this.okaoHandle, Min, Max);
    }

    public int getFaceSizeRange(Int pMin, Int pMax) {
        return getFaceSizeRange(this.okaoHandle, pMin, pMax);
    }

    /**
     * nAngleCnt is passed on separately and is not compared with pnAngle's length here.
     */
    public int setAngle(int[] pnAngle, int nAngleCnt) {
        return setAngle(this.okaoHandle, pnAngle, nAngleCnt);
    }

    public int getAngle(int[] pnAngle, Int pnAngleCnt) {
        return getAngle(this.okaoHandle, pnAngle, pnAngleCnt);
    }

    public int setRectangleMask(Rect lpsrcLeftTopMask, Rect lpsrcRightBottomMask) {
        return setRectangleMask(this.okaoHandle, lpsrcLeftTopMask, lpsrcRightBottomMask);
    }

    public int getRectangleMask(Rect lpsrcLeftTopMask, Rect lpsrcRightBottomMask) {
        return getRectangleMask(this.okaoHandle, lpsrcLeftTopMask, lpsrcRightBottomMask);
    }

    public int setThreshold(int nThreshold, int nValue) {
        return setThreshold(this.okaoHandle, nThreshold, nValue);
    }

    public int getThreshold(Int nThreshold, Int pnValue) {
        return getThreshold(this.okaoHandle, nThreshold, pnValue);
    }

    public int setStep(int nStep, int nValue) {
        return setStep(this.okaoHandle, nStep, nValue);
    }

    public int getStep(Int nStep, Int pnValue) {
        return getStep(this.okaoHandle, nStep, pnValue);
    }

    public int setDirectionMask(int dwMask) {
        return setDirectionMask(this.okaoHandle, dwMask);
    }

    public int getDirectionMask(Int pdwMask) {
        return getDirectionMask(this.okaoHandle, pdwMask);
    }

    public int setRefreshCount(int nMode, int nValue) {
        return setRefreshCount(this.okaoHandle, nMode, nValue);
    }

    public int getRefreshCount(int nMode, Int pnValue) {
        return getRefreshCount(this.okaoHandle, nMode, pnValue);
    }

    public int setLostParam(int nLostParam, int nStartAngle, int nEndAngle) {
        return setLostParam(this.okaoHandle, nLostParam, nStartAngle, nEndAngle);
    }

    public int getLostParam(Int nLostParam, Int nStartAngle, Int nEndAngle) {
        return getLostParam(this.okaoHandle, nLostParam, nStartAngle, nEndAngle);
    }

    public int setModifyMoveRate(int nModifyMoveRate) {
        return setModifyMoveRate(this.okaoHandle, nModifyMoveRate);
    }

    public int getModifyMoveRate(Int pnModifyMoveRate) {
        return getModifyMoveRate(this.okaoHandle, pnModifyMoveRate);
    }

    public int setMemorySize(int nSize) {
        return setMemorySize(this.okaoHandle, nSize);
    }

    public int getMemorySize(Int pnSize) {
        return getMemorySize(this.okaoHandle, pnSize);
    }

    public int setTimeout(int nType, int nTimeout) {
        return setTimeout(this.okaoHandle, nType, nTimeout);
    }

    public int getTimeout(Int nType, Int pnTimeout) {
        return getTimeout(this.okaoHandle, nType, pnTimeout);
    }

    public int setMotionCount(int nMotionCount, int nType) {
        return setMotionCount(this.okaoHandle, nMotionCount, nType);
    }

    public int getMotionCount(Int pnMotionCount, Int pnType) {
        return getMotionCount(this.okaoHandle, pnMotionCount, pnType);
    }

    /**
     * Frees the native detector once: the handle is then zeroed, so a second call returns -7
     * without reaching native code. The other wrappers keep passing the zeroed handle after this.
     */
    public int deleteDetection() {
        int result = -7;
        if (this.okaoHandle != 0) {
            result = deleteDetection(this.okaoHandle);
            this.okaoHandle = 0;
        }
        return result;
    }
}
