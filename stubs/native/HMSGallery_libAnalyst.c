/* Stand-in for the burst analyst library (libHMSGallery_libAnalyst). Every frame that was set counts as still.
 * Each frame that decodes (through Android's BitmapFactory) is kept as a GRIDxGRID sample of its pixels; the
 * background is the per-sample median of the frames, a frame's moving object the samples that differ from it by
 * more than THRESHOLD (summed over R, G and B), and the object's path the distance its centre travels from frame
 * to frame (frame by frame where nothing moves or a frame did not decode). The frames are clustered into
 * GROUPS runs of consecutive frames (fewer when there are fewer frames), cut where the path passes equal
 * shares of its length: object removal takes one frame of each group but the last, five, and a sequence shot
 * at most five. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <math.h>
#include "com_htc_studio_libanalyst_Analyst.h"

#define GRID 32
#define THRESHOLD 60
#define GROUPS 6

static int g_frames, g_canceled;
static int g_count;          /* frames sampled */
static int **g_samples;      /* per frame: GRID*GRID RGB values, or NULL when it did not decode */

static void clear_samples(void)
{
    for (int i = 0; i < g_count; i++) free(g_samples[i]);
    free(g_samples);
    g_samples = NULL; g_count = 0;
}

static void start_samples(int n)
{
    clear_samples();
    g_samples = calloc(n > 0 ? n : 1, sizeof(int *));
    g_count = n;
}

/* Samples the bitmap (may be NULL) as frame index. */
static void sample_bitmap(JNIEnv *e, jobject bmp, int index)
{
    if (bmp == NULL || index < 0 || index >= g_count) return;
    jclass c = (*e)->GetObjectClass(e, bmp);
    int w = (*e)->CallIntMethod(e, bmp, (*e)->GetMethodID(e, c, "getWidth", "()I"));
    int h = (*e)->CallIntMethod(e, bmp, (*e)->GetMethodID(e, c, "getHeight", "()I"));
    if (w <= 0 || h <= 0) return;
    jintArray px = (*e)->NewIntArray(e, w * h);
    (*e)->CallVoidMethod(e, bmp, (*e)->GetMethodID(e, c, "getPixels", "([IIIIIII)V"), px, 0, w, 0, 0, w, h);
    if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionClear(e); return; }
    jint *p = (*e)->GetIntArrayElements(e, px, NULL);
    int *s = malloc(GRID * GRID * sizeof(int));
    for (int y = 0; y < GRID; y++)
        for (int x = 0; x < GRID; x++)
            s[y * GRID + x] = p[((2 * y + 1) * h / (2 * GRID)) * w + (2 * x + 1) * w / (2 * GRID)] & 0xffffff;
    (*e)->ReleaseIntArrayElements(e, px, p, JNI_ABORT);
    (*e)->DeleteLocalRef(e, px);
    free(g_samples[index]);
    g_samples[index] = s;
}

/* Decodes length bytes of the file at offset (the whole file when length < 0) and samples them as frame index. */
static void sample_file(JNIEnv *e, const char *path, long offset, long length, int index)
{
    FILE *f = fopen(path, "rb");
    if (f == NULL) return;
    if (length < 0) { fseek(f, 0, SEEK_END); length = ftell(f); offset = 0; }
    char *data = length > 0 ? malloc(length) : NULL;
    int ok = data != NULL && fseek(f, offset, SEEK_SET) == 0 && fread(data, 1, length, f) == (size_t) length;
    fclose(f);
    if (ok) {
        jbyteArray bytes = (*e)->NewByteArray(e, length);
        (*e)->SetByteArrayRegion(e, bytes, 0, length, (jbyte *) data);
        jclass factory = (*e)->FindClass(e, "android/graphics/BitmapFactory");
        jobject bmp = (*e)->CallStaticObjectMethod(e, factory,
                (*e)->GetStaticMethodID(e, factory, "decodeByteArray", "([BII)Landroid/graphics/Bitmap;"), bytes, 0, (jint) length);
        if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionClear(e); bmp = NULL; }
        sample_bitmap(e, bmp, index);
        (*e)->DeleteLocalRef(e, bytes);
    }
    free(data);
}

