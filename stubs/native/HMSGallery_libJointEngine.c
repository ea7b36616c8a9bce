/* Stand-in for the joint capture engine (libHMSGallery_libJointEngine). A joint capture photo (mark DualCam=2,
 * dual_photo.h) is the main camera's image, at the size the editor reads from the file, and its right half is
 * the sub camera's; nativeInitalize takes both (handle 0 for any other photo). Images and sizes come scaled by
 * the ratio asked.
 * The sub image's place on the main image is its lower right corner, a third of the main's width wide with
 * the sub image's aspect (rect type 0); the face rect (type 1) is the middle half of that place. Saving
 * composites at the main image's size: the sub image scaled into the main SaveInfo's rect, then each sticker
 * SaveInfo's pixels (mBuffer, mWidth x mHeight) alpha-blended into its rect, in order; turns (mAngle) are
 * not drawn. The JPEG goes to the main SaveInfo's mFilePath. */
#include "dual_photo.h"

#define FN(name) Java_com_htc_photoenhancer_cutpaste_controller_JointEngine_##name

typedef struct { int w, h; unsigned char *px; } image;
typedef struct { image main, sub; } joint;

#define J(h) ((joint *) (intptr_t) (h))

static image half(const dual_photo *p, int right)
{
    image im = { p->w / 2, p->h, malloc((size_t) (p->w / 2) * p->h * 4) };
    for (int y = 0; y < p->h; y++)
        memcpy(im.px + (size_t) y * im.w * 4, p->rgba + ((size_t) y * p->w + (right ? p->w - im.w : 0)) * 4, (size_t) im.w * 4);
    return im;
}

JNIEXPORT jlong JNICALL FN(nativeInitalize)(JNIEnv *e, jobject o, jstring path)
{
    if (htc_mark(e, path, "DualCam", 0) != 2) return 0;
    dual_photo *p = dual_photo_load(e, path);
    if (p == NULL || p->w < 2) { dual_photo_free(p); return 0; }
    joint *j = calloc(1, sizeof(joint));
    j->sub = half(p, 1);
    j->main = (image) { p->w, p->h, p->rgba };
    p->rgba = NULL;
    dual_photo_free(p);
    return (jlong) (intptr_t) j;
}

JNIEXPORT jboolean JNICALL FN(nativeFinalize)(JNIEnv *e, jobject o, jlong h)
{
    if (h == 0) return JNI_FALSE;
    free(J(h)->main.px); free(J(h)->sub.px); free(J(h));
    return JNI_TRUE;
}

static int scaled(int v, float ratio) { int s = (int) (v * ratio); return s < 1 ? 1 : s; }

JNIEXPORT jint JNICALL FN(nativeGetImageWidth)(JNIEnv *e, jobject o, jlong h, jboolean main, jfloat ratio)
{
    return h == 0 ? 0 : scaled((main ? J(h)->main : J(h)->sub).w, ratio);
}

JNIEXPORT jint JNICALL FN(nativeGetImageHeight)(JNIEnv *e, jobject o, jlong h, jboolean main, jfloat ratio)
{
    return h == 0 ? 0 : scaled((main ? J(h)->main : J(h)->sub).h, ratio);
}

JNIEXPORT jbyteArray JNICALL FN(nativeGetImageRawData)(JNIEnv *e, jobject o, jlong h, jboolean main, jfloat ratio)
{
    if (h == 0) return NULL;
    image im = main ? J(h)->main : J(h)->sub;
    int w = scaled(im.w, ratio), ht = scaled(im.h, ratio);
    unsigned char *px = scale_px(im.px, im.w, im.h, 4, w, ht);
    jbyteArray a = byte_array(e, px, w * ht * 4);
    free(px);
    return a;
}

JNIEXPORT jobject JNICALL FN(nativeGetImage)(JNIEnv *e, jobject o, jlong h, jboolean main, jfloat ratio)
{
    if (h == 0) return NULL;
    image im = main ? J(h)->main : J(h)->sub;
    int w = scaled(im.w, ratio), ht = scaled(im.h, ratio);
    unsigned char *px = scale_px(im.px, im.w, im.h, 4, w, ht);
    jobject bmp = bitmap_of(e, px, w, ht);
    free(px);
    return bmp;
}

