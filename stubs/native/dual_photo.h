/* Shared by the dual-lens stand-ins (dual-lens engine, depth map, bokeh, joint, duo share): a photo's HTC
 * marks, read through the HtcExifInterface stand-in (the EXIF ImageDescription's NAME=value pairs, README),
 * its pixels, decoded by the platform's BitmapFactory and kept in the platform's bitmap byte order (RGBA on a
 * phone, what Bitmap.copyPixelsFromBuffer reads back), and its depth, computed in the plainest way: the
 * luminance, (r + 2g + b) / 4, so light parts count as near. The dual-lens engine's handle is a dual_photo
 * pointer, which the bokeh engine is handed as hDual. */
#ifndef DUAL_PHOTO_H
#define DUAL_PHOTO_H
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int w, h;
    unsigned char *rgba;  /* w * h * 4 */
    unsigned char *depth; /* w * h */
} dual_photo;

/* The photo's mark NAME as an int, or dflt when it has none or cannot be read. */
static int htc_mark(JNIEnv *e, jstring path, const char *name, int dflt)
{
    if (path == NULL) return dflt;
    jclass c = (*e)->FindClass(e, "com/htc/lib1/media/HtcExifInterface");
    if (c == NULL) { (*e)->ExceptionClear(e); return dflt; }
    jobject exif = (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "(Ljava/lang/String;)V"), path);
    int v = dflt;
    if (exif != NULL && !(*e)->ExceptionCheck(e)) {
        jstring n = (*e)->NewStringUTF(e, name);
        v = (*e)->CallIntMethod(e, exif, (*e)->GetMethodID(e, c, "getAttributeInt", "(Ljava/lang/String;I)I"), n, (jint) dflt);
    }
    if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionClear(e); v = dflt; }
    return v;
}

/* The bitmap's bytes in the platform's order (copyPixelsToBuffer), malloc'd, or NULL. */
static unsigned char *bitmap_bytes(JNIEnv *e, jobject bmp, int *w, int *h)
{
    jclass bc = (*e)->GetObjectClass(e, bmp);
    *w = (*e)->CallIntMethod(e, bmp, (*e)->GetMethodID(e, bc, "getWidth", "()I"));
    *h = (*e)->CallIntMethod(e, bmp, (*e)->GetMethodID(e, bc, "getHeight", "()I"));
    if (*w <= 0 || *h <= 0) return NULL;
    jbyteArray arr = (*e)->NewByteArray(e, *w * *h * 4);
    jclass buf = (*e)->FindClass(e, "java/nio/ByteBuffer");
    jobject wrap = (*e)->CallStaticObjectMethod(e, buf, (*e)->GetStaticMethodID(e, buf, "wrap", "([B)Ljava/nio/ByteBuffer;"), arr);
    (*e)->CallVoidMethod(e, bmp, (*e)->GetMethodID(e, bc, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V"), wrap);
    if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionClear(e); return NULL; }
    unsigned char *px = malloc((size_t) *w * *h * 4);
    (*e)->GetByteArrayRegion(e, arr, 0, *w * *h * 4, (jbyte *) px);
    return px;
}

/* The photo decoded (ARGB_8888) with its depth, or NULL when it does not decode. */
static dual_photo *dual_photo_load(JNIEnv *e, jstring path)
{
    if (path == NULL) return NULL;
    jclass f = (*e)->FindClass(e, "android/graphics/BitmapFactory");
    jobject bmp = (*e)->CallStaticObjectMethod(e, f, (*e)->GetStaticMethodID(e, f, "decodeFile",
            "(Ljava/lang/String;)Landroid/graphics/Bitmap;"), path);
    if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionClear(e); return NULL; }
    if (bmp == NULL) return NULL;
    int w, h;
    unsigned char *px = bitmap_bytes(e, bmp, &w, &h);
    if (px == NULL) return NULL;
    dual_photo *p = calloc(1, sizeof(dual_photo));
    p->w = w; p->h = h; p->rgba = px;
    p->depth = malloc((size_t) w * h);
    for (int i = 0; i < w * h; i++) p->depth[i] = (px[i * 4] + 2 * px[i * 4 + 1] + px[i * 4 + 2]) / 4;
    return p;
}

static void dual_photo_free(dual_photo *p)
{
    if (p == NULL) return;
    free(p->rgba); free(p->depth); free(p);
}

/* A new byte array holding n bytes. */
static jbyteArray byte_array(JNIEnv *e, const unsigned char *b, int n)
{
    if (b == NULL || n <= 0) return NULL;
    jbyteArray a = (*e)->NewByteArray(e, n);
    (*e)->SetByteArrayRegion(e, a, 0, n, (const jbyte *) b);
    return a;
}

