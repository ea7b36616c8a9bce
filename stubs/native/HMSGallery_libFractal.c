/* Stand-in for the fractal effects library (libHMSGallery_libFractal): the GL renderer of the
 * prism, photo mask, colour mask, double exposure and elements effects. Nothing is drawn: every
 * setting is accepted (moves, scales and rotations report success) and a saved image takes no time. */
#include "com_htc_fractal_ColorMaskEffect.h"
#include "com_htc_fractal_DoubleExposureEffect.h"
#include "com_htc_fractal_ElementsEffect.h"
#include "com_htc_fractal_PhotoMaskEffect.h"
#include "com_htc_fractal_PrismEffect.h"

JNIEXPORT void JNICALL Java_com_htc_fractal_ColorMaskEffect_initCommon(JNIEnv * a0, jclass a1, jint a2, jint a3, jint a4, jint a5, jint a6) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ColorMaskEffect_setParentSize(JNIEnv * a0, jclass a1, jint a2, jint a3) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ColorMaskEffect_setMaskTexture(JNIEnv * a0, jclass a1, jint a2, jint a3, jint a4) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ColorMaskEffect_setMaskColorJNI(JNIEnv * a0, jclass a1, jfloat a2, jfloat a3, jfloat a4) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ColorMaskEffect_setMaskOpacityJNI(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ColorMaskEffect_setBlendingModeJNI(JNIEnv * a0, jclass a1, jint a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ColorMaskEffect_setBlurLevel(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ColorMaskEffect_setTemperature(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ColorMaskEffect_setSaturation(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ColorMaskEffect_setBrightness(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ColorMaskEffect_setContrast(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ColorMaskEffect_setMaskRotate(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT jboolean JNICALL Java_com_htc_fractal_ColorMaskEffect_translateImage(JNIEnv * a0, jclass a1, jfloat a2, jfloat a3) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_htc_fractal_ColorMaskEffect_scaleImage(JNIEnv * a0, jclass a1, jfloat a2) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_htc_fractal_ColorMaskEffect_render(JNIEnv * a0, jclass a1) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ColorMaskEffect_Destroy(JNIEnv * a0, jclass a1) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ColorMaskEffect_prepareSaveImage(JNIEnv * a0, jclass a1, jint a2, jint a3) {}
JNIEXPORT jfloat JNICALL Java_com_htc_fractal_ColorMaskEffect_finishSaveImage(JNIEnv * a0, jclass a1) { return 0.0f; }
JNIEXPORT void JNICALL Java_com_htc_fractal_DoubleExposureEffect_initCommon(JNIEnv * a0, jclass a1, jint a2, jint a3, jint a4, jint a5, jint a6, jint a7, jint a8, jint a9) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_DoubleExposureEffect_setParentSize(JNIEnv * a0, jclass a1, jint a2, jint a3) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_DoubleExposureEffect_setBaseTemperature(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_DoubleExposureEffect_setBaseSaturation(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_DoubleExposureEffect_setBaseBrightness(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_DoubleExposureEffect_setBaseContrast(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_DoubleExposureEffect_setTopTemperature(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_DoubleExposureEffect_setTopSaturation(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_DoubleExposureEffect_setTopBrightness(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_DoubleExposureEffect_setTopContrast(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_DoubleExposureEffect_setBlendingModeJNI(JNIEnv * a0, jclass a1, jint a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_DoubleExposureEffect_render(JNIEnv * a0, jclass a1) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_DoubleExposureEffect_Destroy(JNIEnv * a0, jclass a1) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_DoubleExposureEffect_switchImagesJNI(JNIEnv * a0, jclass a1) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_DoubleExposureEffect_setTopMove(JNIEnv * a0, jclass a1, jfloat a2, jfloat a3) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_DoubleExposureEffect_setTopScale(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_DoubleExposureEffect_prepareSaveImage(JNIEnv * a0, jclass a1, jint a2, jint a3) {}
JNIEXPORT jfloat JNICALL Java_com_htc_fractal_DoubleExposureEffect_finishSaveImage(JNIEnv * a0, jclass a1) { return 0.0f; }
JNIEXPORT void JNICALL Java_com_htc_fractal_ElementsEffect_initialize(JNIEnv * a0, jclass a1, jint a2, jint a3, jint a4, jint a5, jint a6, jint a7, jint a8, jint a9, jboolean a10) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ElementsEffect_setupElements(JNIEnv * a0, jclass a1, jint a2, jintArray a3, jint a4) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ElementsEffect_setRotationRadius(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ElementsEffect_setViewportSize(JNIEnv * a0, jclass a1, jint a2, jint a3) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ElementsEffect_setMaskTexture(JNIEnv * a0, jclass a1, jint a2, jint a3, jint a4) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ElementsEffect_setTextComponent(JNIEnv * a0, jclass a1, jint a2, jint a3, jint a4, jint a5, jint a6, jfloat a7, jfloat a8, jfloat a9, jfloat a10, jfloat a11) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ElementsEffect_setTextComponentCount(JNIEnv * a0, jclass a1, jint a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ElementsEffect_setFPS(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ElementsEffect_prepareSaveImage(JNIEnv * a0, jclass a1, jint a2, jint a3) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ElementsEffect_finishSaveImage(JNIEnv * a0, jclass a1) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ElementsEffect_releaseResource(JNIEnv * a0, jclass a1) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ElementsEffect_render(JNIEnv * a0, jclass a1) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ElementsEffect_changeShapeColor(JNIEnv * a0, jclass a1, jint a2, jint a3, jint a4) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ElementsEffect_enableShape3DRotation(JNIEnv * a0, jclass a1, jboolean a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ElementsEffect_changeElementsIntensity(JNIEnv * a0, jclass a1, jint a2, jfloat a3, jfloat a4, jboolean a5) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ElementsEffect_updateTextParticleSystem(JNIEnv * a0, jclass a1) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ElementsEffect_enableDateText(JNIEnv * a0, jclass a1, jboolean a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_ElementsEffect_enableLocationText(JNIEnv * a0, jclass a1, jboolean a2) {}
JNIEXPORT jfloat JNICALL Java_com_htc_fractal_ElementsEffect_getTotalFrameTime(JNIEnv * a0, jclass a1) { return 0.0f; }
JNIEXPORT void JNICALL Java_com_htc_fractal_PhotoMaskEffect_Destroy(JNIEnv * a0, jclass a1) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PhotoMaskEffect_initCommon(JNIEnv * a0, jclass a1, jint a2, jint a3, jint a4, jint a5, jint a6, jint a7, jint a8, jint a9) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PhotoMaskEffect_setMaskTexture(JNIEnv * a0, jclass a1, jint a2, jint a3, jint a4) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PhotoMaskEffect_setBaseBlurLevel(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PhotoMaskEffect_setBaseTemperature(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PhotoMaskEffect_setBaseSaturation(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PhotoMaskEffect_setBaseBrightness(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PhotoMaskEffect_setBaseContrast(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PhotoMaskEffect_setTopBlurLevel(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PhotoMaskEffect_setTopTemperature(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PhotoMaskEffect_setTopSaturation(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PhotoMaskEffect_setTopBrightness(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PhotoMaskEffect_setTopContrast(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PhotoMaskEffect_setBlendingModeJNI(JNIEnv * a0, jclass a1, jint a2) {}
JNIEXPORT jboolean JNICALL Java_com_htc_fractal_PhotoMaskEffect_scaleMaskJNI(JNIEnv * a0, jclass a1, jfloat a2) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_htc_fractal_PhotoMaskEffect_scaleImageJNI(JNIEnv * a0, jclass a1, jfloat a2) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_htc_fractal_PhotoMaskEffect_rotateMaskJNI(JNIEnv * a0, jclass a1, jfloat a2) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_htc_fractal_PhotoMaskEffect_rotateImageJNI(JNIEnv * a0, jclass a1, jfloat a2) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_htc_fractal_PhotoMaskEffect_moveMaskJNI(JNIEnv * a0, jclass a1, jfloat a2, jfloat a3) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_htc_fractal_PhotoMaskEffect_moveImageJNI(JNIEnv * a0, jclass a1, jfloat a2, jfloat a3) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_htc_fractal_PhotoMaskEffect_setParentSize(JNIEnv * a0, jclass a1, jint a2, jint a3) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PhotoMaskEffect_render(JNIEnv * a0, jclass a1) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PhotoMaskEffect_prepareSaveImage(JNIEnv * a0, jclass a1, jint a2, jint a3) {}
JNIEXPORT jfloat JNICALL Java_com_htc_fractal_PhotoMaskEffect_finishSaveImage(JNIEnv * a0, jclass a1) { return 0.0f; }
JNIEXPORT void JNICALL Java_com_htc_fractal_PrismEffect_Destroy(JNIEnv * a0, jclass a1) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PrismEffect_initCommon(JNIEnv * a0, jclass a1, jint a2, jint a3, jint a4, jint a5, jint a6) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PrismEffect_setPrismMaskTexture(JNIEnv * a0, jclass a1, jint a2, jint a3, jint a4) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PrismEffect_setTemperature(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PrismEffect_setSaturation(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PrismEffect_setBrightness(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PrismEffect_setContrast(JNIEnv * a0, jclass a1, jfloat a2) {}
JNIEXPORT jboolean JNICALL Java_com_htc_fractal_PrismEffect_scaleMaskJNI(JNIEnv * a0, jclass a1, jfloat a2) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_htc_fractal_PrismEffect_scaleImageJNI(JNIEnv * a0, jclass a1, jfloat a2) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_htc_fractal_PrismEffect_rotateMaskJNI(JNIEnv * a0, jclass a1, jfloat a2) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_htc_fractal_PrismEffect_rotateImageJNI(JNIEnv * a0, jclass a1, jfloat a2) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_htc_fractal_PrismEffect_moveMaskJNI(JNIEnv * a0, jclass a1, jfloat a2, jfloat a3) { return JNI_TRUE; }
JNIEXPORT jboolean JNICALL Java_com_htc_fractal_PrismEffect_moveImageJNI(JNIEnv * a0, jclass a1, jfloat a2, jfloat a3) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_com_htc_fractal_PrismEffect_setParentSize(JNIEnv * a0, jclass a1, jint a2, jint a3) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PrismEffect_render(JNIEnv * a0, jclass a1) {}
JNIEXPORT void JNICALL Java_com_htc_fractal_PrismEffect_prepareSaveImage(JNIEnv * a0, jclass a1, jint a2, jint a3) {}
JNIEXPORT jfloat JNICALL Java_com_htc_fractal_PrismEffect_finishSaveImage(JNIEnv * a0, jclass a1) { return 0.0f; }