JNIEXPORT jobject JNICALL FN(nativeGetSubImageRect)(JNIEnv *e, jobject o, jlong h, jfloat ratio, jint type)
{
    if (h == 0) return NULL;
    joint *j = J(h);
    int rw = j->main.w / 3, rh = rw * j->sub.h / j->sub.w;
    int l = j->main.w - rw, t = j->main.h - rh, r = j->main.w, b = j->main.h;
    if (type == 1) { l += rw / 4; r -= rw / 4; t += rh / 4; b -= rh / 4; }
    jclass rc = (*e)->FindClass(e, "android/graphics/Rect");
    return (*e)->NewObject(e, rc, (*e)->GetMethodID(e, rc, "<init>", "(IIII)V"),
            (jint) (l * ratio), (jint) (t * ratio), (jint) (r * ratio), (jint) (b * ratio));
}

/* Draws w x h pixels into the rect (l, t, r, b) of dst, nearest-neighbour, alpha-blended when blend. */
static void draw(image *dst, const unsigned char *src, int w, int h, int l, int t, int r, int b, int blend)
{
    if (src == NULL || w <= 0 || h <= 0 || r <= l || b <= t) return;
    for (int y = t < 0 ? 0 : t; y < b && y < dst->h; y++)
        for (int x = l < 0 ? 0 : l; x < r && x < dst->w; x++) {
            const unsigned char *s = src + ((size_t) ((y - t) * h / (b - t)) * w + (x - l) * w / (r - l)) * 4;
            unsigned char *d = dst->px + ((size_t) y * dst->w + x) * 4;
            int a = blend ? s[3] : 255;
            for (int c = 0; c < 3; c++) d[c] = (s[c] * a + d[c] * (255 - a)) / 255;
        }
}

static int int_field(JNIEnv *e, jobject info, const char *name)
{
    return (*e)->GetIntField(e, info, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, info), name, "I"));
}

JNIEXPORT jboolean JNICALL FN(nativeSaveJointImage)(JNIEnv *e, jobject o, jlong h, jobject mainInfo, jobject subList)
{
    if (h == 0 || mainInfo == NULL) return JNI_FALSE;
    joint *j = J(h);
    jstring path = (*e)->GetObjectField(e, mainInfo, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, mainInfo), "mFilePath", "Ljava/lang/String;"));
    if (path == NULL) return JNI_FALSE;
    image out = { j->main.w, j->main.h, malloc((size_t) j->main.w * j->main.h * 4) };
    memcpy(out.px, j->main.px, (size_t) out.w * out.h * 4);
    draw(&out, j->sub.px, j->sub.w, j->sub.h, int_field(e, mainInfo, "mLeft"), int_field(e, mainInfo, "mTop"),
            int_field(e, mainInfo, "mRight"), int_field(e, mainInfo, "mBottom"), 0);
    if (subList != NULL) {
        jclass lc = (*e)->GetObjectClass(e, subList);
        int n = (*e)->CallIntMethod(e, subList, (*e)->GetMethodID(e, lc, "size", "()I"));
        for (int i = 0; i < n; i++) {
            jobject info = (*e)->CallObjectMethod(e, subList, (*e)->GetMethodID(e, lc, "get", "(I)Ljava/lang/Object;"), i);
            jobject buf = (*e)->GetObjectField(e, info, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, info), "mBuffer", "Ljava/nio/ByteBuffer;"));
            const unsigned char *px = buf == NULL ? NULL : (*e)->GetDirectBufferAddress(e, buf);
            draw(&out, px, int_field(e, info, "mWidth"), int_field(e, info, "mHeight"), int_field(e, info, "mLeft"),
                    int_field(e, info, "mTop"), int_field(e, info, "mRight"), int_field(e, info, "mBottom"), 1);
        }
    }
    int r = save_jpeg(e, out.px, out.w, out.h, path);
    free(out.px);
    return r == 0 ? JNI_TRUE : JNI_FALSE;
}
