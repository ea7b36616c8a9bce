/*
 * Wraps a native face-parts detector whose handle lives in the inherited okaoHandle field; the
 * static factory creates that handle and returns null when the native side gives back 0. A caller
 * passes a face position to the handle in one of three ways: from a FaceDetectionResult's native
 * handle, from explicit points, or from a face rectangle with roll, pose and detector version. The
 * detect calls then write into the native handle behind a FacePartsDetectionResult. Lower-case
 * methods forward to the PT_ methods, some with fixed defaults, and deletion zeroes the handle.
 */
package com.ixdadex.okao;

public final class FacePartsDetection extends OkaoHandle {
	private FacePartsDetection() {
	};

	/**
	 * Feature point indices run from 0 to 11; PT_POINT_KIND_MAX is their count, 12.
	 */
	public static final int	PT_POINT_LEFT_EYE		= 0;
	public static final int	PT_POINT_RIGHT_EYE		= 1;
	public static final int	PT_POINT_MOUTH			= 2;
	public static final int	PT_POINT_LEFT_EYE_IN	= 3;
	public static final int	PT_POINT_LEFT_EYE_OUT	= 4;
	public static final int	PT_POINT_RIGHT_EYE_IN	= 5;
	public static final int	PT_POINT_RIGHT_EYE_OUT	= 6;
	public static final int	PT_POINT_MOUTH_LEFT		= 7;
	public static final int	PT_POINT_MOUTH_RIGHT	= 8;
	public static final int	PT_POINT_NOSE_LEFT		= 9;
	public static final int	PT_POINT_NOSE_RIGHT		= 10;
	public static final int	PT_POINT_MOUTH_UP		= 11;
	public static final int	PT_POINT_KIND_MAX		= 12;

	/**
	 * PT_POSE_UNKNOWN and PT_POSE_FRONT are both 0, so a poseDir of 0 cannot tell the two apart.
	 */
	public static final int	PT_POSE_FRONT			= 0;
	public static final int	PT_POSE_RH_PROFILE		= 45;
	public static final int	PT_POSE_RF_PROFILE		= 90;
	public static final int	PT_POSE_LH_PROFILE		= -45;
	public static final int	PT_POSE_LF_PROFILE		= -90;
	public static final int	PT_POSE_UNKNOWN			= 0;

	/**
	 * Set to -1, which lies outside the 0 to 11 point index range.
	 */
	public static final int FEATURE_NO_POINT		= -1;

	/**
	 * Values for PT_SetMode; the default is 0.
	 */
	public static final int PT_MODE_DEFAULT			= 0x00000000;
	public static final int PT_MODE_FAST			= 0x00000001;
	public static final int PT_MODE_SUPER_FAST		= 0x00000002;

	/**
	 * Values for PT_SetConfMode; the default is 0.
	 */
	public static final int PT_MODE_CONF_DEFAULT	= 0x00000000;
	public static final int PT_MODE_CONF_NOUSE		= 0x00000001;

	/**
	 * Passed as dtVersion to PT_SetPositionIP; setPtPositionIP uses DTVERSION_IP_V1 and
	 * setPtPositionIP2 uses DTVERSION_IP_V2.
	 */
	public static final int DTVERSION_UNKNOWN		= 0;
	public static final int DTVERSION_IP_V1			= 10100;
	public static final int DTVERSION_IP_V2			= 10200;
	public static final int DTVERSION_IP_V3			= 10300;
	public static final int DTVERSION_SOFT_V3		= 300;
	public static final int DTVERSION_SOFT_V4		= 400;
	public static final int DTVERSION_SOFT_V5		= 500;

	static {
		// Runs once at class initialisation to bind the native methods; if the library cannot be
		// found, System.loadLibrary throws UnsatisfiedLinkError.
		System.loadLibrary("HMSGallery_eOkao");
	}

	public static FacePartsDetection PT_CreateFacePartDetection() {
		FacePartsDetection pt_ptr = new FacePartsDetection();
		// A native handle of 0 means creation failed, so the factory returns null and callers must
		// check for it.
		pt_ptr.okaoHandle = pt_ptr.PT_CreateHandle();
		if (pt_ptr.okaoHandle == 0)
			return null;
		else
			return pt_ptr;
	}

	public static FacePartsDetection createFacePartDetection() {
		return PT_CreateFacePartDetection();
	}

	private native long PT_CreateHandle();

	public int PT_DeleteHandle() {
		// Repeat calls are harmless: after the first call the handle is 0, so later calls return
		// -7 without calling native code.
		if (okaoHandle != 0) {
			int ret = 0;
			ret = PT_DeleteHandle(okaoHandle);
			// Zeroing the field stops a second release of the same handle.
			okaoHandle = 0;
			return ret;
		} else {
			return -7;
		}
	}

	public int deletePointer() {
		return PT_DeleteHandle();
	}

	private native int PT_DeleteHandle(long detectionHandle);

	public int PT_SetPositionFromHandle(FaceDetectionResult detectionResult, int mode) {
		// A null result returns -7 before any native call; otherwise only the result's native
		// handle is passed, not the Java object.
		if (detectionResult == null)
			return -7;
		long detectionART = detectionResult.getOkaoHandle();
		return PT_SetPositionFromHandle(okaoHandle, detectionART, mode);
	}

