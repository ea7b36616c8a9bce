/* Stand-in for the dual-lens 3D engine (libHMSGallery_libMatrix). Nothing is rendered: settings are
 * accepted, the ink offset and animation time are kept, and the mesh camera reports a hit when it
 * is moved past its bound; saveImage gives the image that initialize was handed, scaled to the size
 * asked, with no effect drawn on it. The effects animate for TOTAL_FRAME_TIME_MS. */
#include "com_htc_matrix_MatrixJNILib.h"
#include "dual_photo.h"

#define TOTAL_FRAME_TIME_MS 3000

static jfloat g_inkX, g_inkY, g_boundX = 1.0f, g_boundY = 1.0f, g_time;
static jboolean g_hit;
static jint g_textCount;
static unsigned char *g_image; /* the initialized image, in the platform's bitmap byte order */
static int g_imageW, g_imageH;

static void drop_image(void) { free(g_image); g_image = NULL; }

JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_initialize(JNIEnv * a0, jclass a1, jbyteArray a2, jint a3, jint a4, jobject a5, jint a6, jint a7)
{
    drop_image();
    if (a5 != NULL) g_image = bitmap_bytes(a0, a5, &g_imageW, &g_imageH);
}
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_import3DMesh(JNIEnv * a0, jclass a1, jbyteArray a2, jint a3, jint a4, jobject a5, jobjectArray a6, jint a7, jint a8) {}
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_finishCommon(JNIEnv * a0, jclass a1) { drop_image(); }
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_render(JNIEnv * a0, jclass a1) {}
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_setViewportSize(JNIEnv * a0, jclass a1, jint a2, jint a3) {}
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_saveImage(JNIEnv * a0, jclass a1, jobject a2, jint a3, jint a4)
{
    if (g_image == NULL || a2 == NULL || a3 <= 0 || a4 <= 0) return;
    jbyteArray out = (*a0)->CallObjectMethod(a0, a2, (*a0)->GetMethodID(a0, (*a0)->GetObjectClass(a0, a2), "array", "()[B"));
    if ((*a0)->ExceptionCheck(a0) || (*a0)->GetArrayLength(a0, out) < a3 * a4 * 4) { (*a0)->ExceptionClear(a0); return; }
    unsigned char *px = scale_px(g_image, g_imageW, g_imageH, 4, a3, a4);
    (*a0)->SetByteArrayRegion(a0, out, 0, a3 * a4 * 4, (const jbyte *) px);
    free(px);
}
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_setup3DMeshEffect(JNIEnv * a0, jclass a1, jbyteArray a2, jint a3, jint a4, jboolean a5) {}
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_set3DStrength(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_setMeshCamBound(JNIEnv * a0, jclass a1, jfloat a2, jfloat a3) { g_boundX = a2; g_boundY = a3; }
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_surroundCamera(JNIEnv * a0, jclass a1, jfloat a2, jfloat a3) { g_hit = (a2 > g_boundX || a2 < -g_boundX || a3 > g_boundY || a3 < -g_boundY) ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT jboolean JNICALL Java_com_htc_matrix_MatrixJNILib_isMeshCamOnHit(JNIEnv * a0, jclass a1) { return g_hit; }
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_refineDepthByMask(JNIEnv * a0, jclass a1, jbyteArray a2, jint a3, jint a4, jobject a5) {}
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_setupFilterEffect(JNIEnv * a0, jclass a1, jbyteArray a2, jint a3, jint a4, jbyteArray a5, jint a6, jint a7, jint a8) {}
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_setEffectAssets(JNIEnv * a0, jclass a1, jint a2, jobjectArray a3) {}
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_setStrengthMap(JNIEnv * a0, jclass a1, jbyteArray a2, jint a3, jint a4) {}
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_setForegrounderPoint(JNIEnv * a0, jclass a1, jfloat a2, jfloat a3) {}
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_setInkOffset(JNIEnv * a0, jclass a1, jfloat a2, jfloat a3) { g_inkX = a2; g_inkY = a3; }
JNIEXPORT jfloat JNICALL Java_com_htc_matrix_MatrixJNILib_getInkOffsetX(JNIEnv * a0, jclass a1) { return g_inkX; }
JNIEXPORT jfloat JNICALL Java_com_htc_matrix_MatrixJNILib_getInkOffsetY(JNIEnv * a0, jclass a1) { return g_inkY; }
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_set3DCameraEffect(JNIEnv * a0, jclass a1, jint a2, jobjectArray a3, jint a4) {}
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_setTextBitmap(JNIEnv * a0, jclass a1, jint a2, jobject a3) {}
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_enableDateText(JNIEnv * a0, jclass a1, jboolean a2) {}
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_enableLocationText(JNIEnv * a0, jclass a1, jboolean a2) {}
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_setTextComponent(JNIEnv * a0, jclass a1, jobject a2) {}
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_setTextComponentCount(JNIEnv * a0, jclass a1, jint a2) { g_textCount = a2; }
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_updateTextParticleSystem(JNIEnv * a0, jclass a1) {}
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_setFPS(JNIEnv * a0, jclass a1, jint a2) {}
JNIEXPORT jint JNICALL Java_com_htc_matrix_MatrixJNILib_getTotalFrameTime(JNIEnv * a0, jclass a1) { return TOTAL_FRAME_TIME_MS; }
JNIEXPORT jfloat JNICALL Java_com_htc_matrix_MatrixJNILib_getAnimationDuration(JNIEnv * a0, jclass a1) { return TOTAL_FRAME_TIME_MS / 1000.0f; }
JNIEXPORT void JNICALL Java_com_htc_matrix_MatrixJNILib_setAnimationTime(JNIEnv * a0, jclass a1, jfloat a2) { g_time = a2; }
