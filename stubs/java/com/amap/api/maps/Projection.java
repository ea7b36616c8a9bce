// Stand-in for the AMap SDK (com.amap.api): a Web Mercator projection of one camera position onto the view.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

public final class Projection {
    private final double mCx, mCy, mWorld;
    private final int mWidth, mHeight;

    Projection(LatLng center, float zoom, int width, int height) {
        mWorld = 256 * Math.pow(2, zoom);
        mCx = worldX(center.longitude);
        mCy = worldY(center.latitude);
        mWidth = width;
        mHeight = height;
    }

    private double worldX(double lon) {
        return (lon + 180) / 360 * mWorld;
    }

    private double worldY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * mWorld;
    }

    public Point toScreenLocation(LatLng p) {
        return new Point((int) Math.round(worldX(p.longitude) - mCx + mWidth / 2.0),
                (int) Math.round(worldY(p.latitude) - mCy + mHeight / 2.0));
    }

    public LatLng fromScreenLocation(Point p) {
        double wx = mCx + p.x - mWidth / 2.0;
        double wy = mCy + p.y - mHeight / 2.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / mWorld))));
        return new LatLng(lat, wx / mWorld * 360 - 180);
    }

    /**
     * Only the bounds are filled, from the view's top-left and bottom-right corners, where the
     * AMap SDK's region also gives four corner points.
     */
    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(LatLngBounds.builder().include(fromScreenLocation(new Point(0, 0)))
                .include(fromScreenLocation(new Point(mWidth, mHeight))).build());
    }
}
