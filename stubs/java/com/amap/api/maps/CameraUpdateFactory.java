// Stand-in for the AMap SDK (com.amap.api): makes camera changes.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition from, Projection projection) {
                return new CameraPosition(target, zoom);
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition from, Projection projection) {
                return new CameraPosition(target, from.zoom);
            }
        };
    }

    /**
     * The zoom is used as given, with no clamping to the map's zoom range as the AMap SDK applies.
     */
    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition from, Projection projection) {
                return new CameraPosition(from.target, zoom);
            }
        };
    }

    /** Moves the centre by (x, y) screen pixels. */
    public static CameraUpdate scrollBy(final float x, final float y) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition from, Projection projection) {
                Point c = projection.toScreenLocation(from.target);
                return new CameraPosition(projection.fromScreenLocation(new Point(c.x + (int) x, c.y + (int) y)), from.zoom);
            }
        };
    }
}