/* Nearest-neighbour scale of w x h pixels of bpp bytes to dw x dh, malloc'd. */
static unsigned char *scale_px(const unsigned char *src, int w, int h, int bpp, int dw, int dh)
{
    unsigned char *d = malloc((size_t) dw * dh * bpp);
    for (int y = 0; y < dh; y++)
        for (int x = 0; x < dw; x++)
            memcpy(d + ((size_t) y * dw + x) * bpp, src + ((size_t) (y * h / dh) * w + x * w / dw) * bpp, bpp);
    return d;
}

/* An ARGB_8888 bitmap made from bytes in the platform's order. */
static jobject bitmap_of(JNIEnv *e, const unsigned char *px, int w, int h)
{
    jclass bc = (*e)->FindClass(e, "android/graphics/Bitmap");
    jclass cc = (*e)->FindClass(e, "android/graphics/Bitmap$Config");
    jobject argb = (*e)->GetStaticObjectField(e, cc, (*e)->GetStaticFieldID(e, cc, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jobject bmp = (*e)->CallStaticObjectMethod(e, bc, (*e)->GetStaticMethodID(e, bc, "createBitmap",
            "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), w, h, argb);
    jclass buf = (*e)->FindClass(e, "java/nio/ByteBuffer");
    jobject wrap = (*e)->CallStaticObjectMethod(e, buf, (*e)->GetStaticMethodID(e, buf, "wrap", "([B)Ljava/nio/ByteBuffer;"),
            byte_array(e, px, w * h * 4));
    (*e)->CallVoidMethod(e, bmp, (*e)->GetMethodID(e, bc, "copyPixelsFromBuffer", "(Ljava/nio/Buffer;)V"), wrap);
    return bmp;
}

/* Writes the pixels as a JPEG file; 0 on success, -1 on failure. */
static int save_jpeg(JNIEnv *e, const unsigned char *px, int w, int h, jstring path)
{
    jobject bmp = bitmap_of(e, px, w, h);
    jclass fc = (*e)->FindClass(e, "java/io/FileOutputStream");
    jobject out = (*e)->NewObject(e, fc, (*e)->GetMethodID(e, fc, "<init>", "(Ljava/lang/String;)V"), path);
    if ((*e)->ExceptionCheck(e) || out == NULL) { (*e)->ExceptionClear(e); return -1; }
    jclass fmt = (*e)->FindClass(e, "android/graphics/Bitmap$CompressFormat");
    jobject jpeg = (*e)->GetStaticObjectField(e, fmt, (*e)->GetStaticFieldID(e, fmt, "JPEG", "Landroid/graphics/Bitmap$CompressFormat;"));
    jboolean ok = (*e)->CallBooleanMethod(e, bmp, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, bmp), "compress",
            "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z"), jpeg, 95, out);
    (*e)->CallVoidMethod(e, out, (*e)->GetMethodID(e, fc, "close", "()V"));
    if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionClear(e); return -1; }
    return ok ? 0 : -1;
}

/* The photo blurred where its depth is far from the focus depth: each pixel is the mean of a square whose
 * half-side grows with |depth - focus| (up to radius_max pixels), from a summed-area table. */
static unsigned char *bokeh_blur(const dual_photo *p, int focus_depth, int radius_max)
{
    int w = p->w, h = p->h;
    double *sum = calloc((size_t) (w + 1) * (h + 1) * 4, sizeof(double));
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++)
            for (int c = 0; c < 4; c++)
                sum[(((size_t) (y + 1) * (w + 1)) + x + 1) * 4 + c] = p->rgba[((size_t) y * w + x) * 4 + c]
                        + sum[(((size_t) y * (w + 1)) + x + 1) * 4 + c] + sum[(((size_t) (y + 1) * (w + 1)) + x) * 4 + c]
                        - sum[(((size_t) y * (w + 1)) + x) * 4 + c];
    unsigned char *out = malloc((size_t) w * h * 4);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            int r = abs(p->depth[(size_t) y * w + x] - focus_depth) * radius_max / 255;
            int x0 = x - r < 0 ? 0 : x - r, x1 = x + r >= w ? w - 1 : x + r;
            int y0 = y - r < 0 ? 0 : y - r, y1 = y + r >= h ? h - 1 : y + r;
            double n = (double) (x1 - x0 + 1) * (y1 - y0 + 1);
            for (int c = 0; c < 4; c++) {
                double s = sum[(((size_t) (y1 + 1) * (w + 1)) + x1 + 1) * 4 + c] - sum[(((size_t) y0 * (w + 1)) + x1 + 1) * 4 + c]
                        - sum[(((size_t) (y1 + 1) * (w + 1)) + x0) * 4 + c] + sum[(((size_t) y0 * (w + 1)) + x0) * 4 + c];
                out[((size_t) y * w + x) * 4 + c] = (unsigned char) (s / n + 0.5);
            }
        }
    free(sum);
    return out;
}
#endif
