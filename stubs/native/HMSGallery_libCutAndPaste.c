/* Stand-in for the cut-and-paste segmentation library (libHMSGallery_libCutAndPaste). It does no
 * automatic segmentation (segmentation and face search leave the selection as it is); the user's
 * strokes select or clear a round brush of 8 display pixels (divided by the zoom) around each
 * point, and cut-outs, backgrounds and masks are made from that selection. Sessions are numbered
 * from 0. The stickers and cut-outs handed to it are kept as layers, bottom to top, and the
 * composited image is the source with each layer alpha-blended over it in that order: a layer is
 * centred on its position (in source pixels), scaled, turned by its angle (degrees, clockwise on
 * screen as an Android Matrix turns) and, if asked, flipped horizontally first. A cut-out layer is
 * the source where the selection is set (there are no depth layers, so every layer number cuts
 * out the selection). */
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include "com_htc_studio_libcutandpaste_CutAndPaste.h"

#define FN(name) Java_com_htc_studio_libcutandpaste_CutAndPaste_##name
#define MAX_SESSIONS 16

typedef struct {
    int used;
    unsigned char *ori; int ow, oh;       /* source RGBA */
    unsigned char *mask, *saved; int dw, dh; /* selection at display size, 0 or 255 */
    unsigned char *cut; int cw, ch;       /* last cut-out RGBA */
    int bx, by, bw, bh;                   /* bounding box of the selection in the cut's space */
    struct Layer *layers; int nl, maxl;   /* layers, bottom first; maxl <= 0: no limit */
} Session;

typedef struct Layer {
    unsigned char *rgba; int w, h;        /* RGBA, not premultiplied */
    int cx, cy, flip; float scale, rot;   /* centre on the source, horizontal flip, size factor, degrees */
} Layer;

static Session g_s[MAX_SESSIONS];

JNIEXPORT void JNICALL FN(nativeSetClearCompositedImage)(JNIEnv *e, jobject o, jint id);

static Session *get(int id) { return id >= 0 && id < MAX_SESSIONS && g_s[id].used ? &g_s[id] : NULL; }

JNIEXPORT jint JNICALL FN(nativeInitialize)(JNIEnv *e, jobject o)
{
    for (int i = 0; i < MAX_SESSIONS; i++) if (!g_s[i].used) { memset(&g_s[i], 0, sizeof(Session)); g_s[i].used = 1; return i; }
    return -1;
}

JNIEXPORT void JNICALL FN(nativeRelease)(JNIEnv *e, jobject o, jint id)
{
    Session *s = get(id);
    if (!s) return;
    free(s->ori); free(s->mask); free(s->saved); free(s->cut);
    FN(nativeSetClearCompositedImage)(e, o, id);
    free(s->layers);
    memset(s, 0, sizeof(Session));
}

JNIEXPORT void JNICALL FN(nativeSetOriSource)(JNIEnv *e, jobject o, jint id, jbyteArray img, jint w, jint h, jbyteArray depth, jint dw, jint dh)
{
    Session *s = get(id);
    if (!s || img == NULL || w <= 0 || h <= 0 || (*e)->GetArrayLength(e, img) < w * h * 4) return;
    free(s->ori);
    s->ori = malloc(w * h * 4);
    (*e)->GetByteArrayRegion(e, img, 0, w * h * 4, (jbyte *) s->ori);
    s->ow = w; s->oh = h;
}

JNIEXPORT void JNICALL FN(nativeSetImageFilePath)(JNIEnv *e, jobject o, jint id, jstring p) {}

JNIEXPORT void JNICALL FN(nativeSetDisplayWH)(JNIEnv *e, jobject o, jint id, jint w, jint h)
{
    Session *s = get(id);
    if (!s || w <= 0 || h <= 0) return;
    free(s->mask); free(s->saved);
    s->mask = calloc(w * h, 1); s->saved = calloc(w * h, 1);
    s->dw = w; s->dh = h;
}

JNIEXPORT void JNICALL FN(nativeDoSegmentation)(JNIEnv *e, jobject o, jint id) {}
JNIEXPORT void JNICALL FN(nativeDoCoarseSegmentation)(JNIEnv *e, jobject o, jint id) {}
JNIEXPORT void JNICALL FN(nativeDoFineSegmentation)(JNIEnv *e, jobject o, jint id) {}

