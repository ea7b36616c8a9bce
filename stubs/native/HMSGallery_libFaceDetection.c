/* Stand-in for the face fusion's face detector (libHMSGallery_libFaceDetection). It checks the
 * image it is given but finds no faces: the face, feature point, angle and error arrays come back
 * empty. Global error 1 (image open failure) for a missing or wrongly sized pixel array. */
#include "com_htc_facefusion_FaceDetectionLib.h"

static int g_error;

JNIEXPORT jint JNICALL Java_com_htc_facefusion_FaceDetectionLib_getGlobalError(JNIEnv *e, jclass c) { return g_error; }
JNIEXPORT jint JNICALL Java_com_htc_facefusion_FaceDetectionLib_getFaceNumber(JNIEnv *e, jclass c) { return 0; }

JNIEXPORT jintArray JNICALL Java_com_htc_facefusion_FaceDetectionLib_getFaceInfo(JNIEnv *e, jclass c, jintArray pixels, jint w, jint h)
{
    g_error = (pixels == NULL || w <= 0 || h <= 0 || (*e)->GetArrayLength(e, pixels) < w * h) ? 1 : 0;
    return (*e)->NewIntArray(e, 0);
}

JNIEXPORT jintArray JNICALL Java_com_htc_facefusion_FaceDetectionLib_getFeaturePoints(JNIEnv *e, jclass c) { return (*e)->NewIntArray(e, 0); }
JNIEXPORT jfloatArray JNICALL Java_com_htc_facefusion_FaceDetectionLib_getFaceAngleYaw(JNIEnv *e, jclass c) { return (*e)->NewFloatArray(e, 0); }
JNIEXPORT jfloatArray JNICALL Java_com_htc_facefusion_FaceDetectionLib_getFaceAnglePitch(JNIEnv *e, jclass c) { return (*e)->NewFloatArray(e, 0); }
JNIEXPORT jintArray JNICALL Java_com_htc_facefusion_FaceDetectionLib_getFaceErrors(JNIEnv *e, jclass c) { return (*e)->NewIntArray(e, 0); }
