/*
 * Adapts an AMap LatLng to the LatLngWrapper interface, so shared map code can read latitude and
 * longitude without AMap types; instances come only from create.
 */
package com.htc.album.mapview.htcgmapview.v2.amap;

import com.amap.api.maps.model.LatLng;
import com.htc.album.mapview.htcgmapview.v2.LatLngWrapper;

public class AMapLatLngWrapper implements LatLngWrapper {
    private final LatLng mLatLng;

    private AMapLatLngWrapper(double latitude, double longitude) {
        mLatLng = new LatLng(latitude, longitude);
    }

    /**
     * Copies the coordinates into a fresh LatLng instead of keeping the caller's object; a null
     * argument throws NullPointerException.
     */
    private AMapLatLngWrapper(LatLng latLng) {
        this(latLng.latitude, latLng.longitude);
    }

    @Override
    public double getLatitude() {
        return mLatLng.latitude;
    }

    @Override
    public double getLongitude() {
        return mLatLng.longitude;
    }

    public static AMapLatLngWrapper create(LatLng latLng) {
        return new AMapLatLngWrapper(latLng);
    }
}
