// Stand-in for Google Maps API v1 (com.google.android.maps): a layer drawn over the map that takes taps and touches.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }

    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }

    /** Draws the drawable with its bounds' origin moved to (x, y); the shadow pass draws nothing. */
    protected static void drawAt(Canvas canvas, Drawable drawable, int x, int y, boolean shadow) {
        if (shadow) return;
        canvas.save();
        canvas.translate(x, y);
        drawable.draw(canvas);
        canvas.restore();
    }
}
