/*
 * Wraps the native geo calls; each wrapper synchronizes on the shared static geolocker, so init,
 * lookup and uninit never overlap across threads or instances.
 */
package com.htc.inteabm.geoinfo;

public class GeoinfoJNI {
	public final static Integer geolocker = 1;
	public static native void nativeGeoCityInitData(String path);
	public static native int nativeIsGeoDataPrepared();
	public static native int[] nativeGetGeoinfoByGIS(int lon, int lat);
	public static native void nativeGeoCityUninitData();
	
	public void GeoCityInit(String path) {
		synchronized(geolocker) {
			nativeGeoCityInitData(path);
		}
	}
	
	public boolean IsGeoDataReady() {
		synchronized(geolocker) {
			// The native side reports readiness as 1; any other value is treated as not ready.
			return (nativeIsGeoDataPrepared() == 1) ? true : false;
		}
	}
	
	public int[] GetGeoinfoByGis(int lon, int lat) {
		synchronized(geolocker) {
			return nativeGetGeoinfoByGIS(lon, lat);
		}
	}
	
	public void GeoCityUninit() {
		synchronized(geolocker) {
			nativeGeoCityUninitData();
		}
	}

}
