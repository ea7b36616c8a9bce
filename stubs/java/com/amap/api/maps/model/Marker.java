// Stand-in for the AMap SDK (com.amap.api): a marker on the map.
package com.amap.api.maps.model;

public final class Marker {
    private final MarkerOptions mOptions;
    private final Runnable mOnRemove;

    public Marker(MarkerOptions options, Runnable onRemove) {
        mOptions = options;
        mOnRemove = onRemove;
    }

    public LatLng getPosition() {
        return mOptions.getPosition();
    }

    public BitmapDescriptor getIcon() {
        return mOptions.getIcon();
    }

    public void remove() {
        mOnRemove.run();
    }
}
