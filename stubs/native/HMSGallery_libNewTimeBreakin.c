/* Stand-in for the TimeBreakin engine (libHMSGallery_libNewTimeBreakin), with the decoded-image
 * entry points of StudioImageDecoder. Frames are decoded through StudioImageDecoder (which hands
 * the pixels back through nativeSetOneDecodedImage) and taken as already aligned. The background
 * is the per-pixel median of the candidates; a composite puts each selected frame's moving parts
 * (pixels that differ from the background by more than THRESHOLD summed over R, G and B) over it.
 * Alignment results: 0 success, 1 a frame failed to decode or differs in size, 3 a must-have frame
 * is not among the candidates. */
#include <stdlib.h>
#include <string.h>
#include "com_htc_studio_libtimebreakin_TimeBreakin.h"
#include "com_htc_studio_imageutility2_StudioImageDecoder.h"

#define TB(name) Java_com_htc_studio_libtimebreakin_TimeBreakin_##name
#define MAX_FRAMES 5
#define THRESHOLD 60

static unsigned char *g_decoded; static int g_dw, g_dh;          /* last decoded image, RGBA */
static unsigned char *g_frames[MAX_FRAMES]; static int g_count, g_w, g_h, g_result;
static jint g_picked[MAX_FRAMES];                                 /* file index of each candidate */

JNIEXPORT void JNICALL Java_com_htc_studio_imageutility2_StudioImageDecoder_nativeClearDecodedImageData(JNIEnv *e, jclass c)
{
    free(g_decoded); g_decoded = NULL; g_dw = g_dh = 0;
}

JNIEXPORT void JNICALL Java_com_htc_studio_imageutility2_StudioImageDecoder_nativeSetOneDecodedImage(JNIEnv *e, jclass c, jbyteArray data, jint size, jint w, jint h, jint rowBytes)
{
    free(g_decoded); g_decoded = NULL; g_dw = g_dh = 0;
    if (data == NULL || w <= 0 || h <= 0 || rowBytes < w * 4 || size < rowBytes * h) return;
    jbyte *src = (*e)->GetByteArrayElements(e, data, NULL);
    g_decoded = malloc(w * h * 4);
    for (int y = 0; y < h; y++) memcpy(g_decoded + y * w * 4, src + y * rowBytes, w * 4);
    (*e)->ReleaseByteArrayElements(e, data, src, JNI_ABORT);
    g_dw = w; g_dh = h;
}

static void clear_frames(void)
{
    for (int i = 0; i < g_count; i++) free(g_frames[i]);
    g_count = 0; g_w = g_h = 0;
}

JNIEXPORT jint JNICALL TB(nativeInitialize)(JNIEnv *e, jobject o, jint sid, jint pw, jint ph) { clear_frames(); g_result = 0; return 0; }
JNIEXPORT jboolean JNICALL TB(nativeInitWarper)(JNIEnv *e, jobject o, jboolean gpu) { return JNI_TRUE; }
JNIEXPORT void JNICALL TB(nativeClearFrames)(JNIEnv *e, jobject o, jint sid) { clear_frames(); }
JNIEXPORT void JNICALL TB(nativeFinish)(JNIEnv *e, jobject o, jint sid) { clear_frames(); }

/* Decodes the file and keeps it as the next frame; false when it fails or differs in size. */
static int add_file(JNIEnv *e, jstring path)
{
    jclass dec = (*e)->FindClass(e, "com/htc/studio/imageutility2/StudioImageDecoder");
    jmethodID m = (*e)->GetStaticMethodID(e, dec, "DecodeOnePhotoFromFile", "(Ljava/lang/String;I)V");
    Java_com_htc_studio_imageutility2_StudioImageDecoder_nativeClearDecodedImageData(e, dec);
    (*e)->CallStaticVoidMethod(e, dec, m, path, 1);
    if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionClear(e); return 0; }
    if (g_decoded == NULL || g_count >= MAX_FRAMES || (g_count > 0 && (g_dw != g_w || g_dh != g_h))) return 0;
    g_frames[g_count++] = g_decoded; g_w = g_dw; g_h = g_dh;
    g_decoded = NULL;
    return 1;
}

