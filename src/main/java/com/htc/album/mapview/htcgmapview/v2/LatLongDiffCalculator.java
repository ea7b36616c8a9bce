/*
 * Measures how much latitude and longitude one thumbnail covers around a point under the current
 * projection. calculateLatLongDiffByDynamicProjection must run first: the getters only return what
 * the last call stored, and they return zero before any call.
 */
package com.htc.album.mapview.htcgmapview.v2;

import android.graphics.Point;

public class LatLongDiffCalculator {

    private double[][]  mPositiveLatitudePerPixel = null;
    private double[][]  mNegativeLatitudePerPixel = null;
    private double[]    LONGITUDE_PER_PIXEL = null;

    private double mLatDiff;
    private double mLongDiff;

    public LatLongDiffCalculator() {

        mPositiveLatitudePerPixel = MapViewConstants.XXHDPI_LATITUDE_PER_PIXEL;
        mNegativeLatitudePerPixel = MapViewConstants.XXHDPI_LATITUDE_PER_PIXEL_NEGATIVE;
        LONGITUDE_PER_PIXEL = MapViewConstants.XXHDPI_LONGITUDE_PER_PIXEL;

    }

    public double getLatDiff(){
        return mLatDiff;
    }

    public double getLongDiff(){
        return mLongDiff;
    }

    public void calculateLatLongDiffByDynamicProjection(ProjectionWrapper projection, HtcGMapGeoPoint gpt,
                                                        int thumbnailImageWidth, int thumbnailImageHeight){
        final double latitude = gpt.getLatitude();
        final double longitude = gpt.getLongitude();
        Point ptTmp = projection.toScreenLocation(gpt);
        Point positionPixel = new Point();
        // The probe pixel moves one thumbnail width west for positive longitude (east otherwise),
        // and one height down for positive latitude (up otherwise). For example, a point at lat
        // 30, long 120 on screen (500,400) with a 100x80 thumbnail probes (400,480).
        positionPixel.x = ptTmp.x + ((longitude > 0) ? (-thumbnailImageWidth) : thumbnailImageWidth);
        positionPixel.y = ptTmp.y + ((latitude > 0) ? (thumbnailImageHeight) : (-thumbnailImageHeight));

        LatLngWrapper range = projection.fromScreenLocation(positionPixel);
        final double latDiff = Math.abs(latitude - range.getLatitude());
        final double longDiff = Math.abs(longitude - range.getLongitude());

        mLatDiff = latDiff;
        mLongDiff = longDiff;
    }
}
