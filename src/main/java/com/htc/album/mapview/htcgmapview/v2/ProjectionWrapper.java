/*
 * Converts between map coordinates and screen pixel positions for the current map view.
 */
package com.htc.album.mapview.htcgmapview.v2;

import android.graphics.Point;

public interface ProjectionWrapper {

    Point toScreenLocation(LatLngWrapper latLngWrapper);

    LatLngWrapper fromScreenLocation(Point position);
}
