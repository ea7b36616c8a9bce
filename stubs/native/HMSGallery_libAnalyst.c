/* Stand-in for the burst analyst library (libHMSGallery_libAnalyst). It does no image analysis:
 * every frame that was set counts as still, and each frame is a group of its own. */
#include <stdio.h>
#include "com_htc_studio_libanalyst_Analyst.h"

static int g_frames, g_canceled;

JNIEXPORT void JNICALL Java_com_htc_studio_libanalyst_Analyst_nativeInitialize(JNIEnv *e, jobject o) { g_frames = 0; g_canceled = 0; }
JNIEXPORT void JNICALL Java_com_htc_studio_libanalyst_Analyst_nativeFinish(JNIEnv *e, jobject o) { g_frames = 0; }
JNIEXPORT void JNICALL Java_com_htc_studio_libanalyst_Analyst_nativeCancel(JNIEnv *e, jobject o, jint s) { g_canceled = 1; }

/* Returns 0, 1 (fewer than two frames), 2 (a must-have frame is outside the period) or 3 (canceled);
 * goodPeriod gets the first and last frame of the still period. */
static jint still_period(JNIEnv *e, jintArray mustHave, jintArray goodPeriod)
{
    jint period[2] = { 0, g_frames - 1 };
    if (g_frames <= 0) period[1] = 0;
    (*e)->SetIntArrayRegion(e, goodPeriod, 0, 2, period);
    if (g_canceled) return 3;
    if (g_frames < 2) return 1;
    if (mustHave != NULL) {
        jsize n = (*e)->GetArrayLength(e, mustHave);
        jint *m = (*e)->GetIntArrayElements(e, mustHave, NULL);
        int outside = 0;
        for (int i = 0; i < n; i++) if (m[i] < 0 || m[i] >= g_frames) outside = 1;
        (*e)->ReleaseIntArrayElements(e, mustHave, m, JNI_ABORT);
        if (outside) return 2;
    }
    return 0;
}

static jint clusters(JNIEnv *e, jintArray result)
{
    jsize n = (*e)->GetArrayLength(e, result);
    for (jint i = 0; i < n; i++) (*e)->SetIntArrayRegion(e, result, i, 1, &i);
    return g_canceled ? 3 : 0;
}

JNIEXPORT jint JNICALL Java_com_htc_studio_libanalyst_Analyst_nativeFindStillPeriod(JNIEnv *e, jobject o, jint s, jintArray m, jintArray p) { return still_period(e, m, p); }
JNIEXPORT jint JNICALL Java_com_htc_studio_libanalyst_Analyst_nativeGetStillPeriod(JNIEnv *e, jobject o, jint s, jintArray m, jintArray p) { return still_period(e, m, p); }
JNIEXPORT jint JNICALL Java_com_htc_studio_libanalyst_Analyst_nativeClusterNonoverlappingGroups(JNIEnv *e, jobject o, jint s, jintArray m, jintArray r) { return clusters(e, r); }
JNIEXPORT jint JNICALL Java_com_htc_studio_libanalyst_Analyst_nativeGetClusteredResult(JNIEnv *e, jobject o, jint s, jintArray m, jintArray r) { return clusters(e, r); }
JNIEXPORT jint JNICALL Java_com_htc_studio_libanalyst_Analyst_nativeFindStillPeriod_1processAll(JNIEnv *e, jobject o, jint s) { return g_canceled ? 3 : (g_frames < 2 ? 1 : 0); }
JNIEXPORT jint JNICALL Java_com_htc_studio_libanalyst_Analyst_nativeClusterNonoverlappingGroups_1processAll(JNIEnv *e, jobject o, jint s) { return g_canceled ? 3 : 0; }

/* Frames packed in one file: the file must open and every frame must have a positive length. */
JNIEXPORT jboolean JNICALL Java_com_htc_studio_libanalyst_Analyst_nativeSetFrames__ILjava_lang_String_2_3J_3I(JNIEnv *e, jobject o, jint s, jstring file, jlongArray offsets, jintArray lengths)
{
    if (file == NULL || offsets == NULL || lengths == NULL) return JNI_FALSE;
    const char *path = (*e)->GetStringUTFChars(e, file, NULL);
    FILE *f = fopen(path, "rb");
    (*e)->ReleaseStringUTFChars(e, file, path);
    if (f == NULL) return JNI_FALSE;
    fclose(f);
    jsize n = (*e)->GetArrayLength(e, lengths);
    jint *len = (*e)->GetIntArrayElements(e, lengths, NULL);
    int ok = (*e)->GetArrayLength(e, offsets) == n;
    for (int i = 0; i < n; i++) if (len[i] <= 0) ok = 0;
    (*e)->ReleaseIntArrayElements(e, lengths, len, JNI_ABORT);
    g_frames = ok ? n : 0;
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* One file a frame: every file must open. */
JNIEXPORT jboolean JNICALL Java_com_htc_studio_libanalyst_Analyst_nativeSetFrames__I_3Ljava_lang_String_2(JNIEnv *e, jobject o, jint s, jobjectArray files)
{
    if (files == NULL) return JNI_FALSE;
    jsize n = (*e)->GetArrayLength(e, files);
    for (int i = 0; i < n; i++) {
        jstring js = (*e)->GetObjectArrayElement(e, files, i);
        if (js == NULL) return JNI_FALSE;
        const char *path = (*e)->GetStringUTFChars(e, js, NULL);
        FILE *f = fopen(path, "rb");
        (*e)->ReleaseStringUTFChars(e, js, path);
        if (f == NULL) { g_frames = 0; return JNI_FALSE; }
        fclose(f);
    }
    g_frames = n;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_htc_studio_libanalyst_Analyst_nativeSetOneThumbnail(JNIEnv *e, jobject o, jint s, jobject bmp, jint index, jint count)
{
    if (bmp == NULL || index < 0 || index >= count) return JNI_FALSE;
    g_frames = count;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_htc_studio_libanalyst_Analyst_nativeSetOneThumbnailWithResizing(JNIEnv *e, jobject o, jint s, jobject bmp, jint index, jint count, jint w, jint h)
{
    return Java_com_htc_studio_libanalyst_Analyst_nativeSetOneThumbnail(e, o, s, bmp, index, count);
}
