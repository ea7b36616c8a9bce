/* Stand-in for libjni_gifCreator: writes an animated GIF from RGBA frames. Colours are reduced to
 * a fixed 3-3-2 palette; the image data uses 9-bit LZW codes with a clear code before the table
 * grows, so every pixel is one literal code. */
#include <stdio.h>
#include <stdlib.h>
#include "com_htc_gifCreator_GifCreatorEngine.h"

static unsigned char index332(const unsigned char *p) { return (p[0] & 0xE0) | ((p[1] & 0xE0) >> 3) | (p[2] >> 6); }

/* dest gets the source with each pixel's colour replaced by its palette colour; returns 1. */
JNIEXPORT jint JNICALL Java_com_htc_gifCreator_GifCreatorEngine_covertFullto256(JNIEnv *e, jobject o, jbyteArray src, jbyteArray dst, jint w, jint h)
{
    jsize n = (*e)->GetArrayLength(e, src);
    if (w <= 0 || h <= 0 || n < w * h * 4 || (*e)->GetArrayLength(e, dst) < n) return 0;
    jbyte *s = (*e)->GetByteArrayElements(e, src, NULL);
    jbyte *d = (*e)->GetByteArrayElements(e, dst, NULL);
    for (int i = 0; i < w * h; i++) {
        unsigned char c = index332((unsigned char *) s + i * 4);
        d[i * 4] = (jbyte) ((c & 0xE0) * 255 / 0xE0);
        d[i * 4 + 1] = (jbyte) (((c >> 2) & 7) * 255 / 7);
        d[i * 4 + 2] = (jbyte) ((c & 3) * 255 / 3);
        d[i * 4 + 3] = s[i * 4 + 3];
    }
    (*e)->ReleaseByteArrayElements(e, src, s, JNI_ABORT);
    (*e)->ReleaseByteArrayElements(e, dst, d, 0);
    return 1;
}

typedef struct { FILE *f; unsigned char block[255]; int len; unsigned long acc; int bits; } Out;

static void put_byte(Out *o, unsigned char b) { o->block[o->len++] = b; if (o->len == 255) { fputc(255, o->f); fwrite(o->block, 1, 255, o->f); o->len = 0; } }
static void put_code(Out *o, int code) { o->acc |= (unsigned long) code << o->bits; o->bits += 9; while (o->bits >= 8) { put_byte(o, o->acc & 0xFF); o->acc >>= 8; o->bits -= 8; } }

static void put_frame(FILE *f, const unsigned char *rgba, int w, int h, int delay)
{
    unsigned char gce[] = { 0x21, 0xF9, 4, 0, delay & 0xFF, delay >> 8, 0, 0 };
    fwrite(gce, 1, sizeof gce, f);
    unsigned char desc[] = { 0x2C, 0, 0, 0, 0, w & 0xFF, w >> 8, h & 0xFF, h >> 8, 0, 8 };
    fwrite(desc, 1, sizeof desc, f);
    Out o = { f, {0}, 0, 0, 0 };
    int run = 0;
    put_code(&o, 256);
    for (int i = 0; i < w * h; i++) {
        if (run == 254) { put_code(&o, 256); run = 0; }
        put_code(&o, index332(rgba + i * 4));
        run++;
    }
    put_code(&o, 257);
    if (o.bits > 0) put_byte(&o, o.acc & 0xFF);
    if (o.len > 0) { fputc(o.len, f); fwrite(o.block, 1, o.len, f); }
    fputc(0, f);
}

/* Writes frameNum frames of width x height RGBA to the path, each shown fDuration seconds,
 * looping forever. Fails on bad sizes, short frames or an unwritable path. */
JNIEXPORT jboolean JNICALL Java_com_htc_gifCreator_GifCreatorEngine_gifCreate(JNIEnv *e, jobject o, jobjectArray frames, jint w, jint h, jint n, jstring path, jfloat duration)
{
    if (frames == NULL || path == NULL || w <= 0 || h <= 0 || w > 65535 || h > 65535 || n <= 0 || (*e)->GetArrayLength(e, frames) < n) return JNI_FALSE;
    const char *p = (*e)->GetStringUTFChars(e, path, NULL);
    FILE *f = fopen(p, "wb");
    (*e)->ReleaseStringUTFChars(e, path, p);
    if (f == NULL) return JNI_FALSE;
    unsigned char header[] = { 'G', 'I', 'F', '8', '9', 'a', w & 0xFF, w >> 8, h & 0xFF, h >> 8, 0xF7, 0, 0 };
    fwrite(header, 1, sizeof header, f);
    for (int c = 0; c < 256; c++) {
        fputc((c & 0xE0) * 255 / 0xE0, f); fputc(((c >> 2) & 7) * 255 / 7, f); fputc((c & 3) * 255 / 3, f);
    }
    unsigned char loop[] = { 0x21, 0xFF, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1, 0, 0, 0 };
    fwrite(loop, 1, sizeof loop, f);
    int delay = (int) (duration * 100 + 0.5f);
    int ok = 1;
    for (int i = 0; i < n && ok; i++) {
        jbyteArray frame = (*e)->GetObjectArrayElement(e, frames, i);
        if (frame == NULL || (*e)->GetArrayLength(e, frame) < w * h * 4) { ok = 0; break; }
        jbyte *px = (*e)->GetByteArrayElements(e, frame, NULL);
        put_frame(f, (unsigned char *) px, w, h, delay);
        (*e)->ReleaseByteArrayElements(e, frame, px, JNI_ABORT);
    }
    fputc(0x3B, f);
    fclose(f);
    return ok ? JNI_TRUE : JNI_FALSE;
}
