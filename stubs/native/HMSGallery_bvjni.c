/* Stand-in for the image matrix and city data library (libHMSGallery_bvjni). The city data is the
 * bundled GeoCity file; it holds no cities, so a lookup finds none (NULL). The data counts as
 * prepared once the file could be opened. */
#include <jni.h>
#include <stdio.h>

static int prepared = 0;

JNIEXPORT void JNICALL Java_com_htc_inteabm_geoinfo_GeoinfoJNI_nativeGeoCityInitData(JNIEnv *e, jclass c, jstring path)
{
    if (path == NULL) return;
    const char *p = (*e)->GetStringUTFChars(e, path, NULL);
    FILE *f = fopen(p, "r");
    (*e)->ReleaseStringUTFChars(e, path, p);
    if (f == NULL) return;
    fclose(f);
    prepared = 1;
}

JNIEXPORT jint JNICALL Java_com_htc_inteabm_geoinfo_GeoinfoJNI_nativeIsGeoDataPrepared(JNIEnv *e, jclass c)
{
    return prepared;
}

JNIEXPORT jintArray JNICALL Java_com_htc_inteabm_geoinfo_GeoinfoJNI_nativeGetGeoinfoByGIS(JNIEnv *e, jclass c, jint lon, jint lat)
{
    return NULL;
}

JNIEXPORT void JNICALL Java_com_htc_inteabm_geoinfo_GeoinfoJNI_nativeGeoCityUninitData(JNIEnv *e, jclass c)
{
    prepared = 0;
}
