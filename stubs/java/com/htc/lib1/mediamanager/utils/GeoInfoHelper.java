// Stand-in for the HTC media manager client library's GeoInfoHelper (com.htc.lib1.mediamanager.utils): latitude/longitude checks and a search box around a point.
package com.htc.lib1.mediamanager.utils;

public class GeoInfoHelper {
    /** The box's margin: about one kilometre, in degrees of latitude. */
    private static final double MARGIN_DEGREES = 1.0 / 111.32;

    /** A position is valid inside the earth's ranges and not at 0,0 (the value of "no position"). */
    public static boolean isValidateLatLng(double latitude, double longitude) {
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) {
            return false;
        }
        if (latitude == 0 && longitude == 0) {
            return false;
        }
        return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }

    public static double getMaxLatitude(double latitude) {
        return Math.min(90, latitude + MARGIN_DEGREES);
    }

    public static double getMinLatitude(double latitude) {
        return Math.max(-90, latitude - MARGIN_DEGREES);
    }

    public static double getMaxLongitude(double latitude, double longitude) {
        return Math.min(180, longitude + longitudeMargin(latitude));
    }

    public static double getMinLongitude(double latitude, double longitude) {
        return Math.max(-180, longitude - longitudeMargin(latitude));
    }

    private static double longitudeMargin(double latitude) {
        double cos = Math.cos(Math.toRadians(Math.min(89, Math.abs(latitude))));
        return MARGIN_DEGREES / cos;
    }
}
