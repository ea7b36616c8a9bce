/*
 * Converts the app's coordinate wrapper into an AMap LatLng with the same latitude and longitude.
 */
package com.htc.album.mapview.htcgmapview.v2;

import com.amap.api.maps.model.LatLng;

public class LatLngFactory {

    public static LatLng toAMapLatLng(LatLngWrapper latLng){
        return new LatLng(latLng.getLatitude(), latLng.getLongitude());
    }
}
