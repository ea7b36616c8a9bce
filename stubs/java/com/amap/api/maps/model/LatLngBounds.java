// Stand-in for the AMap SDK (com.amap.api): a latitude/longitude rectangle.
package com.amap.api.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * Longitude is tested as a plain range, so bounds across the 180th meridian hold no points,
     * unlike the AMap SDK.
     */
    public boolean contains(LatLng p) {
        return p.latitude >= southwest.latitude && p.latitude <= northeast.latitude
                && p.longitude >= southwest.longitude && p.longitude <= northeast.longitude;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "southwest=" + southwest + " northeast=" + northeast;
    }

    public static final class Builder {
        private double mSouth = Double.POSITIVE_INFINITY, mNorth = Double.NEGATIVE_INFINITY;
        private double mWest = Double.POSITIVE_INFINITY, mEast = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng p) {
            mSouth = Math.min(mSouth, p.latitude);
            mNorth = Math.max(mNorth, p.latitude);
            mWest = Math.min(mWest, p.longitude);
            mEast = Math.max(mEast, p.longitude);
            return this;
        }

        public LatLngBounds build() {
            return new LatLngBounds(new LatLng(mSouth, mWest), new LatLng(mNorth, mEast));
        }
    }
}
