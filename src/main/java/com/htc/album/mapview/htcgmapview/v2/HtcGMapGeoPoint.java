/*
 * Mutable map point that normalizes its coordinates on every set: latitude is clamped to ±80 and
 * longitude wrapped into [-180, 180]. Each instance takes the next ID from a static counter at
 * construction. Natural ordering compares IDs first, so it follows creation order rather than
 * position.
 */
package com.htc.album.mapview.htcgmapview.v2;

public class HtcGMapGeoPoint implements LatLngWrapper, Comparable<HtcGMapGeoPoint> {

    private static int ms_nCurrentObjectID = 0;

    private double mLatitude;
    private double mLongitude;

    int m_nObjID = ms_nCurrentObjectID++;

    public HtcGMapGeoPoint(double fLatitude, double fLongitude) {
        setLocation(fLatitude, fLongitude);
    }

    @Override
    public final double getLatitude() {
        return mLatitude;
    }

    @Override
    public final double getLongitude() {
        return mLongitude;
    }

    public final HtcGMapGeoPoint setLocation(double fLatitude, double fLongitude) {
        if (fLatitude < -80) {
            fLatitude = -80; // Projection only between +-80 degree
        }
        if (fLatitude > 80) {
            fLatitude = 80; // Projection only between +-80 degree
        }
        // The loops handle any multiple of 360: -540 becomes -180 and 370 becomes 10, while
        // exactly ±180 is kept as is.
        while (fLongitude < -180.0) {
            fLongitude += 360.0;
        }
        while (fLongitude > 180.0) {
            fLongitude -= 360.0;
        }

        mLatitude = fLatitude;
        mLongitude = fLongitude;

        return this;
    }

    @Override
    public int compareTo(HtcGMapGeoPoint another) {
        // Coordinates only decide the order between instances that share an ID.
        if (m_nObjID > another.m_nObjID) {
            return 1;
        }
        if (m_nObjID < another.m_nObjID) {
            return -1;
        }
        if (mLatitude > another.mLatitude) {
            return 1;
        }
        if (mLatitude < another.mLatitude) {
            return -1;
        }
        if (mLongitude > another.mLongitude) {
            return 1;
        }
        if (mLongitude < another.mLongitude) {
            return -1;
        }
        return 0;
    }
}
