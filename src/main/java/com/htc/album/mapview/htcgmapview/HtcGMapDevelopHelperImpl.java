/*
 * Holds a weak reference to a map view and implements the empty helper interface, adding no
 * methods.
 */
package com.htc.album.mapview.htcgmapview;

import java.lang.ref.WeakReference;

class HtcGMapDevelopHelperImpl implements HtcGMapDevelopHelper {
	WeakReference<HtcGMapView> m_refMapView = null;

	HtcGMapDevelopHelperImpl(HtcGMapView objMapView) {
		m_refMapView = new WeakReference<HtcGMapView>(objMapView);
	}
	
}
