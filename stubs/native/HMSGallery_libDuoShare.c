/* Stand-in for the duo share's bokeh engine (libHMSGallery_libDuoShare). init decodes the photo (dual_photo.h:
 * pixels and a depth from luminance); the depth buffer is that depth at the photo's size. Frames are 1280x720,
 * or 720x1280 for a photo taller than wide. The focus (ROI, in frame pixels) is the one given, or where
 * none is (-1), the nearest pixel (greatest depth). Strength map i is |depth - focus depth| at the frame size,
 * from the focus moved i sixths of the frame's width to the right (wrapping); UFocus image i is the photo at
 * the frame size blurred by strength map i (dual_photo.h's bokeh_blur), and the mask (-1) is 255 minus
 * strength map 0 (opaque where in focus). Three of each. */
#include "dual_photo.h"

#define FN(name) Java_com_htc_duoexporter_bokeh_BokehEngine_##name
#define N 3

static dual_photo *g_photo, *g_frame; /* the photo, and it at the frame size */
static int g_rx = -1, g_ry = -1;
static unsigned char *g_strength[N], *g_ufocus[N];

static void clear_maps(void)
{
    for (int i = 0; i < N; i++) { free(g_strength[i]); free(g_ufocus[i]); g_strength[i] = g_ufocus[i] = NULL; }
}

JNIEXPORT void JNICALL FN(release)(JNIEnv *e, jclass c)
{
    clear_maps();
    dual_photo_free(g_photo); dual_photo_free(g_frame);
    g_photo = g_frame = NULL;
}

JNIEXPORT void JNICALL FN(init)(JNIEnv *e, jclass c, jstring path)
{
    FN(release)(e, c);
    g_photo = dual_photo_load(e, path);
    if (g_photo == NULL) return;
    int land = g_photo->w > g_photo->h;
    g_frame = calloc(1, sizeof(dual_photo));
    g_frame->w = land ? 1280 : 720; g_frame->h = land ? 720 : 1280;
    g_frame->rgba = scale_px(g_photo->rgba, g_photo->w, g_photo->h, 4, g_frame->w, g_frame->h);
    g_frame->depth = scale_px(g_photo->depth, g_photo->w, g_photo->h, 1, g_frame->w, g_frame->h);
}

JNIEXPORT void JNICALL FN(triggerDepthMap)(JNIEnv *e, jclass c) {}
JNIEXPORT jbyteArray JNICALL FN(getDepthBuffer)(JNIEnv *e, jclass c) { return g_photo ? byte_array(e, g_photo->depth, g_photo->w * g_photo->h) : NULL; }
JNIEXPORT jint JNICALL FN(getDepthWidth)(JNIEnv *e, jclass c) { return g_photo ? g_photo->w : 0; }
JNIEXPORT jint JNICALL FN(getDepthHeight)(JNIEnv *e, jclass c) { return g_photo ? g_photo->h : 0; }

/* The focus point in frame pixels: the one given, or the nearest pixel. */
static void focus(int x, int y)
{
    if (x >= 0 && y >= 0 && x < g_frame->w && y < g_frame->h) { g_rx = x; g_ry = y; return; }
    int best = 0;
    for (int i = 0; i < g_frame->w * g_frame->h; i++)
        if (g_frame->depth[i] > g_frame->depth[best]) best = i;
    g_rx = best % g_frame->w; g_ry = best / g_frame->w;
}

JNIEXPORT void JNICALL FN(getStrengthMaps)(JNIEnv *e, jclass c, jint x, jint y)
{
    if (g_frame == NULL) return;
    focus(x, y);
    int n = g_frame->w * g_frame->h;
    for (int i = 0; i < N; i++) {
        int fx = (g_rx + i * g_frame->w / 6) % g_frame->w;
        int f = g_frame->depth[(size_t) g_ry * g_frame->w + fx];
        free(g_strength[i]);
        g_strength[i] = malloc(n);
        for (int k = 0; k < n; k++) g_strength[i][k] = abs(g_frame->depth[k] - f);
    }
}

JNIEXPORT void JNICALL FN(getUFocusImages)(JNIEnv *e, jclass c, jint curve, jint x, jint y)
{
    if (g_frame == NULL) return;
    FN(getStrengthMaps)(e, c, x, y);
    for (int i = 0; i < N; i++) {
        int fx = (g_rx + i * g_frame->w / 6) % g_frame->w;
        free(g_ufocus[i]);
        g_ufocus[i] = bokeh_blur(g_frame, g_frame->depth[(size_t) g_ry * g_frame->w + fx], g_frame->h / 48);
    }
}

JNIEXPORT jobject JNICALL FN(getUFocusROI)(JNIEnv *e, jclass c)
{
    if (g_frame == NULL) return NULL;
    if (g_rx < 0) focus(-1, -1);
    jclass pc = (*e)->FindClass(e, "android/graphics/Point");
    return (*e)->NewObject(e, pc, (*e)->GetMethodID(e, pc, "<init>", "(II)V"), g_rx, g_ry);
}

JNIEXPORT jbyteArray JNICALL FN(getUFocusImage)(JNIEnv *e, jclass c, jint index)
{
    if (g_frame == NULL) return NULL;
    int n = g_frame->w * g_frame->h;
    if (index == -1) {
        if (g_strength[0] == NULL) return NULL;
        unsigned char *m = malloc(n);
        for (int k = 0; k < n; k++) m[k] = 255 - g_strength[0][k];
        jbyteArray a = byte_array(e, m, n);
        free(m);
        return a;
    }
    return index >= 0 && index < N ? byte_array(e, g_ufocus[index], n * 4) : NULL;
}

JNIEXPORT jbyteArray JNICALL FN(getStrengthMap)(JNIEnv *e, jclass c, jint index)
{
    return g_frame && index >= 0 && index < N ? byte_array(e, g_strength[index], g_frame->w * g_frame->h) : NULL;
}