	private native int PT_SetPositionFromHandle(long detectionHandle, long detectionResult, int mode);

	public int setPtPosition(FaceDetectionResult detectionResult, int mode) {
		return PT_SetPositionFromHandle(detectionResult, mode);
	}

	public int PT_SetPosition(Point pt0, Point pt1, Point pt2, Point nosePt, int poseDir, int mode) {
		return PT_SetPosition(okaoHandle, pt0, pt1, pt2, nosePt, poseDir, mode);
	}

	public int setPtPosition2(Point pt0, Point pt1, Point pt2, Point nosePt) {
		// Uses poseDir 0 (front or unknown) and mode 0 (PT_MODE_DEFAULT).
		return PT_SetPosition(pt0, pt1, pt2, nosePt, 0, 0);
	}

	private native int PT_SetPosition(long detectionHandle, Point pt0, Point pt1, Point pt2, Point nosePt, int poseDir, int mode);

	/**
	 * Describes the face as a rectangle at (fx, fy) of size nWidth by nHeight, with roll nRoll,
	 * pose poseDir and detector version dtVersion.
	 */
	public int PT_SetPositionIP(int fx, int fy, int nWidth, int nHeight, int nRoll, int poseDir, int dtVersion){
		return PT_SetPositionIP(okaoHandle, fx, fy, nWidth, nHeight, nRoll, poseDir, dtVersion);
	}

	public int setPtPositionIP(int fx, int fy, int nWidth, int nHeight, int nRoll) {
		return PT_SetPositionIP(fx, fy, nWidth, nHeight, nRoll, 0, DTVERSION_IP_V1);
	}

	public int setPtPositionIP2(int fx, int fy, int nWidth, int nHeight, int nRoll) {
		return PT_SetPositionIP(fx, fy, nWidth, nHeight, nRoll, 0, DTVERSION_IP_V2);
	}

	private native int PT_SetPositionIP(long detectionHandle, int fx, int fy, int nWidth, int nHeight, int nRoll, int poseDir, int detectVersion);

	public int PT_DetectPoint(byte[] imageData, int width, int height, FacePartsDetectionResult partsResult) {
		int r = 0;
		// A null partsResult returns -7 and skips detection; otherwise the result is written
		// through the partsResult's native handle.
		if (partsResult == null) {
			r = -7;
		} else {
			long partsART = partsResult.getOkaoHandle();
			r = PT_DetectPoint(okaoHandle, imageData, width, height, partsART);
		}
		return r;
	}

	private native int PT_DetectPoint(long detectionHandle, byte[] imageData, int width, int height, long partsResult);

	public int PT_DetectPointFromImgHandle(long imageHandle, FacePartsDetectionResult partsResult) {
		if (partsResult == null) {
			return -7;
		} else {
			long partsART = partsResult.getOkaoHandle();
			return PT_DetectPointFromImgHandle(okaoHandle, imageHandle, partsART);
		}
	}

	private native int PT_DetectPointFromImgHandle(long detectionHandle, long imageHandle, long partsResult);

	/**
	 * Same guard and flow as PT_DetectPoint, but also passes the Int status object to the native
	 * call.
	 */
	public int pointer(byte[] imageData, int width, int height, FacePartsDetectionResult partsResult, Int status) {
		int r = 0;
		if (partsResult == null) {
			r = -7;
		} else {
			long partsART = partsResult.getOkaoHandle();
			r = pointer(okaoHandle, imageData, width, height, partsART, status);
		}
		return r;
	}

	private native int pointer(long detectionHandle, byte[] imageData, int width, int height, long partsResult, Int status);

	public int PT_SetMode(int optionMode) {
		return PT_SetMode(okaoHandle, optionMode);
	}

	public int setPtMode(int optionMode) {
		return PT_SetMode(optionMode);
	}

	private native int PT_SetMode(long detectionHandle, int optionMode);

	/**
	 * The Int argument is the out-parameter for the mode; the int returned is the native call's
	 * status code.
	 */
	public int PT_GetMode(Int optionMode) {
		return PT_GetMode(okaoHandle, optionMode);
	}

	public int getPtMode(Int optionMode) {
		return PT_GetMode(optionMode);
	}

	private native int PT_GetMode(long detectionHandle, Int optionMode);

	public int PT_SetConfMode(int ConfMode) {
		return PT_SetConfMode(okaoHandle, ConfMode);
	}

	public int setPtConfMode(int ConfMode) {
		return PT_SetConfMode(ConfMode);
	}

	private native int PT_SetConfMode(long detectionHandle, int ConfMode);

	public int PT_GetConfMode(Int ConfMode) {
		return PT_GetConfMode(okaoHandle, ConfMode);
	}

	public int getPtConfMode(Int ConfMode) {
		return PT_GetConfMode(ConfMode);
	}

	private native int PT_GetConfMode(long detectionHandle, Int ConfMode);

	/**
	 * Static because it needs no detector handle; both Int objects receive the version parts.
	 */
	public static native int PT_GetVersion(Int majorVer, Int minorVer);

	public static native int getPtVersion(Int majorVer, Int minorVer);

}
