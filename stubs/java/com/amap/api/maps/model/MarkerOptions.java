// Stand-in for the AMap SDK (com.amap.api): what a new marker looks like and where it stands.
package com.amap.api.maps.model;

public final class MarkerOptions {
    private LatLng mPosition;
    private BitmapDescriptor mIcon;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }

    /** The plain map view here moves no marker, so a marker's dragging is not kept. */
    public MarkerOptions draggable(boolean draggable) {
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
