/*
 * Declares an empty interface with no methods or constants, so it places no requirements on the
 * types that implement it.
 */
package com.htc.album.mapview.htcgmapview;

public interface GoogleMapsApiHelper {
}
