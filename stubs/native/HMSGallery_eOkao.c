/* Stand-in for the face engine library (libHMSGallery_eOkao). It holds the engine's handles and
 * settings and converts images, but finds no faces: every detection succeeds with zero faces, and
 * parts detection on a face that was not positioned reports an error. Codes: 0 normal,
 * -3 invalid parameter, -4 no face positioned, -7 invalid handle. */
#include <stdlib.h>
#include <stdint.h>
#include <string.h>
#include "com_ixdadex_okao_Common.h"
#include "com_ixdadex_okao_FaceDetection.h"
#include "com_ixdadex_okao_FaceDetectionResult.h"
#include "com_ixdadex_okao_FacePartsDetection.h"
#include "com_ixdadex_okao_FacePartsDetectionResult.h"
#include "com_ixdadex_okao_Image.h"

#define OK 0
#define ERR_PARAM -3
#define ERR_NOFACE -4
#define ERR_HANDLE -7

typedef struct { int mode, minSize, maxSize; } Detection;
typedef struct { int maxCount, count; } Result;
typedef struct { int positioned, mode, confMode; } Parts;
typedef struct { int found; } PartsResult;
typedef struct { unsigned char *data; int width, height, depth, size; } Img;

static void set_int(JNIEnv *e, jobject holder, int value)
{
    if (holder == NULL) return;
    jclass c = (*e)->GetObjectClass(e, holder);
    jmethodID m = (*e)->GetMethodID(e, c, "setIntValue", "(I)V");
    (*e)->CallVoidMethod(e, holder, m, value);
}

static void set_point(JNIEnv *e, jobject p, int x, int y)
{
    if (p == NULL) return;
    jclass c = (*e)->GetObjectClass(e, p);
    (*e)->SetIntField(e, p, (*e)->GetFieldID(e, c, "x", "I"), x);
    (*e)->SetIntField(e, p, (*e)->GetFieldID(e, c, "y", "I"), y);
}

static jint version(JNIEnv *e, jobject major, jobject minor) { set_int(e, major, 1); set_int(e, minor, 0); return OK; }

/* ---- Common ---- */
JNIEXPORT jint JNICALL Java_com_ixdadex_okao_Common_setWMemoryArea(JNIEnv *e, jclass c, jint s) { return s > 0 ? OK : ERR_PARAM; }
JNIEXPORT jint JNICALL Java_com_ixdadex_okao_Common_freeWMemoryArea(JNIEnv *e, jclass c) { return OK; }
JNIEXPORT jint JNICALL Java_com_ixdadex_okao_Common_setBMemoryArea(JNIEnv *e, jclass c, jint s) { return s > 0 ? OK : ERR_PARAM; }
JNIEXPORT jint JNICALL Java_com_ixdadex_okao_Common_freeBMemoryArea(JNIEnv *e, jclass c) { return OK; }
JNIEXPORT jint JNICALL Java_com_ixdadex_okao_Common_getVersion(JNIEnv *e, jclass c, jobject a, jobject b) { return version(e, a, b); }

/* Luminance of each pixel; bpp bytes a pixel with blue, green, red at offsets ob, og, or. */
static jint to_gray(JNIEnv *e, jbyteArray src, jint w, jint h, jbyteArray dst, int bpp, int or, int og, int ob)
{
    if (src == NULL || dst == NULL || w <= 0 || h <= 0 || (*e)->GetArrayLength(e, src) < w * h * bpp || (*e)->GetArrayLength(e, dst) < w * h) return ERR_PARAM;
    jbyte *s = (*e)->GetByteArrayElements(e, src, NULL);
    jbyte *d = (*e)->GetByteArrayElements(e, dst, NULL);
    for (int i = 0; i < w * h; i++) {
        unsigned char *p = (unsigned char *) s + i * bpp;
        d[i] = (jbyte) ((299 * p[or] + 587 * p[og] + 114 * p[ob]) / 1000);
    }
    (*e)->ReleaseByteArrayElements(e, src, s, JNI_ABORT);
    (*e)->ReleaseByteArrayElements(e, dst, d, 0);
    return OK;
}

