/* Stand-in for the native depth map library (HMSGallery_libDepthmapJni) of the dual-lens service.
 * No depth engine is on this host: _start reports at once, through postEventFromNative, that the
 * image was handled (DEPTH_MAP_CALCULATION_DONE, status 0x1000000) when it carries the dual-lens mark
 * (DualCam, dual_photo.h; the dual-lens engine computes its depth), and with status 0 when it does not
 * or cannot be read; _abort reports the abort status (0x10000010) for the image in hand. */
#include <stdio.h>
#include "dual_photo.h"

#define DEPTH_MAP_CALCULATION_DONE 16
#define STATUS_DONE 0x1000000
#define STATUS_ABORT 0x10000010

static jclass engine_class;
static jmethodID post_event;
static jfieldID native_context;
static jobject engine_ref;
static char image_path[4096];

static void post(JNIEnv *env, int status) {
    jstring path = (*env)->NewStringUTF(env, image_path);
    (*env)->CallStaticVoidMethod(env, engine_class, post_event, engine_ref, DEPTH_MAP_CALCULATION_DONE, status, 0, path);
    (*env)->DeleteLocalRef(env, path);
}

JNIEXPORT void JNICALL Java_com_htc_duallensservice_dualEngine_DepthMapEngine__1init(JNIEnv *env, jclass cls) {
    engine_class = (*env)->NewGlobalRef(env, cls);
    post_event = (*env)->GetStaticMethodID(env, cls, "postEventFromNative", "(Ljava/lang/Object;IIILjava/lang/String;)V");
    native_context = (*env)->GetFieldID(env, cls, "mNativeContext", "I");
}

JNIEXPORT void JNICALL Java_com_htc_duallensservice_dualEngine_DepthMapEngine__1setup(JNIEnv *env, jobject thiz, jobject weak_this) {
    if (engine_ref != NULL) (*env)->DeleteGlobalRef(env, engine_ref);
    engine_ref = (*env)->NewGlobalRef(env, weak_this);
    (*env)->SetIntField(env, thiz, native_context, 1);
}

JNIEXPORT jint JNICALL Java_com_htc_duallensservice_dualEngine_DepthMapEngine__1setImagePath(JNIEnv *env, jobject thiz, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    strncpy(image_path, p, sizeof(image_path) - 1);
    image_path[sizeof(image_path) - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, path, p);
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_htc_duallensservice_dualEngine_DepthMapEngine__1start(JNIEnv *env, jobject thiz) {
    jstring path = (*env)->NewStringUTF(env, image_path);
    post(env, htc_mark(env, path, "DualCam", 0) != 0 ? STATUS_DONE : 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_htc_duallensservice_dualEngine_DepthMapEngine__1abort(JNIEnv *env, jobject thiz) {
    if (engine_ref != NULL && image_path[0] != 0) post(env, STATUS_ABORT);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_htc_duallensservice_dualEngine_DepthMapEngine__1finalize(JNIEnv *env, jobject thiz) {
    image_path[0] = 0;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_htc_duallensservice_dualEngine_DepthMapEngine__1forceWarp(JNIEnv *env, jclass cls, jint option) {
}
