/* Stand-in for the dual-lens photo engine (libHMSGallery_libDualLensEngine). No photo here carries
 * a second lens's image or depth: getImgStatus reports 1 (a plain photo: neither 0, a dual-lens
 * photo, nor 1000, a joint capture) for a file that can be read and -1 for one that cannot;
 * initalize fails (-1), start fails, sizes are 0 and no image or depth buffer is returned. */
#include <jni.h>
#include <stdio.h>

#define FN(name) Java_com_htc_photoenhancer_dualLens_dualLensEngine_##name

JNIEXPORT jlong JNICALL FN(initalize)(JNIEnv *e, jobject o, jstring path) { return -1; }
JNIEXPORT jboolean JNICALL FN(finalize)(JNIEnv *e, jobject o, jlong h) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL FN(start)(JNIEnv *e, jobject o, jlong h) { return JNI_FALSE; }
JNIEXPORT jlong JNICALL FN(getMainImageWidth)(JNIEnv *e, jobject o, jlong h) { return 0; }
JNIEXPORT jlong JNICALL FN(getMainImageHeight)(JNIEnv *e, jobject o, jlong h) { return 0; }
JNIEXPORT jlong JNICALL FN(getSubImageWidth)(JNIEnv *e, jobject o, jlong h) { return 0; }
JNIEXPORT jlong JNICALL FN(getSubImageHeight)(JNIEnv *e, jobject o, jlong h) { return 0; }
JNIEXPORT jlong JNICALL FN(getOriginalMainImageWidth)(JNIEnv *e, jobject o, jlong h) { return 0; }
JNIEXPORT jlong JNICALL FN(getOriginalMainImageHeight)(JNIEnv *e, jobject o, jlong h) { return 0; }
JNIEXPORT jlong JNICALL FN(getOriginalSubImageWidth)(JNIEnv *e, jobject o, jlong h) { return 0; }
JNIEXPORT jlong JNICALL FN(getOriginalSubImageHeight)(JNIEnv *e, jobject o, jlong h) { return 0; }
JNIEXPORT jlong JNICALL FN(getDepthMapWidth)(JNIEnv *e, jobject o, jlong h) { return 0; }
JNIEXPORT jlong JNICALL FN(getDepthMapHeight)(JNIEnv *e, jobject o, jlong h) { return 0; }
JNIEXPORT jbyteArray JNICALL FN(getDepthMap)(JNIEnv *e, jobject o, jlong h) { return NULL; }
JNIEXPORT jbyteArray JNICALL FN(getFillDepthMap)(JNIEnv *e, jobject o, jlong h, jint w, jint ht) { return NULL; }
JNIEXPORT jbyteArray JNICALL FN(getFillDepthMapInternal)(JNIEnv *e, jobject o, jlong h) { return NULL; }
JNIEXPORT jbyteArray JNICALL FN(getMainImage)(JNIEnv *e, jobject o, jlong h) { return NULL; }
JNIEXPORT jbyteArray JNICALL FN(getSubImage)(JNIEnv *e, jobject o, jlong h) { return NULL; }
JNIEXPORT jint JNICALL FN(getBokehCurveType)(JNIEnv *e, jobject o, jlong h) { return 0; }

JNIEXPORT jlong JNICALL FN(getImgStatus)(JNIEnv *e, jclass c, jstring path)
{
    if (path == NULL) return -1;
    const char *p = (*e)->GetStringUTFChars(e, path, NULL);
    FILE *f = fopen(p, "rb");
    (*e)->ReleaseStringUTFChars(e, path, p);
    if (f == NULL) return -1;
    fclose(f);
    return 1;
}

JNIEXPORT jboolean JNICALL FN(resetEXIF)(JNIEnv *e, jclass c, jstring path, jint up, jint down) { return JNI_FALSE; }