JNIEXPORT jint JNICALL Java_com_ixdadex_okao_Common_convertImgBGRtoGRAY(JNIEnv *e, jclass c, jbyteArray s, jint w, jint h, jbyteArray d) { return to_gray(e, s, w, h, d, 3, 2, 1, 0); }
JNIEXPORT jint JNICALL Java_com_ixdadex_okao_Common_convertImgRGBALPHAtoGRAY(JNIEnv *e, jclass c, jbyteArray s, jint w, jint h, jbyteArray d) { return to_gray(e, s, w, h, d, 4, 0, 1, 2); }

/* Corners of a face square of side nSize around ptCenter, turned by nAngle degrees. */
JNIEXPORT jint JNICALL Java_com_ixdadex_okao_Common_getRectangleFromInfo(JNIEnv *e, jclass c, jobject info, jobject lt, jobject rt, jobject lb, jobject rb)
{
    if (info == NULL) return ERR_PARAM;
    jclass ic = (*e)->FindClass(e, "com/ixdadex/okao/DetectionInfo");
    jobject center = (*e)->GetObjectField(e, info, (*e)->GetFieldID(e, ic, "ptCenter", "Lcom/ixdadex/okao/Point;"));
    int size = (*e)->GetIntField(e, info, (*e)->GetFieldID(e, ic, "nSize", "I"));
    int angle = (*e)->GetIntField(e, info, (*e)->GetFieldID(e, ic, "nAngle", "I"));
    if (center == NULL) return ERR_PARAM;
    jclass pc = (*e)->GetObjectClass(e, center);
    int cx = (*e)->GetIntField(e, center, (*e)->GetFieldID(e, pc, "x", "I"));
    int cy = (*e)->GetIntField(e, center, (*e)->GetFieldID(e, pc, "y", "I"));
    /* integer rotation for the right angles; other angles count as upright */
    int h = size / 2, ux = h, uy = 0, vx = 0, vy = h;
    switch (((angle % 360) + 360) % 360) {
    case 90: ux = 0; uy = h; vx = -h; vy = 0; break;
    case 180: ux = -h; vy = -h; break;
    case 270: ux = 0; uy = -h; vx = h; vy = 0; break;
    }
    set_point(e, lt, cx - ux - vx, cy - uy - vy);
    set_point(e, rt, cx + ux - vx, cy + uy - vy);
    set_point(e, lb, cx - ux + vx, cy - uy + vy);
    set_point(e, rb, cx + ux + vx, cy + uy + vy);
    return OK;
}

/* ---- FaceDetection ---- */
JNIEXPORT jlong JNICALL Java_com_ixdadex_okao_FaceDetection_createDetection(JNIEnv *e, jobject o)
{
    Detection *d = calloc(1, sizeof(Detection));
    d->minSize = 40; d->maxSize = 8192;
    return (jlong) (intptr_t) d;
}

JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FaceDetection_deleteDetection(JNIEnv *e, jobject o, jlong h)
{
    if (h == 0) return ERR_HANDLE;
    free((void *) (intptr_t) h);
    return OK;
}

JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FaceDetection_getFaceDetection(JNIEnv *e, jobject o, jlong h, jbyteArray buf, jint w, jint hgt, jint format, jlong res)
{
    if (h == 0 || res == 0) return ERR_HANDLE;
    if (buf == NULL || w <= 0 || hgt <= 0 || (*e)->GetArrayLength(e, buf) < w * hgt) return ERR_PARAM;
    ((Result *) (intptr_t) res)->count = 0;
    return OK;
}

JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FaceDetection_faceDetectionFromImgHandle(JNIEnv *e, jobject o, jlong h, jlong img, jint dir, jlong res)
{
    if (h == 0 || img == 0 || res == 0) return ERR_HANDLE;
    ((Result *) (intptr_t) res)->count = 0;
    return OK;
}

JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FaceDetection_setMode(JNIEnv *e, jobject o, jlong h, jint m) { if (h == 0) return ERR_HANDLE; ((Detection *) (intptr_t) h)->mode = m; return OK; }
JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FaceDetection_getMode(JNIEnv *e, jobject o, jlong h, jobject m) { if (h == 0) return ERR_HANDLE; set_int(e, m, ((Detection *) (intptr_t) h)->mode); return OK; }

JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FaceDetection_setFaceSizeRange(JNIEnv *e, jobject o, jlong h, jint min, jint max)
{
    if (h == 0) return ERR_HANDLE;
    if (min <= 0 || max < min) return ERR_PARAM;
    Detection *d = (Detection *) (intptr_t) h;
    d->minSize = min; d->maxSize = max;
    return OK;
}

JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FaceDetection_getFaceSizeRange(JNIEnv *e, jobject o, jlong h, jobject min, jobject max)
{
    if (h == 0) return ERR_HANDLE;
    Detection *d = (Detection *) (intptr_t) h;
    set_int(e, min, d->minSize); set_int(e, max, d->maxSize);
    return OK;
}

JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FaceDetection_getVersion(JNIEnv *e, jclass c, jobject a, jobject b) { return version(e, a, b); }

/* ---- FaceDetectionResult ---- */
JNIEXPORT jlong JNICALL Java_com_ixdadex_okao_FaceDetectionResult_createResult(JNIEnv *e, jobject o, jint max, jint mode)
{
    if (max <= 0) return 0;
    Result *r = calloc(1, sizeof(Result));
    r->maxCount = max;
    return (jlong) (intptr_t) r;
}

JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FaceDetectionResult_getFaceCount(JNIEnv *e, jobject o, jlong h, jobject count) { if (h == 0) return ERR_HANDLE; set_int(e, count, ((Result *) (intptr_t) h)->count); return OK; }

JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FaceDetectionResult_getFaceInfo(JNIEnv *e, jobject o, jlong h, jint i, jobject a, jobject b, jobject c, jobject d)
{
    if (h == 0) return ERR_HANDLE;
    return i < 0 || i >= ((Result *) (intptr_t) h)->count ? ERR_PARAM : OK;
}

JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FaceDetectionResult_getFaceInfoEx(JNIEnv *e, jobject o, jlong h, jint i, jobject a, jobject b, jobject c, jobject d, jobject p, jobject r, jobject s)
{
    return Java_com_ixdadex_okao_FaceDetectionResult_getFaceInfo(e, o, h, i, a, b, c, d);
}

JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FaceDetectionResult_lockID(JNIEnv *e, jobject o, jlong h, jint id) { return h == 0 ? ERR_HANDLE : OK; }
JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FaceDetectionResult_clearResult(JNIEnv *e, jobject o, jlong h) { if (h == 0) return ERR_HANDLE; ((Result *) (intptr_t) h)->count = 0; return OK; }
JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FaceDetectionResult_deleteResult(JNIEnv *e, jobject o, jlong h) { if (h == 0) return ERR_HANDLE; free((void *) (intptr_t) h); return OK; }

/* ---- FacePartsDetection ---- */
JNIEXPORT jlong JNICALL Java_com_ixdadex_okao_FacePartsDetection_PT_1CreateHandle(JNIEnv *e, jobject o) { return (jlong) (intptr_t) calloc(1, sizeof(Parts)); }
JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FacePartsDetection_PT_1DeleteHandle(JNIEnv *e, jobject o, jlong h) { if (h == 0) return ERR_HANDLE; free((void *) (intptr_t) h); return OK; }