/* Operation 1 or 3 selects, 2 or 4 clears, 0 does nothing. Returns 0, or -1 without a display size. */
JNIEXPORT jint JNICALL FN(nativeSelectionContrains)(JNIEnv *e, jobject o, jint id, jintArray xs, jintArray ys, jint op, jfloat zoom)
{
    Session *s = get(id);
    if (!s || !s->mask || xs == NULL || ys == NULL) return -1;
    if (op == 0) return 0;
    unsigned char value = (op == 1 || op == 3) ? 255 : 0;
    int r = (int) (8.0f / (zoom > 0 ? zoom : 1.0f));
    if (r < 1) r = 1;
    jsize n = (*e)->GetArrayLength(e, xs);
    jint *x = (*e)->GetIntArrayElements(e, xs, NULL), *y = (*e)->GetIntArrayElements(e, ys, NULL);
    for (int i = 0; i < n; i++)
        for (int dy = -r; dy <= r; dy++)
            for (int dx = -r; dx <= r; dx++) {
                int px = x[i] + dx, py = y[i] + dy;
                if (dx * dx + dy * dy <= r * r && px >= 0 && py >= 0 && px < s->dw && py < s->dh) s->mask[py * s->dw + px] = value;
            }
    (*e)->ReleaseIntArrayElements(e, xs, x, JNI_ABORT);
    (*e)->ReleaseIntArrayElements(e, ys, y, JNI_ABORT);
    return 0;
}

/* The selection resampled to w x h (nearest), inverted for the background. */
static unsigned char *scaled_mask(Session *s, int w, int h, int invert)
{
    unsigned char *m = malloc(w * h);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            unsigned char v = s->mask ? s->mask[(y * s->dh / h) * s->dw + x * s->dw / w] : 0;
            m[y * w + x] = invert ? 255 - v : v;
        }
    return m;
}

static jbyteArray to_java(JNIEnv *e, unsigned char *data, int size)
{
    jbyteArray a = (*e)->NewByteArray(e, size);
    (*e)->SetByteArrayRegion(e, a, 0, size, (jbyte *) data);
    free(data);
    return a;
}

JNIEXPORT jbyteArray JNICALL FN(nativeGetFaceMaskofScaleRatioImage)(JNIEnv *e, jobject o, jint id) { Session *s = get(id); return s ? to_java(e, calloc(s->dw * s->dh + 1, 1), s->dw * s->dh) : NULL; }
JNIEXPORT jbyteArray JNICALL FN(nativeGetMaskofScaleRatioImgae)(JNIEnv *e, jobject o, jint id) { Session *s = get(id); return s && s->mask ? to_java(e, scaled_mask(s, s->dw, s->dh, 0), s->dw * s->dh) : NULL; }
JNIEXPORT jbyteArray JNICALL FN(nativeGetBgMaskofScaleRatioImgae)(JNIEnv *e, jobject o, jint id) { Session *s = get(id); return s && s->mask ? to_java(e, scaled_mask(s, s->dw, s->dh, 1), s->dw * s->dh) : NULL; }
JNIEXPORT jbyteArray JNICALL FN(nativeGetMaskofScaleOriImgae)(JNIEnv *e, jobject o, jint id) { Session *s = get(id); return s && s->mask && s->ori ? to_java(e, scaled_mask(s, s->ow, s->oh, 0), s->ow * s->oh) : NULL; }
JNIEXPORT jbyteArray JNICALL FN(nativeGetBgMaskofScaleOriImgae)(JNIEnv *e, jobject o, jint id) { Session *s = get(id); return s && s->mask && s->ori ? to_java(e, scaled_mask(s, s->ow, s->oh, 1), s->ow * s->oh) : NULL; }
JNIEXPORT jbyteArray JNICALL FN(nativeGetSelectionMaskofRatioImage)(JNIEnv *e, jobject o, jint id) { return FN(nativeGetMaskofScaleRatioImgae)(e, o, id); }

/* The source resampled to w x h with the given alpha mask (or opaque without one). */
static unsigned char *scaled_image(Session *s, int w, int h, const unsigned char *alpha)
{
    unsigned char *img = malloc(w * h * 4);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            memcpy(img + (y * w + x) * 4, s->ori + ((y * s->oh / h) * s->ow + x * s->ow / w) * 4, 3);
            img[(y * w + x) * 4 + 3] = alpha ? alpha[y * w + x] : 255;
        }
    return img;
}

