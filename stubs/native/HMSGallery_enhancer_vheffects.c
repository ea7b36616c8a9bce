/* Stand-in for the editor's video effect engine library (libHMSGallery_enhancer_vheffects): it keeps the
 * engine's state (size, colour effect) and draws nothing into the render target. */
#include "com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper.h"

static int g_width, g_height, g_viewW, g_viewH, g_color, g_inited;

JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeInit(JNIEnv * a0, jclass a1, jint a2, jint a3, jobject a4, jboolean a5) { g_width = a2; g_height = a3; g_viewW = a2; g_viewH = a3; g_inited = 1; }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeSetTransform(JNIEnv * a0, jclass a1, jobject a2) { }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeSetTransition(JNIEnv * a0, jclass a1, jobject a2) { }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeSetColor(JNIEnv * a0, jclass a1, jint a2, jboolean a3, jboolean a4, jint a5) { g_color = a2; }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeSetFilter(JNIEnv * a0, jclass a1, jint a2, jint a3, jlong a4, jintArray a5, jintArray a6) { }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeSetLayout(JNIEnv * a0, jclass a1, jobject a2) { }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeSetRenderTarget(JNIEnv * a0, jclass a1, jint a2, jint a3, jint a4) { }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_render(JNIEnv * a0, jclass a1, jlong a2, jint a3, jint a4, jint a5, jint a6) { }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeSwapInternalRenderTarget(JNIEnv * a0, jclass a1) { }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeChangeViewSize(JNIEnv * a0, jclass a1, jint a2, jint a3) { g_viewW = a2; g_viewH = a3; }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeRelease(JNIEnv * a0, jclass a1) { g_inited = 0; g_color = 0; }
JNIEXPORT jint JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeIsMPOVEnable(JNIEnv * a0, jclass a1) { return 0; }
JNIEXPORT jint JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeGetMaxTexureInput(JNIEnv * a0, jclass a1) { return 1; }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeSetQuadData(JNIEnv * a0, jclass a1, jint a2, jint a3, jint a4, jint a5, jint a6) { }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeSetOrientation(JNIEnv * a0, jclass a1, jint a2, jint a3) { }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeSetTranMultiQuad(JNIEnv * a0, jclass a1, jint a2) { }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeSetOESSourcTexure(JNIEnv * a0, jclass a1, jint a2, jint a3, jint a4, jint a5) { }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_renderNormalImage(JNIEnv * a0, jclass a1, jobject a2, jlong a3, jint a4, jint a5) { }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeStopColor(JNIEnv * a0, jclass a1) { g_color = 0; }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeStopFilter(JNIEnv * a0, jclass a1) { }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeStopTransition(JNIEnv * a0, jclass a1) { }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeStopMPOV(JNIEnv * a0, jclass a1) { }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeStopTransform(JNIEnv * a0, jclass a1) { }
JNIEXPORT void JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeStopLayout(JNIEnv * a0, jclass a1) { }
JNIEXPORT jint JNICALL Java_com_htc_photoenhancer_vh_htcvheffects_NativeEffectsHelper_nativeSetParameter(JNIEnv * a0, jclass a1, jstring a2, jstring a3) { return 0; }
