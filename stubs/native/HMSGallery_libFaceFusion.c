/* Stand-in for the face fusion renderer (libHMSGallery_libFaceFusion), a GLES engine that blends
 * the source face into the destination photo. It keeps the state it is given (textures, sizes,
 * mix ratio, constraints) and draws nothing; finishSaveImage reports the mix ratio it saved with. */
#include <jni.h>

static struct {
    jint src, srcW, srcH, dst, dstW, dstH, viewW, viewH, parentW, parentH, saveW, saveH, colorMap, faceMap;
    jfloat mix, srcYaw, dstYaw, srcPitch, dstPitch, luminance;
} g;

JNIEXPORT void JNICALL Java_com_htc_facefusion_FaceFusionEngine_initCommon(JNIEnv *e, jclass c, jint src, jint srcW,
        jint srcH, jint dst, jint dstW, jint dstH, jintArray srcPoints, jintArray dstPoints, jint viewW, jint viewH)
{
    g.src = src; g.srcW = srcW; g.srcH = srcH; g.dst = dst; g.dstW = dstW; g.dstH = dstH; g.viewW = viewW; g.viewH = viewH;
}

JNIEXPORT void JNICALL Java_com_htc_facefusion_FaceFusionEngine_setMixRatio(JNIEnv *e, jclass c, jfloat v) { g.mix = v; }
JNIEXPORT void JNICALL Java_com_htc_facefusion_FaceFusionEngine_prepareSaveImage(JNIEnv *e, jclass c, jint w, jint h) { g.saveW = w; g.saveH = h; }
JNIEXPORT jfloat JNICALL Java_com_htc_facefusion_FaceFusionEngine_finishSaveImage(JNIEnv *e, jclass c) { g.saveW = g.saveH = 0; return g.mix; }
JNIEXPORT void JNICALL Java_com_htc_facefusion_FaceFusionEngine_render(JNIEnv *e, jclass c) {}
JNIEXPORT void JNICALL Java_com_htc_facefusion_FaceFusionEngine_Destroy(JNIEnv *e, jclass c) { g.src = g.dst = g.colorMap = g.faceMap = 0; }
JNIEXPORT void JNICALL Java_com_htc_facefusion_FaceFusionEngine_setColorMapTexture(JNIEnv *e, jclass c, jint t) { g.colorMap = t; }
JNIEXPORT void JNICALL Java_com_htc_facefusion_FaceFusionEngine_setFaceConstrains(JNIEnv *e, jclass c, jfloat srcYaw,
        jfloat dstYaw, jfloat srcPitch, jfloat dstPitch, jfloat luminance)
{
    g.srcYaw = srcYaw; g.dstYaw = dstYaw; g.srcPitch = srcPitch; g.dstPitch = dstPitch; g.luminance = luminance;
}
JNIEXPORT void JNICALL Java_com_htc_facefusion_FaceFusionEngine_setParentSize(JNIEnv *e, jclass c, jint w, jint h) { g.parentW = w; g.parentH = h; }
JNIEXPORT void JNICALL Java_com_htc_facefusion_FaceFusionEngine_setFaceMapTexture(JNIEnv *e, jclass c, jint t) { g.faceMap = t; }