static void make_cut(Session *s, int w, int h, int crop)
{
    free(s->cut); s->cut = NULL; s->cw = s->ch = 0; s->bx = s->by = s->bw = s->bh = 0;
    if (!s->ori || !s->mask) return;
    unsigned char *alpha = scaled_mask(s, w, h, 0);
    int x0 = w, y0 = h, x1 = -1, y1 = -1;
    for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) if (alpha[y * w + x]) {
        if (x < x0) x0 = x; if (x > x1) x1 = x; if (y < y0) y0 = y; if (y > y1) y1 = y;
    }
    if (x1 >= 0) { s->bx = x0; s->by = y0; s->bw = x1 - x0 + 1; s->bh = y1 - y0 + 1; }
    unsigned char *full = scaled_image(s, w, h, alpha);
    free(alpha);
    if (crop) {
        if (x1 < 0) { free(full); return; }
        s->cut = malloc(s->bw * s->bh * 4);
        for (int y = 0; y < s->bh; y++) memcpy(s->cut + y * s->bw * 4, full + ((y0 + y) * w + x0) * 4, s->bw * 4);
        s->cw = s->bw; s->ch = s->bh;
        free(full);
    } else {
        s->cut = full; s->cw = w; s->ch = h;
    }
}

JNIEXPORT void JNICALL FN(nativeSetCutImageofRatioImage)(JNIEnv *e, jobject o, jint id, jboolean crop, jboolean refine, jboolean bbox) { Session *s = get(id); if (s) make_cut(s, s->dw, s->dh, crop); }
JNIEXPORT void JNICALL FN(nativeSetCutImageofOriImage)(JNIEnv *e, jobject o, jint id, jboolean crop, jboolean refine, jboolean bbox) { Session *s = get(id); if (s) make_cut(s, s->ow, s->oh, crop); }

JNIEXPORT void JNICALL FN(nativeGetCutImageByteArray)(JNIEnv *e, jobject o, jint id, jbyteArray out)
{
    Session *s = get(id);
    if (s && s->cut && out && (*e)->GetArrayLength(e, out) >= s->cw * s->ch * 4) (*e)->SetByteArrayRegion(e, out, 0, s->cw * s->ch * 4, (jbyte *) s->cut);
}

JNIEXPORT jint JNICALL FN(nativeGetCutImageW)(JNIEnv *e, jobject o, jint id) { Session *s = get(id); return s ? s->cw : 0; }
JNIEXPORT jint JNICALL FN(nativeGetCutImageH)(JNIEnv *e, jobject o, jint id) { Session *s = get(id); return s ? s->ch : 0; }
JNIEXPORT jint JNICALL FN(nativeGetCutImagebBoxW)(JNIEnv *e, jobject o, jint id) { Session *s = get(id); return s ? s->bw : 0; }
JNIEXPORT jint JNICALL FN(nativeGetCutImagebBoxH)(JNIEnv *e, jobject o, jint id) { Session *s = get(id); return s ? s->bh : 0; }
JNIEXPORT jint JNICALL FN(nativeGetCutImagebBoxX0)(JNIEnv *e, jobject o, jint id) { Session *s = get(id); return s ? s->bx : 0; }
JNIEXPORT jint JNICALL FN(nativeGetCutImagebBoxY0)(JNIEnv *e, jobject o, jint id) { Session *s = get(id); return s ? s->by : 0; }

/* The background: the source with the selection made transparent. */
static void background(JNIEnv *e, Session *s, jbyteArray out, int w, int h)
{
    if (!s || !s->ori || !s->mask || out == NULL || (*e)->GetArrayLength(e, out) < w * h * 4) return;
    unsigned char *alpha = scaled_mask(s, w, h, 1);
    unsigned char *img = scaled_image(s, w, h, alpha);
    (*e)->SetByteArrayRegion(e, out, 0, w * h * 4, (jbyte *) img);
    free(alpha); free(img);
}

JNIEXPORT void JNICALL FN(nativeGetBgImageofOriImage)(JNIEnv *e, jobject o, jint id, jbyteArray out) { Session *s = get(id); if (s) background(e, s, out, s->ow, s->oh); }
JNIEXPORT void JNICALL FN(nativeGetBgImageofRatioImage)(JNIEnv *e, jobject o, jint id, jbyteArray out) { Session *s = get(id); if (s) background(e, s, out, s->dw, s->dh); }

