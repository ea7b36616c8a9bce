/* Stand-in for libHMSZero_beat: applies an 8-bit mask (0 keeps nothing, 255 keeps all) to the
 * alpha of an RGBA frame of the mask's size. */
#include <stdlib.h>
#include <string.h>
#include "com_htc_beat_ndk_NativeHelper.h"

static unsigned char *g_mask;
static int g_w, g_h, g_capacity;

JNIEXPORT jint JNICALL Java_com_htc_beat_ndk_NativeHelper_allocate(JNIEnv *e, jclass c, jint capacity_kb)
{
    if (capacity_kb <= 0) return -1;
    g_capacity = capacity_kb * 1024;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_beat_ndk_NativeHelper_free(JNIEnv *e, jclass c)
{
    free(g_mask); g_mask = NULL; g_w = g_h = 0; g_capacity = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_beat_ndk_NativeHelper_prepareTransform(JNIEnv *e, jclass c, jobject mask, jint w, jint h, jint capacity_kb)
{
    unsigned char *src = mask ? (*e)->GetDirectBufferAddress(e, mask) : NULL;
    if (src == NULL || w <= 0 || h <= 0 || (*e)->GetDirectBufferCapacity(e, mask) < (jlong) w * h) return -1;
    if ((long) w * h > (long) capacity_kb * 1024) return -2;
    free(g_mask);
    g_mask = malloc(w * h);
    memcpy(g_mask, src, w * h);
    g_w = w; g_h = h;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_htc_beat_ndk_NativeHelper_performTransform(JNIEnv *e, jclass c, jobject rgba)
{
    unsigned char *p = rgba ? (*e)->GetDirectBufferAddress(e, rgba) : NULL;
    if (g_mask == NULL || p == NULL || (*e)->GetDirectBufferCapacity(e, rgba) < (jlong) g_w * g_h * 4) return -1;
    for (int i = 0; i < g_w * g_h; i++) p[i * 4 + 3] = (unsigned char) (p[i * 4 + 3] * g_mask[i] / 255);
    return 0;
}
