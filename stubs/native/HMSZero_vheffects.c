/* Stand-in for the video effect engine library (libHMSZero_vheffects): dual-lens depth reads and
 * the effect engine's state. Nothing is rendered: effect calls are kept as state only. */
#include <string.h>
#include <stdlib.h>
#include "com_htc_htcvheffects_DepthResolver.h"
#include "com_htc_htcvheffects_NativeEffectsHelper.h"

static int g_width, g_height, g_viewW, g_viewH, g_color, g_filter, g_inited;

/* No dual-lens depth can be resolved here: null array, 0x0 size and quality 0. */
JNIEXPORT jbyteArray JNICALL Java_com_htc_htcvheffects_DepthResolver_resolveDualLensDepth(JNIEnv *e, jclass c, jstring f) { return NULL; }
JNIEXPORT jbyteArray JNICALL Java_com_htc_htcvheffects_DepthResolver_resolveDualLensRawDepth(JNIEnv *e, jclass c, jstring f) { return NULL; }
JNIEXPORT jint JNICALL Java_com_htc_htcvheffects_DepthResolver_getResolveDepthWidth(JNIEnv *e, jclass c) { return 0; }
JNIEXPORT jint JNICALL Java_com_htc_htcvheffects_DepthResolver_getResolveDepthHeight(JNIEnv *e, jclass c) { return 0; }
JNIEXPORT jint JNICALL Java_com_htc_htcvheffects_DepthResolver_getRawDepthWidth(JNIEnv *e, jclass c) { return 0; }
JNIEXPORT jint JNICALL Java_com_htc_htcvheffects_DepthResolver_getRawDepthHeight(JNIEnv *e, jclass c) { return 0; }
JNIEXPORT jfloat JNICALL Java_com_htc_htcvheffects_DepthResolver_getDepthQuality(JNIEnv *e, jclass c) { return 0.0f; }

/* Stretches the depth to the full 0..255 range (nearest 255); the result has width*height bytes. */
JNIEXPORT jbyteArray JNICALL Java_com_htc_htcvheffects_DepthResolver_preprocessDepth(JNIEnv *e, jclass c, jbyteArray depth, jint w, jint h, jint type)
{
    if (depth == NULL || w <= 0 || h <= 0 || (*e)->GetArrayLength(e, depth) < w * h) return NULL;
    jbyte *in = (*e)->GetByteArrayElements(e, depth, NULL);
    unsigned char lo = 255, hi = 0;
    for (int i = 0; i < w * h; i++) { unsigned char v = (unsigned char) in[i]; if (v < lo) lo = v; if (v > hi) hi = v; }
    jbyte *out = malloc(w * h);
    for (int i = 0; i < w * h; i++) {
        unsigned char v = (unsigned char) in[i];
        out[i] = (jbyte) (hi > lo ? (v - lo) * 255 / (hi - lo) : 255);
    }
    (*e)->ReleaseByteArrayElements(e, depth, in, JNI_ABORT);
    jbyteArray result = (*e)->NewByteArray(e, w * h);
    (*e)->SetByteArrayRegion(e, result, 0, w * h, out);
    free(out);
    return result;
}

JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeInit(JNIEnv *e, jclass c, jint w, jint h, jobject p, jboolean hw) { g_width = w; g_height = h; g_viewW = w; g_viewH = h; g_inited = 1; }
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeSetTransform(JNIEnv *e, jclass c, jobject f) {}
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeSetTransition(JNIEnv *e, jclass c, jobject f) {}
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeSetColor(JNIEnv *e, jclass c, jint type, jboolean mirror, jboolean st, jint n) { g_color = type; }
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeSetFilter(JNIEnv *e, jclass c, jint type, jint interval, jlong start, jintArray op, jintArray tok) { g_filter = type; }
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeSetLayout(JNIEnv *e, jclass c, jobject f) {}
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeSetRenderTarget(JNIEnv *e, jclass c, jint fbo, jint rt, jint ds) {}
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_render(JNIEnv *e, jclass c, jlong ts, jint tex, jint w, jint h, jint idx) {}
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeSwapInternalRenderTarget(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeChangeViewSize(JNIEnv *e, jclass c, jint w, jint h) { g_viewW = w; g_viewH = h; }
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeRelease(JNIEnv *e, jclass c) { g_inited = 0; g_color = 0; g_filter = 0; }
/* Multi point of view is off in this engine. */
JNIEXPORT jint JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeIsMPOVEnable(JNIEnv *e, jclass c) { return 0; }
JNIEXPORT jint JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeGetMaxTexureInput(JNIEnv *e, jclass c) { return 1; }
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeSetQuadData(JNIEnv *e, jclass c, jint s, jint l, jint r, jint t, jint b) {}
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeSetOrientation(JNIEnv *e, jclass c, jint d, jint s) {}
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeSetTranMultiQuad(JNIEnv *e, jclass c, jint n) {}
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeSetOESSourcTexure(JNIEnv *e, jclass c, jint a, jint b, jint x, jint y) {}
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_renderNormalImage(JNIEnv *e, jclass c, jobject b, jlong t, jint f, jint i) {}
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeStopColor(JNIEnv *e, jclass c) { g_color = 0; }
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeStopFilter(JNIEnv *e, jclass c) { g_filter = 0; }
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeStopTransition(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeStopMPOV(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeStopTransform(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeStopLayout(JNIEnv *e, jclass c) {}
JNIEXPORT jint JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeSetParameter(JNIEnv *e, jclass c, jstring item, jstring value) { return 0; }
JNIEXPORT void JNICALL Java_com_htc_htcvheffects_NativeEffectsHelper_nativeSetPreprocess(JNIEnv *e, jclass c, jobject f) {}