JNIEXPORT void JNICALL FN(nativeSaveSelectionStatus)(JNIEnv *e, jobject o, jint id) { Session *s = get(id); if (s && s->mask) memcpy(s->saved, s->mask, s->dw * s->dh); }
JNIEXPORT void JNICALL FN(nativeLoadSelectionStatus)(JNIEnv *e, jobject o, jint id) { Session *s = get(id); if (s && s->mask) memcpy(s->mask, s->saved, s->dw * s->dh); }

/* A mask of w x h (non-zero selects) replaces the selection, resampled to the display size. */
JNIEXPORT void JNICALL FN(nativeSetSelectionMask)(JNIEnv *e, jobject o, jint id, jbyteArray m, jint w, jint h)
{
    Session *s = get(id);
    if (!s || !s->mask || m == NULL || w <= 0 || h <= 0 || (*e)->GetArrayLength(e, m) < w * h) return;
    jbyte *src = (*e)->GetByteArrayElements(e, m, NULL);
    for (int y = 0; y < s->dh; y++) for (int x = 0; x < s->dw; x++) s->mask[y * s->dw + x] = src[(y * h / s->dh) * w + x * w / s->dw] ? 255 : 0;
    (*e)->ReleaseByteArrayElements(e, m, src, JNI_ABORT);
}

JNIEXPORT jbooleanArray JNICALL FN(nativeGetSelectionPart)(JNIEnv *e, jobject o, jint id, jfloat zoom) { return (*e)->NewBooleanArray(e, 0); }
JNIEXPORT jboolean JNICALL FN(nativeSetSelectionPart)(JNIEnv *e, jobject o, jint id, jbooleanArray parts) { return JNI_TRUE; }
JNIEXPORT void JNICALL FN(nativeResetSelectionPart)(JNIEnv *e, jobject o, jint id) { Session *s = get(id); if (s && s->mask) memset(s->mask, 0, s->dw * s->dh); }

/* Takes rgba (w x h, owned) as the top layer; a layer past the maximum is dropped. */
static void add_layer(Session *s, unsigned char *rgba, int w, int h, int cx, int cy, int flip, float scale, float rot)
{
    if (s->maxl > 0 && s->nl >= s->maxl) { free(rgba); return; }
    s->layers = realloc(s->layers, (s->nl + 1) * sizeof(Layer));
    s->layers[s->nl++] = (Layer) { rgba, w, h, cx, cy, flip, scale, rot };
}

/* The layer's pixel over source point (x, y), found by undoing its placement; NULL outside it. */
static const unsigned char *layer_pixel(const Layer *l, int x, int y)
{
    double a = l->rot * M_PI / 180.0, c = cos(a), sn = sin(a), dx = x + 0.5 - l->cx, dy = y + 0.5 - l->cy;
    if (l->scale <= 0) return NULL;
    double u = (c * dx + sn * dy) / l->scale + l->w / 2.0, v = (-sn * dx + c * dy) / l->scale + l->h / 2.0;
    if (u < 0 || v < 0 || u >= l->w || v >= l->h) return NULL;
    int px = (int) u, py = (int) v;
    if (l->flip) px = l->w - 1 - px;
    return l->rgba + (py * l->w + px) * 4;
}

JNIEXPORT jbyteArray JNICALL FN(nativeGetCompositedImage)(JNIEnv *e, jobject o, jint id)
{
    Session *s = get(id);
    if (!s || !s->ori) return NULL;
    unsigned char *out = malloc(s->ow * s->oh * 4);
    memcpy(out, s->ori, s->ow * s->oh * 4);
    for (int i = 0; i < s->nl; i++) {
        const Layer *l = &s->layers[i];
        /* only source pixels within half the layer's scaled width plus height of its centre can be covered */
        int r = (int) ((l->w + l->h) * l->scale / 2) + 2;
        int x0 = l->cx - r < 0 ? 0 : l->cx - r, x1 = l->cx + r > s->ow ? s->ow : l->cx + r;
        int y0 = l->cy - r < 0 ? 0 : l->cy - r, y1 = l->cy + r > s->oh ? s->oh : l->cy + r;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                const unsigned char *p = layer_pixel(l, x, y);
                if (!p || !p[3]) continue;
                unsigned char *d = out + (y * s->ow + x) * 4;
                for (int k = 0; k < 3; k++) d[k] = (p[k] * p[3] + d[k] * (255 - p[3]) + 127) / 255;
                d[3] = p[3] + (d[3] * (255 - p[3]) + 127) / 255;
            }
    }
    return to_java(e, out, s->ow * s->oh * 4);
}

