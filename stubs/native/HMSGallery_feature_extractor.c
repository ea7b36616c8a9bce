/* Stand-in for the face feature extractor (libHMSGallery_feature_extractor). It finds no faces:
 * detection and extraction return NULL (no face), and the image descriptor is left as given. */
#include <jni.h>

JNIEXPORT jintArray JNICALL Java_com_htc_inteabm_faceapp_FeatureExtractJNI_nativeFaceDetectByFile(JNIEnv *e, jclass c, jstring path)
{
    return NULL;
}

JNIEXPORT jintArray JNICALL Java_com_htc_inteabm_faceapp_FeatureExtractJNI_nativeFaceDetectByMat(JNIEnv *e, jclass c, jlong mat)
{
    return NULL;
}

JNIEXPORT void JNICALL Java_com_htc_inteabm_faceapp_FeatureExtractJNI_nativeVimaExtractMat(JNIEnv *e, jclass c, jlong mat, jfloatArray xy, jfloatArray scale)
{
}

JNIEXPORT jintArray JNICALL Java_com_htc_inteabm_faceapp_FeatureExtractJNI_nativeFaceExtractByMat(JNIEnv *e, jclass c, jlong mat, jbyteArray feat)
{
    return NULL;
}

JNIEXPORT jint JNICALL Java_com_htc_inteabm_faceapp_FeatureExtractJNI_nativeDemoJni(JNIEnv *e, jclass c, jint a, jint b, jint start)
{
    return a + b + start;
}
