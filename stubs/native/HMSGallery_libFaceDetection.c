/* Stand-in for the face fusion's face detector (libHMSGallery_libFaceDetection). Its faces are the boxes of the
 * image's connected skin-tone regions (Cb 77..127, Cr 133..173, on 2x2 blocks, at least MIN_FACE blocks on each
 * side); each face's 44 feature points lie evenly on the ellipse inside its box, its yaw and pitch are 0 and its
 * error is none. Global error 1 (image open failure) for a missing or wrongly sized pixel array. */
#include <stdlib.h>
#include <math.h>
#include "com_htc_facefusion_FaceDetectionLib.h"

#define MAX_FACES 16
#define POINTS 44
#define MIN_FACE 4

static int g_error, g_faces;
static jint g_boxes[MAX_FACES * 4];

static int is_skin(jint c)
{
    int r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
    int cb = 128 + (-43 * r - 85 * g + 128 * b) / 256, cr = 128 + (128 * r - 107 * g - 21 * b) / 256;
    return cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
}

static void find_faces(const jint *px, int w, int h)
{
    int bw = w / 2, bh = h / 2;
    g_faces = 0;
    if (bw <= 0 || bh <= 0) return;
    unsigned char *skin = malloc(bw * bh);
    int *stack = malloc(bw * bh * sizeof(int));
    for (int y = 0; y < bh; y++)
        for (int x = 0; x < bw; x++)
            skin[y * bw + x] = is_skin(px[2 * y * w + 2 * x]);
    for (int start = 0; start < bw * bh && g_faces < MAX_FACES; start++) {
        if (!skin[start]) continue;
        int n = 0, left = bw, top = bh, right = -1, bottom = -1;
        skin[start] = 0;
        stack[n++] = start;
        while (n > 0) {
            int p = stack[--n], x = p % bw, y = p / bw;
            if (x < left) left = x;
            if (x > right) right = x;
            if (y < top) top = y;
            if (y > bottom) bottom = y;
            int next[4] = { x > 0 ? p - 1 : -1, x < bw - 1 ? p + 1 : -1, y > 0 ? p - bw : -1, y < bh - 1 ? p + bw : -1 };
            for (int k = 0; k < 4; k++)
                if (next[k] >= 0 && skin[next[k]]) { skin[next[k]] = 0; stack[n++] = next[k]; }
        }
        if (right - left + 1 < MIN_FACE || bottom - top + 1 < MIN_FACE) continue;
        jint *box = g_boxes + g_faces++ * 4;
        box[0] = left * 2; box[1] = top * 2; box[2] = right * 2 + 2; box[3] = bottom * 2 + 2;
    }
    free(skin);
    free(stack);
}

JNIEXPORT jint JNICALL Java_com_htc_facefusion_FaceDetectionLib_getGlobalError(JNIEnv *e, jclass c) { return g_error; }
JNIEXPORT jint JNICALL Java_com_htc_facefusion_FaceDetectionLib_getFaceNumber(JNIEnv *e, jclass c) { return g_faces; }

JNIEXPORT jintArray JNICALL Java_com_htc_facefusion_FaceDetectionLib_getFaceInfo(JNIEnv *e, jclass c, jintArray pixels, jint w, jint h)
{
    g_error = (pixels == NULL || w <= 0 || h <= 0 || (*e)->GetArrayLength(e, pixels) < w * h) ? 1 : 0;
    g_faces = 0;
    if (g_error == 0) {
        jint *px = (*e)->GetIntArrayElements(e, pixels, NULL);
        find_faces(px, w, h);
        (*e)->ReleaseIntArrayElements(e, pixels, px, JNI_ABORT);
    }
    jintArray boxes = (*e)->NewIntArray(e, g_faces * 4);
    (*e)->SetIntArrayRegion(e, boxes, 0, g_faces * 4, g_boxes);
    return boxes;
}

JNIEXPORT jintArray JNICALL Java_com_htc_facefusion_FaceDetectionLib_getFeaturePoints(JNIEnv *e, jclass c)
{
    jintArray points = (*e)->NewIntArray(e, g_faces * POINTS * 2);
    for (int f = 0; f < g_faces; f++) {
        const jint *box = g_boxes + f * 4;
        jint xy[POINTS * 2];
        for (int i = 0; i < POINTS; i++) {
            double a = 2 * M_PI * i / POINTS;
            xy[2 * i] = (jint) ((box[0] + box[2]) / 2.0 + (box[2] - box[0]) / 2.0 * cos(a));
            xy[2 * i + 1] = (jint) ((box[1] + box[3]) / 2.0 + (box[3] - box[1]) / 2.0 * sin(a));
        }
        (*e)->SetIntArrayRegion(e, points, f * POINTS * 2, POINTS * 2, xy);
    }
    return points;
}

static jfloatArray zero_floats(JNIEnv *e) { return (*e)->NewFloatArray(e, g_faces); }

JNIEXPORT jfloatArray JNICALL Java_com_htc_facefusion_FaceDetectionLib_getFaceAngleYaw(JNIEnv *e, jclass c) { return zero_floats(e); }
JNIEXPORT jfloatArray JNICALL Java_com_htc_facefusion_FaceDetectionLib_getFaceAnglePitch(JNIEnv *e, jclass c) { return zero_floats(e); }
JNIEXPORT jintArray JNICALL Java_com_htc_facefusion_FaceDetectionLib_getFaceErrors(JNIEnv *e, jclass c) { return (*e)->NewIntArray(e, g_faces); }