JNIEXPORT void JNICALL FN(nativeSetClearCompositedImage)(JNIEnv *e, jobject o, jint id)
{
    Session *s = get(id);
    if (!s) return;
    for (int i = 0; i < s->nl; i++) free(s->layers[i].rgba);
    s->nl = 0;
}

JNIEXPORT void JNICALL FN(nativeSetOneLayerSticker)(JNIEnv *e, jobject o, jint id, jbyteArray st, jint w, jint h, jint x, jint y, jboolean flip, jfloat scale, jfloat rot)
{
    Session *s = get(id);
    if (!s || st == NULL || w <= 0 || h <= 0 || (*e)->GetArrayLength(e, st) < w * h * 4) return;
    unsigned char *rgba = malloc(w * h * 4);
    (*e)->GetByteArrayRegion(e, st, 0, w * h * 4, (jbyte *) rgba);
    add_layer(s, rgba, w, h, x, y, flip, scale, rot);
}

/* The source where the selection is set, in place over the whole source. */
JNIEXPORT void JNICALL FN(nativeSetOneLayerCutOut__I)(JNIEnv *e, jobject o, jint id)
{
    Session *s = get(id);
    if (!s || !s->ori || !s->mask) return;
    unsigned char *alpha = scaled_mask(s, s->ow, s->oh, 0);
    add_layer(s, scaled_image(s, s->ow, s->oh, alpha), s->ow, s->oh, s->ow / 2, s->oh / 2, 0, 1.0f, 0.0f);
    free(alpha);
}

JNIEXPORT void JNICALL FN(nativeSetOneLayerCutOut__II)(JNIEnv *e, jobject o, jint id, jint layer) { FN(nativeSetOneLayerCutOut__I)(e, o, id); }
JNIEXPORT void JNICALL FN(nativeSetMaximumNumberOfLayers)(JNIEnv *e, jobject o, jint id, jint n) { Session *s = get(id); if (s) s->maxl = n; }
JNIEXPORT jint JNICALL FN(nativeGetNumberOfLayers)(JNIEnv *e, jobject o, jint id) { Session *s = get(id); return s ? s->nl : 0; }

/* The number of the top layer with a visible pixel at source point (x, y), or -1. */
JNIEXPORT jint JNICALL FN(nativeGetLayerNumber)(JNIEnv *e, jobject o, jint id, jint x, jint y)
{
    Session *s = get(id);
    for (int i = s ? s->nl - 1 : -1; i >= 0; i--) {
        const unsigned char *p = layer_pixel(&s->layers[i], x, y);
        if (p && p[3]) return i;
    }
    return -1;
}
JNIEXPORT jboolean JNICALL FN(nativeSetLayerNumber__II)(JNIEnv *e, jobject o, jint id, jint layer) { return JNI_FALSE; }
JNIEXPORT jint JNICALL FN(nativeSetLayerNumber__III)(JNIEnv *e, jobject o, jint id, jint x, jint y) { return -1; }
JNIEXPORT jboolean JNICALL FN(nativeSetLayerStrength__IF)(JNIEnv *e, jobject o, jint id, jfloat v) { return JNI_FALSE; }
JNIEXPORT jfloat JNICALL FN(nativeSetLayerStrength__III)(JNIEnv *e, jobject o, jint id, jint x, jint y) { return 0.0f; }
JNIEXPORT void JNICALL FN(nativeClearLayerStrength)(JNIEnv *e, jobject o, jint id) {}
JNIEXPORT void JNICALL FN(nativeSetCanOnlyCutHuman)(JNIEnv *e, jobject o, jint id, jboolean b) {}
JNIEXPORT void JNICALL FN(nativeSetMaskDisplayInfo)(JNIEnv *e, jobject o, jint id, jint a, jint b, jint c, jint d, jint f, jint g, jint h, jint i, jint j, jint k, jint l, jint m, jint n, jint p, jint q, jint r, jint s2, jint t, jint u, jint v, jint w, jint x) {}
JNIEXPORT void JNICALL FN(nativeSetEvaluationMask)(JNIEnv *e, jobject o, jstring p, jbyteArray m, jint w, jint h) {}
JNIEXPORT void JNICALL FN(nativeSetStartUserEditing)(JNIEnv *e, jobject o) {}
JNIEXPORT void JNICALL FN(nativeSetUserTouchBegin)(JNIEnv *e, jobject o) {}
JNIEXPORT void JNICALL FN(nativeSetUserTouchEnd)(JNIEnv *e, jobject o) {}
