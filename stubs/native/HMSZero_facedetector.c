/* Stand-in for the face detector library (libHMSZero_facedetector) of com.htc.videohighlights.facedetector.VHFaceDetector:
   it finds no faces, so both calls return an empty VHFaceInfo array. */
#include <jni.h>

static jobjectArray no_faces(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "com/htc/videohighlights/facedetector/VHFaceInfo");
    if (cls == NULL) return NULL;
    return (*env)->NewObjectArray(env, 0, cls, NULL);
}

JNIEXPORT jobjectArray JNICALL Java_com_htc_videohighlights_facedetector_VHFaceDetector_native_1runFaceDetection(
        JNIEnv *env, jclass clazz, jbyteArray yuv, jint width, jint height) {
    return no_faces(env);
}

JNIEXPORT jobjectArray JNICALL Java_com_htc_videohighlights_facedetector_VHFaceDetector_native_1runBMPFaceDetection(
        JNIEnv *env, jclass clazz, jintArray pixels, jint width, jint height) {
    return no_faces(env);
}
