/* Stand-in for the refocus bokeh engine (libHMSGallery_libBokehLibEngine). It works on the dual-lens engine's
 * photo (hDual, a dual_photo: pixels and a depth from luminance, dual_photo.h): the bokeh image is the photo
 * blurred where its depth is far from the depth at the focus point (the centre until one is set), a square
 * blur whose radius grows with that distance up to a sixteenth of the shorter side (times strength / 50,
 * strength 50 unless set); the bokeh type and curve are kept and draw no other shape. Images come at the size
 * given to initalize; nativeSaveTo sets the size nativeSaveBokehImage writes its JPEG at (the photo's own
 * until set). The strength map is |depth - focus depth| per pixel, at the photo's size, which getStrengthMap
 * also sets as the engine's mStrengthMapWidth/Height. */
#include "dual_photo.h"

#define FN(name) Java_com_htc_photoenhancer_refocus_bokehEngine_##name

typedef struct {
    dual_photo *src;
    int w, h, sw, sh;       /* image size, save size */
    int type, strength, curve;
    int fx, fy;             /* focus, in the photo's pixels */
} bokeh;

#define B(h) ((bokeh *) (intptr_t) (h))

static int focus_depth(const bokeh *b)
{
    int x = b->fx < 0 ? 0 : b->fx >= b->src->w ? b->src->w - 1 : b->fx;
    int y = b->fy < 0 ? 0 : b->fy >= b->src->h ? b->src->h - 1 : b->fy;
    return b->src->depth[(size_t) y * b->src->w + x];
}

/* The bokeh image at w x h, malloc'd. */
static unsigned char *render(const bokeh *b, int w, int h)
{
    int side = b->src->w < b->src->h ? b->src->w : b->src->h;
    int radius = side / 16 * b->strength / 50;
    unsigned char *full = bokeh_blur(b->src, focus_depth(b), radius < 1 ? 1 : radius);
    if (w == b->src->w && h == b->src->h) return full;
    unsigned char *scaled = scale_px(full, b->src->w, b->src->h, 4, w, h);
    free(full);
    return scaled;
}

JNIEXPORT jlong JNICALL FN(initalize)(JNIEnv *e, jobject o, jint width, jint height, jlong hDual)
{
    if (hDual == 0 || hDual == -1 || width <= 0 || height <= 0) return 0;
    bokeh *b = calloc(1, sizeof(bokeh));
    b->src = (dual_photo *) (intptr_t) hDual;
    b->w = width; b->h = height;
    b->sw = b->src->w; b->sh = b->src->h;
    b->strength = 50;
    b->fx = b->src->w / 2; b->fy = b->src->h / 2;
    return (jlong) (intptr_t) b;
}

JNIEXPORT jobject JNICALL FN(getBokehBitmap)(JNIEnv *e, jobject o, jlong h)
{
    if (h == 0) return NULL;
    unsigned char *px = render(B(h), B(h)->w, B(h)->h);
    jobject bmp = bitmap_of(e, px, B(h)->w, B(h)->h);
    free(px);
    return bmp;
}

JNIEXPORT jbyteArray JNICALL FN(getBokehImage)(JNIEnv *e, jobject o, jlong h)
{
    if (h == 0) return NULL;
    unsigned char *px = render(B(h), B(h)->w, B(h)->h);
    jbyteArray a = byte_array(e, px, B(h)->w * B(h)->h * 4);
    free(px);
    return a;
}

JNIEXPORT jboolean JNICALL FN(finalize)(JNIEnv *e, jobject o, jlong h) { free(B(h)); return JNI_TRUE; }
JNIEXPORT jboolean JNICALL FN(setBokehType)(JNIEnv *e, jobject o, jlong h, jint t) { if (h == 0) return JNI_FALSE; B(h)->type = t; return JNI_TRUE; }
JNIEXPORT jboolean JNICALL FN(setBokehStrength)(JNIEnv *e, jobject o, jlong h, jint v) { if (h == 0) return JNI_FALSE; B(h)->strength = v; return JNI_TRUE; }
JNIEXPORT jboolean JNICALL FN(setBokehCurve)(JNIEnv *e, jobject o, jlong h, jint t) { if (h == 0) return JNI_FALSE; B(h)->curve = t; return JNI_TRUE; }

JNIEXPORT jboolean JNICALL FN(setFocus)(JNIEnv *e, jobject o, jlong h, jint w, jint ht, jint x, jint y)
{
    if (h == 0) return JNI_FALSE;
    B(h)->fx = x; B(h)->fy = y;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(nativeSaveTo)(JNIEnv *e, jobject o, jlong h, jint w, jint ht)
{
    if (h == 0 || w <= 0 || ht <= 0) return;
    B(h)->sw = w; B(h)->sh = ht;
}

JNIEXPORT jint JNICALL FN(nativeSaveBokehImage)(JNIEnv *e, jobject o, jlong h, jstring path)
{
    if (h == 0 || path == NULL) return -1;
    unsigned char *px = render(B(h), B(h)->sw, B(h)->sh);
    int r = save_jpeg(e, px, B(h)->sw, B(h)->sh, path);
    free(px);
    return r;
}

JNIEXPORT jbyteArray JNICALL FN(getStrengthMap)(JNIEnv *e, jobject o, jlong h)
{
    if (h == 0) return NULL;
    dual_photo *p = B(h)->src;
    int f = focus_depth(B(h)), n = p->w * p->h;
    unsigned char *m = malloc(n);
    for (int i = 0; i < n; i++) m[i] = abs(p->depth[i] - f);
    jclass c = (*e)->GetObjectClass(e, o);
    (*e)->SetIntField(e, o, (*e)->GetFieldID(e, c, "mStrengthMapWidth", "I"), p->w);
    (*e)->SetIntField(e, o, (*e)->GetFieldID(e, c, "mStrengthMapHeight", "I"), p->h);
    jbyteArray a = byte_array(e, m, n);
    free(m);
    return a;
}
