/* Stand-in for the dual-lens photo engine (libHMSGallery_libDualLensEngine). A photo's marks say what it is
 * (dual_photo.h): getImgStatus answers 0 for a dual-lens photo (DualCam=1), 1000 for a joint capture
 * (DualCam=2), 1 for a plain photo that can be read and -1 for a file that cannot. initalize decodes the
 * photo (-1 when it does not decode, or carries no dual-lens mark); its handle is the dual_photo. Main and sub
 * image are both the decoded photo (RGBA, at its real size); the depth map is computed from its luminance
 * at the same size, handed out as the readers of the fill depth map take it (DepthPreprocessing, depthRotate):
 * two bytes a pixel, a 10-bit sample low byte first (the luminance times 4). getFillDepthMapInternal also
 * sets the engine's mDepthMapWidth/Height. */
#include <stdio.h>
#include "dual_photo.h"

#define FN(name) Java_com_htc_photoenhancer_dualLens_dualLensEngine_##name
#define P(h) ((dual_photo *) (intptr_t) (h))
#define OK(h) ((h) != 0 && (h) != -1)

JNIEXPORT jlong JNICALL FN(initalize)(JNIEnv *e, jobject o, jstring path)
{
    int dual = htc_mark(e, path, "DualCam", 0);
    dual_photo *p = dual == 1 || dual == 2 ? dual_photo_load(e, path) : NULL;
    return p == NULL ? -1 : (jlong) (intptr_t) p;
}
JNIEXPORT jboolean JNICALL FN(finalize)(JNIEnv *e, jobject o, jlong h) { if (OK(h)) dual_photo_free(P(h)); return JNI_TRUE; }
JNIEXPORT jboolean JNICALL FN(start)(JNIEnv *e, jobject o, jlong h) { return OK(h) ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT jlong JNICALL FN(getMainImageWidth)(JNIEnv *e, jobject o, jlong h) { return OK(h) ? P(h)->w : 0; }
JNIEXPORT jlong JNICALL FN(getMainImageHeight)(JNIEnv *e, jobject o, jlong h) { return OK(h) ? P(h)->h : 0; }
JNIEXPORT jlong JNICALL FN(getSubImageWidth)(JNIEnv *e, jobject o, jlong h) { return OK(h) ? P(h)->w : 0; }
JNIEXPORT jlong JNICALL FN(getSubImageHeight)(JNIEnv *e, jobject o, jlong h) { return OK(h) ? P(h)->h : 0; }
JNIEXPORT jlong JNICALL FN(getOriginalMainImageWidth)(JNIEnv *e, jobject o, jlong h) { return OK(h) ? P(h)->w : 0; }
JNIEXPORT jlong JNICALL FN(getOriginalMainImageHeight)(JNIEnv *e, jobject o, jlong h) { return OK(h) ? P(h)->h : 0; }
JNIEXPORT jlong JNICALL FN(getOriginalSubImageWidth)(JNIEnv *e, jobject o, jlong h) { return OK(h) ? P(h)->w : 0; }
JNIEXPORT jlong JNICALL FN(getOriginalSubImageHeight)(JNIEnv *e, jobject o, jlong h) { return OK(h) ? P(h)->h : 0; }
JNIEXPORT jlong JNICALL FN(getDepthMapWidth)(JNIEnv *e, jobject o, jlong h) { return OK(h) ? P(h)->w : 0; }
JNIEXPORT jlong JNICALL FN(getDepthMapHeight)(JNIEnv *e, jobject o, jlong h) { return OK(h) ? P(h)->h : 0; }
JNIEXPORT jbyteArray JNICALL FN(getDepthMap)(JNIEnv *e, jobject o, jlong h) { return OK(h) ? byte_array(e, P(h)->depth, P(h)->w * P(h)->h) : NULL; }

/* The n depth bytes as 10-bit samples, two bytes each, low byte first. */
static jbyteArray depth_samples(JNIEnv *e, const unsigned char *d, int n)
{
    unsigned char *b = malloc((size_t) n * 2);
    for (int i = 0; i < n; i++) { b[2 * i] = (d[i] * 4) & 0xff; b[2 * i + 1] = (d[i] * 4) >> 8; }
    jbyteArray a = byte_array(e, b, n * 2);
    free(b);
    return a;
}

JNIEXPORT jbyteArray JNICALL FN(getFillDepthMap)(JNIEnv *e, jobject o, jlong h, jint w, jint ht)
{
    if (!OK(h) || w <= 0 || ht <= 0) return NULL;
    unsigned char *d = scale_px(P(h)->depth, P(h)->w, P(h)->h, 1, w, ht);
    jbyteArray a = depth_samples(e, d, w * ht);
    free(d);
    return a;
}

JNIEXPORT jbyteArray JNICALL FN(getFillDepthMapInternal)(JNIEnv *e, jobject o, jlong h)
{
    if (!OK(h)) return NULL;
    jclass c = (*e)->GetObjectClass(e, o);
    (*e)->SetIntField(e, o, (*e)->GetFieldID(e, c, "mDepthMapWidth", "I"), P(h)->w);
    (*e)->SetIntField(e, o, (*e)->GetFieldID(e, c, "mDepthMapHeight", "I"), P(h)->h);
    return depth_samples(e, P(h)->depth, P(h)->w * P(h)->h);
}

JNIEXPORT jbyteArray JNICALL FN(getMainImage)(JNIEnv *e, jobject o, jlong h) { return OK(h) ? byte_array(e, P(h)->rgba, P(h)->w * P(h)->h * 4) : NULL; }
JNIEXPORT jbyteArray JNICALL FN(getSubImage)(JNIEnv *e, jobject o, jlong h) { return OK(h) ? byte_array(e, P(h)->rgba, P(h)->w * P(h)->h * 4) : NULL; }
JNIEXPORT jint JNICALL FN(getBokehCurveType)(JNIEnv *e, jobject o, jlong h) { return 0; }

JNIEXPORT jlong JNICALL FN(getImgStatus)(JNIEnv *e, jclass c, jstring path)
{
    if (path == NULL) return -1;
    const char *p = (*e)->GetStringUTFChars(e, path, NULL);
    FILE *f = fopen(p, "rb");
    (*e)->ReleaseStringUTFChars(e, path, p);
    if (f == NULL) return -1;
    fclose(f);
    int dual = htc_mark(e, path, "DualCam", 0);
    return dual == 1 ? 0 : dual == 2 ? 1000 : 1;
}

JNIEXPORT jboolean JNICALL FN(resetEXIF)(JNIEnv *e, jclass c, jstring path, jint up, jint down) { return JNI_FALSE; }