/* The centre of frame i's moving object against the background; 0 when nothing in it moves. */
static int object_centre(const int *frame, const int *background, double *cx, double *cy)
{
    long n = 0, sx = 0, sy = 0;
    for (int k = 0; k < GRID * GRID; k++) {
        int a = frame[k], b = background[k];
        int d = abs((a >> 16 & 0xff) - (b >> 16 & 0xff)) + abs((a >> 8 & 0xff) - (b >> 8 & 0xff)) + abs((a & 0xff) - (b & 0xff));
        if (d > THRESHOLD) { n++; sx += k % GRID; sy += k / GRID; }
    }
    if (n == 0) return 0;
    *cx = (double) sx / n; *cy = (double) sy / n;
    return 1;
}

static int compare_ints(const void *a, const void *b) { return *(const int *) a - *(const int *) b; }

/* Labels frames 0..n-1 with their group, 0..min(n, GROUPS)-1, in order. */
static void cluster(int n, jint *labels)
{
    double *path = calloc(n, sizeof(double));
    int usable = n <= g_count;
    for (int i = 0; i < n && usable; i++) if (g_samples[i] == NULL) usable = 0;
    if (usable) {
        int background[GRID * GRID], *values = malloc(n * sizeof(int));
        for (int k = 0; k < GRID * GRID; k++) {
            for (int c = 0; c < 3; c++) {
                for (int i = 0; i < n; i++) values[i] = g_samples[i][k] >> (8 * c) & 0xff;
                qsort(values, n, sizeof(int), compare_ints);
                if (c == 0) background[k] = 0;
                background[k] |= values[n / 2] << (8 * c);
            }
        }
        free(values);
        double px = 0, py = 0, cx, cy;
        int seen = 0;
        for (int i = 0; i < n; i++) {
            path[i] = i > 0 ? path[i - 1] : 0;
            if (!object_centre(g_samples[i], background, &cx, &cy)) continue;
            if (seen) path[i] += sqrt((cx - px) * (cx - px) + (cy - py) * (cy - py));
            px = cx; py = cy; seen = 1;
        }
    }
    if (n == 0 || path[n - 1] <= 0)
        for (int i = 0; i < n; i++) path[i] = i;
    int groups = n < GROUPS ? n : GROUPS, label = 0;
    for (int i = 0; i < n; i++) {
        labels[i] = label;
        if (i == n - 1 || label == groups - 1) continue;
        /* cut after frame i once the path reaches the next share, or when the frames left only just fill the groups left */
        if (path[i + 1] >= path[n - 1] * (label + 1) / groups || n - 1 - i <= groups - 1 - label) label++;
    }
    free(path);
}

JNIEXPORT void JNICALL Java_com_htc_studio_libanalyst_Analyst_nativeInitialize(JNIEnv *e, jobject o) { g_frames = 0; g_canceled = 0; clear_samples(); }
JNIEXPORT void JNICALL Java_com_htc_studio_libanalyst_Analyst_nativeFinish(JNIEnv *e, jobject o) { g_frames = 0; clear_samples(); }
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
    jint *labels = (*e)->GetIntArrayElements(e, result, NULL);
    cluster(n, labels);
    (*e)->ReleaseIntArrayElements(e, result, labels, 0);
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
    if (ok) {
        jlong *off = (*e)->GetLongArrayElements(e, offsets, NULL);
        path = (*e)->GetStringUTFChars(e, file, NULL);
        start_samples(n);
        for (int i = 0; i < n; i++) sample_file(e, path, (long) off[i], len[i], i);
        (*e)->ReleaseStringUTFChars(e, file, path);
        (*e)->ReleaseLongArrayElements(e, offsets, off, JNI_ABORT);
    }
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
    start_samples(n);
    for (int i = 0; i < n; i++) {
        jstring js = (*e)->GetObjectArrayElement(e, files, i);
        const char *path = (*e)->GetStringUTFChars(e, js, NULL);
        sample_file(e, path, 0, -1, i);
        (*e)->ReleaseStringUTFChars(e, js, path);
    }
    g_frames = n;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_htc_studio_libanalyst_Analyst_nativeSetOneThumbnail(JNIEnv *e, jobject o, jint s, jobject bmp, jint index, jint count)
{
    if (bmp == NULL || index < 0 || index >= count) return JNI_FALSE;
    if (index == 0 || g_count != count) start_samples(count);
    sample_bitmap(e, bmp, index);
    g_frames = count;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_htc_studio_libanalyst_Analyst_nativeSetOneThumbnailWithResizing(JNIEnv *e, jobject o, jint s, jobject bmp, jint index, jint count, jint w, jint h)
{
    return Java_com_htc_studio_libanalyst_Analyst_nativeSetOneThumbnail(e, o, s, bmp, index, count);
}
