// Stand-in for the AMap SDK (com.amap.api): the map controller behind a MapFragment: camera, projection,
// markers and listeners. The map itself draws no tiles.
package com.amap.api.maps;

import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class AMap {
    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final View mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(39.908540, 116.397510), 10);
    private OnMapLoadedListener mOnMapLoaded;
    private OnCameraChangeListener mOnCameraChange;
    private OnMarkerClickListener mOnMarkerClick;

    AMap(View view) {
        mView = view;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener l) {
        mOnMapLoaded = l;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener l) {
        mOnCameraChange = l;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener l) {
        mOnMarkerClick = l;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera.target, mCamera.zoom, mView.getWidth(), mView.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.apply(mCamera, getProjection());
        mView.invalidate();
        if (mOnCameraChange != null) {
            mOnCameraChange.onCameraChange(mCamera);
            mOnCameraChange.onCameraChangeFinish(mCamera);
        }
    }

    /**
     * Jumps at once and reports both the change and its finish before returning, where the AMap
     * SDK animates the move.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker[] marker = new Marker[1];
        marker[0] = new Marker(options, () -> {
            mMarkers.remove(marker[0]);
            mView.invalidate();
        });
        mMarkers.add(marker[0]);
        mView.invalidate();
        return marker[0];
    }

    public void clear() {
        mMarkers.clear();
        mView.invalidate();
    }

    List<Marker> markers() {
        return mMarkers;
    }

    void loaded() {
        if (mOnMapLoaded != null) mOnMapLoaded.onMapLoaded();
    }

    boolean clickMarker(Marker marker) {
        return mOnMarkerClick != null && mOnMarkerClick.onMarkerClick(marker);
    }
}
