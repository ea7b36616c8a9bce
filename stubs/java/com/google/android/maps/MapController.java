// Stand-in for Google Maps API v1 (com.google.android.maps): moves and zooms a MapView.
package com.google.android.maps;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mMapView.moveTo(point, mMapView.getZoomLevel());
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    /** Moves at once; the runnable runs on the view's thread after the move, as after an animation. */
    public void animateTo(GeoPoint point, Runnable done) {
        setCenter(point);
        if (done != null) mMapView.post(done);
    }

    public int setZoom(int zoomLevel) {
        mMapView.moveTo(mMapView.getMapCenter(), zoomLevel);
        return mMapView.getZoomLevel();
    }

    public boolean zoomIn() {
        int before = mMapView.getZoomLevel();
        return setZoom(before + 1) != before;
    }

    public boolean zoomOut() {
        int before = mMapView.getZoomLevel();
        return setZoom(before - 1) != before;
    }

    /** Zooms in keeping the map point under (x, y) where it is. */
    public boolean zoomInFixing(int x, int y) {
        GeoPoint fixed = mMapView.getProjection().fromPixels(x, y);
        if (!zoomIn()) return false;
        android.graphics.Point now = mMapView.getProjection().toPixels(fixed, null);
        scrollBy(now.x - x, now.y - y);
        return true;
    }

    public void scrollBy(int x, int y) {
        mMapView.moveTo(mMapView.getProjection().fromPixels(mMapView.getWidth() / 2 + x, mMapView.getHeight() / 2 + y),
                mMapView.getZoomLevel());
    }
}
