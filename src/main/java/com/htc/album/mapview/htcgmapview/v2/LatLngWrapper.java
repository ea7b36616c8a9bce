/*
 * Read-only latitude and longitude pair passed to and returned by ProjectionWrapper.
 */
package com.htc.album.mapview.htcgmapview.v2;

public interface LatLngWrapper {

    double getLatitude();

    double getLongitude();
}