/* Positions the parts search on the result's first face; a result without faces leaves it unset. */
JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FacePartsDetection_PT_1SetPositionFromHandle(JNIEnv *e, jobject o, jlong h, jlong res, jint mode)
{
    if (h == 0 || res == 0) return ERR_HANDLE;
    int faces = ((Result *) (intptr_t) res)->count;
    ((Parts *) (intptr_t) h)->positioned = faces > 0;
    return faces > 0 ? OK : ERR_NOFACE;
}

JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FacePartsDetection_PT_1DetectPoint(JNIEnv *e, jobject o, jlong h, jbyteArray img, jint w, jint hgt, jlong res)
{
    if (h == 0 || res == 0) return ERR_HANDLE;
    if (img == NULL || w <= 0 || hgt <= 0) return ERR_PARAM;
    ((PartsResult *) (intptr_t) res)->found = 0;
    return ((Parts *) (intptr_t) h)->positioned ? OK : ERR_NOFACE;
}

JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FacePartsDetection_PT_1GetVersion(JNIEnv *e, jclass c, jobject a, jobject b) { return version(e, a, b); }
JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FacePartsDetection_getPtVersion(JNIEnv *e, jclass c, jobject a, jobject b) { return version(e, a, b); }

/* ---- FacePartsDetectionResult ---- */
JNIEXPORT jlong JNICALL Java_com_ixdadex_okao_FacePartsDetectionResult_createResult(JNIEnv *e, jobject o) { return (jlong) (intptr_t) calloc(1, sizeof(PartsResult)); }

/* No part is ever found: the point is FEATURE_NO_POINT (-1, -1) with confidence 0. */
JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FacePartsDetectionResult_getPoint(JNIEnv *e, jobject o, jlong h, jint kind, jobject pt, jobject conf)
{
    if (h == 0) return ERR_HANDLE;
    if (kind < 0 || kind >= 12) return ERR_PARAM;
    set_point(e, pt, -1, -1);
    set_int(e, conf, 0);
    return OK;
}

JNIEXPORT jint JNICALL Java_com_ixdadex_okao_FacePartsDetectionResult_deleteResult(JNIEnv *e, jobject o, jlong h) { if (h == 0) return ERR_HANDLE; free((void *) (intptr_t) h); return OK; }

/* ---- Image ---- */
static int bytes_per_pixel(int depth) { switch (depth) { case 1: return 1; case 2: return 2; case 3: return 3; case 4: return 4; default: return 0; } }

JNIEXPORT jlong JNICALL Java_com_ixdadex_okao_Image_CreateImage(JNIEnv *e, jobject o, jbyteArray buf, jint w, jint h, jint depth)
{
    int size = depth == 5 ? w * h * 3 / 2 : w * h * bytes_per_pixel(depth);
    if (buf == NULL || w <= 0 || h <= 0 || size <= 0 || (*e)->GetArrayLength(e, buf) < size) return 0;
    Img *img = calloc(1, sizeof(Img));
    img->data = malloc(size);
    (*e)->GetByteArrayRegion(e, buf, 0, size, (jbyte *) img->data);
    img->width = w; img->height = h; img->depth = depth; img->size = size;
    return (jlong) (intptr_t) img;
}

JNIEXPORT jint JNICALL Java_com_ixdadex_okao_Image_DeleteImageData(JNIEnv *e, jobject o, jlong h)
{
    if (h == 0) return ERR_HANDLE;
    Img *img = (Img *) (intptr_t) h;
    free(img->data); free(img);
    return OK;
}

JNIEXPORT jint JNICALL Java_com_ixdadex_okao_Image_GetImageData(JNIEnv *e, jobject o, jlong h, jbyteArray out)
{
    if (h == 0) return ERR_HANDLE;
    Img *img = (Img *) (intptr_t) h;
    if (out == NULL || (*e)->GetArrayLength(e, out) < img->size) return ERR_PARAM;
    (*e)->SetByteArrayRegion(e, out, 0, img->size, (jbyte *) img->data);
    return OK;
}