JNIEXPORT jboolean JNICALL TB(nativeSetOneFrameByFileName)(JNIEnv *e, jobject o, jint sid, jint index, jstring path) { return path != NULL && add_file(e, path) ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT jboolean JNICALL TB(nativeSetOneFrame)(JNIEnv *e, jobject o, jint sid, jint index, jobject bmp) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL TB(nativeSetBaseFrame)(JNIEnv *e, jobject o, jint sid, jint index) { return index >= 0 && index < g_count; }
JNIEXPORT jboolean JNICALL TB(nativeAlignOneFrame)(JNIEnv *e, jobject o, jint sid, jint index) { return index >= 0 && index < g_count; }
JNIEXPORT jboolean JNICALL TB(nativeWarpOneFrame)(JNIEnv *e, jobject o, jint sid, jint index) { return index >= 0 && index < g_count; }

/* The first MAX_FRAMES files that decode become the candidates, as indexes into files. */
JNIEXPORT jintArray JNICALL TB(nativeSelectCandidates__I_3Ljava_lang_String_2_3I_3IDDZI)(JNIEnv *e, jobject o, jint sid, jobjectArray files, jintArray clustered, jintArray mustHave, jdouble t1, jdouble t2, jboolean gpu, jint refine)
{
    clear_frames();
    g_result = 0;
    jint *picked = g_picked;
    jsize n = files ? (*e)->GetArrayLength(e, files) : 0;
    for (int i = 0; i < n && g_count < MAX_FRAMES; i++) {
        jstring path = (*e)->GetObjectArrayElement(e, files, i);
        int before = g_count;
        if (path == NULL || !add_file(e, path)) { g_result = 1; continue; }
        if (g_count > before) picked[g_count - 1] = i;
    }
    if (mustHave != NULL) {
        jsize m = (*e)->GetArrayLength(e, mustHave);
        jint *mh = (*e)->GetIntArrayElements(e, mustHave, NULL);
        for (int i = 0; i < m; i++) {
            int found = 0;
            for (int j = 0; j < g_count; j++) if (picked[j] == mh[i]) found = 1;
            if (!found && g_result == 0) g_result = 3;
        }
        (*e)->ReleaseIntArrayElements(e, mustHave, mh, JNI_ABORT);
    }
    jintArray result = (*e)->NewIntArray(e, g_count);
    (*e)->SetIntArrayRegion(e, result, 0, g_count, picked);
    return result;
}

JNIEXPORT jintArray JNICALL TB(nativeSelectCandidates__ILjava_lang_String_2_3J_3I_3I_3IDDZI)(JNIEnv *e, jobject o, jint sid, jstring file, jlongArray offsets, jintArray lengths, jintArray clustered, jintArray mustHave, jdouble t1, jdouble t2, jboolean gpu, jint refine)
{
    clear_frames();
    g_result = 1; /* frames packed in one video are not decoded here */
    return (*e)->NewIntArray(e, 0);
}

JNIEXPORT jint JNICALL TB(nativeGetProcessWidth)(JNIEnv *e, jobject o) { return g_w; }
JNIEXPORT jint JNICALL TB(nativeGetProcessHeight)(JNIEnv *e, jobject o) { return g_h; }
JNIEXPORT jint JNICALL TB(nativeGetOriginalWidth)(JNIEnv *e, jobject o) { return g_w; }
JNIEXPORT jint JNICALL TB(nativeGetOriginalHeight)(JNIEnv *e, jobject o) { return g_h; }
JNIEXPORT jint JNICALL TB(nativeGetAlignmentResult)(JNIEnv *e, jobject o, jint sid) { return g_result; }

JNIEXPORT jbooleanArray JNICALL TB(nativeAnalysisAlignmentResult)(JNIEnv *e, jobject o, jint sid)
{
    jbooleanArray a = (*e)->NewBooleanArray(e, g_count);
    jboolean ok = JNI_TRUE;
    for (int i = 0; i < g_count; i++) (*e)->SetBooleanArrayRegion(e, a, i, 1, &ok);
    return a;
}

static int cmp(const void *a, const void *b) { return *(const unsigned char *) a - *(const unsigned char *) b; }

/* Per-pixel median of all frames, RGBA. */
static unsigned char *median(void)
{
    unsigned char *bg = malloc(g_w * g_h * 4), v[MAX_FRAMES];
    for (int p = 0; p < g_w * g_h * 4; p++) {
        for (int f = 0; f < g_count; f++) v[f] = g_frames[f][p];
        qsort(v, g_count, 1, cmp);
        bg[p] = v[g_count / 2];
    }
    return bg;
}

static int moving(const unsigned char *frame, const unsigned char *bg, int p)
{
    return abs(frame[p * 4] - bg[p * 4]) + abs(frame[p * 4 + 1] - bg[p * 4 + 1]) + abs(frame[p * 4 + 2] - bg[p * 4 + 2]) > THRESHOLD;
}

/* Writes RGBA into the ARGB bitmap through Bitmap.setPixels. */
static void put_bitmap(JNIEnv *e, jobject dst, const unsigned char *rgba)
{
    if (dst == NULL || g_count == 0) return;
    jintArray px = (*e)->NewIntArray(e, g_w * g_h);
    jint *argb = malloc(g_w * g_h * sizeof(jint));
    for (int i = 0; i < g_w * g_h; i++)
        argb[i] = (jint) (0xFF000000u | (rgba[i * 4] << 16) | (rgba[i * 4 + 1] << 8) | rgba[i * 4 + 2]);
    (*e)->SetIntArrayRegion(e, px, 0, g_w * g_h, argb);
    free(argb);
    jmethodID set = (*e)->GetMethodID(e, (*e)->GetObjectClass(e, dst), "setPixels", "([IIIIIII)V");
    (*e)->CallVoidMethod(e, dst, set, px, 0, g_w, 0, 0, g_w, g_h);
}

static void background_to(JNIEnv *e, jobject dst)
{
    if (g_count == 0) return;
    unsigned char *bg = median();
    put_bitmap(e, dst, bg);
    free(bg);
}

JNIEXPORT void JNICALL TB(nativeEstimateBackground)(JNIEnv *e, jobject o, jint sid, jintArray c, jobject dst) { background_to(e, dst); }
JNIEXPORT void JNICALL TB(nativeEstimateCorseBackground)(JNIEnv *e, jobject o, jint sid, jobject dst) { background_to(e, dst); }
JNIEXPORT void JNICALL TB(nativeEstimateFineBackground)(JNIEnv *e, jobject o, jint sid, jobject dst) { background_to(e, dst); }

/* The background with the moving parts of every selected frame (index -1 is skipped) on top. */
JNIEXPORT void JNICALL TB(nativeTimeBreakin)(JNIEnv *e, jobject o, jint sid, jintArray selected, jboolean preview, jobject dst)
{
    if (g_count == 0) return;
    unsigned char *bg = median(), *out = malloc(g_w * g_h * 4);
    memcpy(out, bg, g_w * g_h * 4);
    jsize n = selected ? (*e)->GetArrayLength(e, selected) : 0;
    jint *sel = selected ? (*e)->GetIntArrayElements(e, selected, NULL) : NULL;
    for (int i = 0; i < n; i++) {
        if (sel[i] < 0 || sel[i] >= g_count) continue;
        unsigned char *f = g_frames[sel[i]];
        for (int p = 0; p < g_w * g_h; p++) if (moving(f, bg, p)) memcpy(out + p * 4, f + p * 4, 4);
    }
    if (sel) (*e)->ReleaseIntArrayElements(e, selected, sel, JNI_ABORT);
    put_bitmap(e, dst, out);
    free(bg); free(out);
}

/* Every candidate but the last (the base frame) is a best choice. */
JNIEXPORT jintArray JNICALL TB(nativeEstimateBestChoise)(JNIEnv *e, jobject o, jint sid, jdouble t1, jdouble t2)
{
    int n = g_count > 0 ? g_count - 1 : 0;
    jintArray a = (*e)->NewIntArray(e, n);
    for (jint i = 0; i < n; i++) (*e)->SetIntArrayRegion(e, a, i, 1, &i);
    return a;
}

JNIEXPORT jboolean JNICALL TB(nativeIsBestChoiseOverlapped)(JNIEnv *e, jobject o, jint sid) { return JNI_FALSE; }
/* Hides the last candidate (the base frame that setFrames keeps back) that is no must-have frame; -1 when all are. */
JNIEXPORT jint JNICALL TB(nativeSuggestHiddenImage)(JNIEnv *e, jobject o, jint sid, jintArray mustHave)
{
    jsize m = mustHave ? (*e)->GetArrayLength(e, mustHave) : 0;
    jint *mh = m ? (*e)->GetIntArrayElements(e, mustHave, NULL) : NULL;
    int hidden = -1;
    for (int pos = g_count - 1; pos >= 0 && hidden < 0; pos--) {
        int must = 0;
        for (int i = 0; i < m; i++) if (mh[i] == g_picked[pos]) must = 1;
        if (!must) hidden = pos;
    }
    if (mh) (*e)->ReleaseIntArrayElements(e, mustHave, mh, JNI_ABORT);
    return hidden;
}

/* Bounding box (x, y, width, height) of a frame's moving parts, or null when nothing moves. */
JNIEXPORT jintArray JNICALL TB(nativeGetForegroundInfo)(JNIEnv *e, jobject o, jint sid, jint index, jint obj)
{
    if (index < 0 || index >= g_count || obj != 0) return NULL;
    unsigned char *bg = median();
    int x0 = g_w, y0 = g_h, x1 = -1, y1 = -1;
    for (int y = 0; y < g_h; y++) for (int x = 0; x < g_w; x++) if (moving(g_frames[index], bg, y * g_w + x)) {
        if (x < x0) x0 = x;
        if (x > x1) x1 = x;
        if (y < y0) y0 = y;
        if (y > y1) y1 = y;
    }
    free(bg);
    if (x1 < 0) return NULL;
    jint rect[4] = { x0, y0, x1 - x0 + 1, y1 - y0 + 1 };
    jintArray a = (*e)->NewIntArray(e, 4);
    (*e)->SetIntArrayRegion(e, a, 0, 4, rect);
    return a;
}

JNIEXPORT jint JNICALL TB(nativeEstimateForeground)(JNIEnv *e, jobject o, jint sid, jint index)
{
    jintArray box = TB(nativeGetForegroundInfo)(e, o, sid, index, 0);
    return box == NULL ? 0 : 1;
}

JNIEXPORT void JNICALL TB(nativeEstimateBoundingBox)(JNIEnv *e, jobject o, jint sid) {}
JNIEXPORT void JNICALL TB(nativeFinishAlignment)(JNIEnv *e, jobject o) {}
JNIEXPORT void JNICALL TB(nativeSetScaleType)(JNIEnv *e, jobject o, jint type) {}
