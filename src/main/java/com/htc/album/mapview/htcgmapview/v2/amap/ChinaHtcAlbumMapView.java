/*
 * Shows photo-group bubbles on an AMap map. initMapObjectIfNeed finds the map in the layout
 * fragment and registers for map loading. onMapLoaded then attaches a camera listener: a finished
 * move either reclusters at a new whole zoom level or just redraws. Each redraw runs a
 * DrawBubbleTask, which scans every group on a worker thread, converts each pin to AMap
 * coordinates and adds or drops markers on the UI thread. mLatLng2GroupMap is the shared record of
 * drawn markers by position. Marker clicks use it to find their group, and clearBubbles resets it
 * along with the map.
 */
package com.htc.album.mapview.htcgmapview.v2.amap;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.KeyEvent;

import com.amap.api.location.core.CoordinateConvert;
import com.amap.api.location.core.GeoPoint;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapFragment;
import com.amap.api.maps.Projection;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.VisibleRegion;
import com.htc.album.mapview.htcgmapview.v2.BaseAlbumMapView;
import com.htc.album.mapview.htcgmapview.v2.HtcGMapGroup;
import com.htc.album.mapview.htcgmapview.v2.LatLngFactory;
import com.htc.album.mapview.htcgmapview.v2.LongitudeDistance;
import com.htc.album.mapview.util.Logger;
import com.htc.albummapview.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChinaHtcAlbumMapView extends BaseAlbumMapView
        implements AMap.OnMapLoadedListener {
    private static final String TAG = ChinaHtcAlbumMapView.class.getSimpleName();

    private AMap mAMap;

    /**
     * Keyed by the converted pin position. It is written on the UI thread and read by the
     * background scan, so it is a concurrent map. A click finds its group only if the marker's
     * position equals the stored key.
     */
    private Map<LatLng, Pair<HtcGMapGroup, Marker>> mLatLng2GroupMap = new ConcurrentHashMap<>();
    /**
     * False until the first regroup installs a projection, so the first camera-finish event
     * regroups even when the zoom level is unchanged.
     */
    private boolean mIsProjectionReady;

    @Override
    protected int getLayoutId() {
        return R.layout.specific_albummapview_main_china;
    }

    @Override
    protected boolean isMapAvailable() {
        return mAMap != null;
    }

    @Override
    protected void initMapObjectIfNeed() {
        // The second call, from onMapLoaded, is a no-op once the map is found. If the fragment is
        // missing, mAMap stays null and the methods that check it fall back.
        if (!isMapAvailable()) {
            MapFragment mapFragment = (MapFragment) (getFragmentManager().findFragmentById(R.id.albummapview_map));
            if (mapFragment == null) {
                Logger.logW(TAG, "map fragment is null");
            } else {
                mAMap = mapFragment.getMap();
            }
            if (isMapAvailable()) {
                // Camera handling and the ready callback are only started from onMapLoaded, so
                // nothing reacts to the camera before loading.
                mAMap.setOnMapLoadedListener(this);
                UiSettings mapUi = mAMap.getUiSettings();
                mapUi.setCompassEnabled(false);
                mapUi.setTiltGesturesEnabled(false);
                mapUi.setZoomControlsEnabled(false);
                mapUi.setRotateGesturesEnabled(false);
            }
        }
    }

    private void setUpMapProjection() {
        mGeoPointCluster.setProjection(new AMapProjection(mAMap));
        mIsProjectionReady = true;
    }

    private boolean isProjectionReady() {
        return mIsProjectionReady;
    }

    @Override
    protected void setUpMapListener() {
        mAMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // The zoom is truncated, so 10.2 and 10.9 both give 10, and a move between them
                // only redraws bubbles.
                int zoomLevel = (int) cameraPosition.zoom;

                Logger.logD(TAG, ">>>>onCameraChange with zoom level:" + zoomLevel);
                if (isZoomLevelChanged(zoomLevel)) {
                    Logger.logD(TAG, "Different zoom level, regrouping");
                    reGrouping(zoomLevel);
                } else {
                    Logger.logD(TAG, "Same zoom level, no need to regrouping");
                    drawBubbles();
                }
            }
        });
    }

    private boolean isZoomLevelChanged(int newZoomLevel) {
        return newZoomLevel != mGeoPointCluster.getZoomLevel() || !isProjectionReady();
    }

    private void reGrouping(int newZoomLevel) {
        // The level and a fresh projection are both set on the cluster before clustering() runs.
        mGeoPointCluster.setZoomLevel(newZoomLevel);
        setUpMapProjection();
        clustering();
    }

    @Override
    protected float getDefaultCenterLatitude() {
        return (float) 39.908540;
    }

    @Override
    protected float getDefaultCenterLongitude() {
        return (float) 116.397510;
    }

    @Override
    protected void moveCamera(double latitude, double longitude, int zoom) {
        if (isMapAvailable()) {
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
        }
    }

    @Override
    protected void clearBubbles() {
        // clear() drops every marker. The lookup map must be emptied too, or its stale keys would
        // stop addBubbleIfNeed from drawing those bubbles again.
        if (mAMap != null) {
            mAMap.clear();
        }
        mLatLng2GroupMap.clear();
    }

    @Override
    protected double getCenterLatitude() {
        // Returns 0 for both coordinates when no map was obtained.
        return !isMapAvailable() ? 0 : mAMap.getCameraPosition().target.latitude;
    }

    @Override
    protected double getCenterLongitude() {
        return !isMapAvailable() ? 0 : mAMap.getCameraPosition().target.longitude;
    }

    @Override
    protected AsyncTask<Void, Pair<HtcGMapGroup, Object>, Void> newDrawBubbleTask() {
        return new DrawBubbleTask();
    }

    /**
     * One redraw pass: bounds are computed in onPreExecute, groups are scanned off the UI thread,
     * and markers are added and removed on the UI thread.
     */
    private class DrawBubbleTask extends AsyncTask<Void, Pair<HtcGMapGroup, Object>, Void> {

        /**
         * Markers whose groups left the bounds. They are collected by the worker thread and
         * removed on the UI thread, and every access locks this list.
         */
        private List<Marker> mRemovedMarkers = new ArrayList<>();
        private LatLngBounds mVirtualVisibleBounds;

        @Override
        protected void onPreExecute() {
            Logger.logD(TAG, ">>>>onPreExecute");
            Projection mapProjection = mAMap.getProjection();
            if (mapProjection == null) {
                Logger.logD(TAG, "projection is null, can't draw bubbles");
                // Once cancelled, doInBackground returns at the first group it checks.
                cancel(true);
            } else {
                // The click listener is detached after the bounds are set and reattached only in
                // onPostExecute, so marker clicks are ignored while a pass runs.
                calculatePaintBounds(mapProjection.getVisibleRegion());
                // detach listener first
                mAMap.setOnMarkerClickListener(null);
            }
        }

        /**
         * Expands the visible box by its own height and width on every side, giving a region three
         * times as tall and wide, so markers just off screen stay drawn.
         */
        private void calculatePaintBounds(VisibleRegion visibleScreen) {
            LatLngBounds visibleBounds = visibleScreen.latLngBounds;

            // calculate virtual visible bounds
            LongitudeDistance longitudeDistance = new LongitudeDistance(visibleBounds.southwest.longitude,
                    visibleBounds.northeast.longitude);
            double longitudeLength = longitudeDistance.distance();
            double latitudeLength = (visibleBounds.northeast.latitude - visibleBounds.southwest.latitude);
            Logger.logD(TAG, "longitude range: " + longitudeLength + ", latitude range: " + latitudeLength);
            // For example, visible latitude 30 to 31 and longitude 120 to 121 give lengths of 1,
            // so the virtual box spans 29 to 32 and 119 to 122.
            LatLng newNorthEast = new LatLng(visibleBounds.northeast.latitude + latitudeLength,
                    visibleBounds.northeast.longitude + longitudeLength);
            LatLng newSouthWest = new LatLng(visibleBounds.southwest.latitude - latitudeLength,
                    visibleBounds.southwest.longitude - longitudeLength);
            Logger.logD(TAG, "new north east: " + newNorthEast + ", new south west: " + newSouthWest);
            CameraPosition cameraPosition = mAMap.getCameraPosition();
            // A null camera position or a zoom below 7 keeps the plain visible bounds: at 6.9 the
            // box is not expanded, at 7.0 it is.
            if (cameraPosition == null || cameraPosition.zoom < 7) {
                // below zoom level 7 the actual visible bounds are used
                mVirtualVisibleBounds = visibleBounds;
            } else {
                mVirtualVisibleBounds = LatLngBounds.builder()
                        .include(newNorthEast).include(newSouthWest).build();
            }

            Logger.logD(TAG, "new visible bounds: " + visibleBounds + ", virtual bounds: "
                    + mVirtualVisibleBounds);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Logger.logD(TAG, ">>>>doInBackground");
            // A null collection ends the pass with no marker changes.
            Collection<HtcGMapGroup> showingGroups = getAllGroups();
            if (showingGroups != null) {
                for (HtcGMapGroup aGroup : showingGroups) {
                    if (isCancelled()) {
                        Logger.logD(TAG, "draw bubble task has been canceled");
                        return null;
                    }
                    // The pin is converted before the bounds test, and the converted value is the
                    // key used in mLatLng2GroupMap.
                    LatLng latLng = shiftedLatLng(LatLngFactory.toAMapLatLng(aGroup.getPinPoint()));
                    if (isInVirtualVisibleScreen(latLng)) {
                        addBubbleIfNeed(aGroup, latLng);
                    } else {
                        removeBubbleIfNeed(latLng);
                    }
                }
            } else {
                Logger.logD(TAG, "all groups is null");
            }
            return null;
        }

        private boolean isInVirtualVisibleScreen(LatLng latLng) {
            return mVirtualVisibleBounds.contains(latLng);
        }

        private void addBubbleIfNeed(HtcGMapGroup aGroup, LatLng latLng) {
            // Only a position with no recorded marker gets a bubble. The bitmap is built here, off
            // the UI thread, and the marker itself is created in onProgressUpdate.
            if (!mLatLng2GroupMap.containsKey(latLng)) {
                Logger.logD(TAG, "add new bubble");
                Bitmap bubble = createBubble(aGroup);
                publishProgress(Pair.create(aGroup, BitmapDescriptorFactory.fromBitmap(bubble)));
            }
        }

        private void removeBubbleIfNeed(LatLng latLng) {
            // The key is removed now, but the marker stays on the map until removeInvisibleMarkers
            // runs on the UI thread.
            if (mLatLng2GroupMap.containsKey(latLng)) {
                Logger.logD(TAG, "add before but not visible now, remove it");
                Pair<HtcGMapGroup, Marker> removedGroupMarkerPair = mLatLng2GroupMap.remove(latLng);
                Marker removedMarker = removedGroupMarkerPair == null ? null : removedGroupMarkerPair.second;
                if (removedMarker != null) {
                    synchronized (mRemovedMarkers) {
                        mRemovedMarkers.add(removedMarker);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Flushes removals queued after the last progress update, or all of them when nothing
            // was added.
            removeInvisibleMarkers();
            mAMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // get group from marker
                    LatLng markerLatLng = marker.getPosition();
                    Logger.logD(TAG, "marker with position: " + markerLatLng);
                    Pair<HtcGMapGroup, Marker> groupMarkerPair = mLatLng2GroupMap.get(markerLatLng);
                    if (groupMarkerPair != null && groupMarkerPair.first != null) {
                        launchAlbumThumbnail(groupMarkerPair.first);
                    } else {
                        Logger.logW(TAG, "group not found");
                    }
                    // Reports the click as handled even when no group matches.
                    return true;
                }
            });
        }

        @Override
        protected void onProgressUpdate(Pair<HtcGMapGroup, Object>... groupObjectPair) {
            Logger.logD(TAG, ">>>>onProgressUpdate");
            // Each publishProgress call carries a single pair, so only the first element is read.
            HtcGMapGroup group = groupObjectPair[0].first;
            BitmapDescriptor iconDescriptor = (BitmapDescriptor) groupObjectPair[0].second;
            // Recomputed the same way as in doInBackground, so the stored key matches the one
            // checked there.
            LatLng latLng = shiftedLatLng(LatLngFactory.toAMapLatLng(group.getPinPoint()));
            Marker marker = mAMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(iconDescriptor)
                    .draggable(false));

            // save group and its overlay
            mLatLng2GroupMap.put(latLng, Pair.create(group, marker));

            // also clear removed markers
            removeInvisibleMarkers();
        }

        /**
         * Converts a GPS coordinate to AMap's system. If the conversion returns null or throws
         * IndexOutOfBoundsException, the input comes back unchanged.
         */
        private LatLng shiftedLatLng(LatLng source) {
            GeoPoint transFormed;
            try {
                transFormed = CoordinateConvert.fromGpsToAMap(source.latitude,
                        source.longitude);
                if (transFormed == null) {
                    return source;
                }
            } catch (IndexOutOfBoundsException e) {
                Logger.logW(TAG, "can't transform", e);
                return source;
            }

            // GeoPoint holds millionths of a degree, so 31230000 divided by 1E6 gives 31.23.
            return new LatLng(transFormed.getLatitudeE6() / 1E6,
                    transFormed.getLongitudeE6() / 1E6);
        }

        private void removeInvisibleMarkers() {
            // Called on the UI thread. The lock keeps the worker thread from adding while the list
            // is walked and cleared.
            synchronized (mRemovedMarkers) {
                Logger.logD(TAG, "remove " + mRemovedMarkers.size() + " markers");
                for (Marker aRemovedMarker : mRemovedMarkers) {
                    aRemovedMarker.remove();
                }
                mRemovedMarkers.clear();
            }
        }
    }

    @Override
    protected void animateCamera(double latitude, double longitude) {
        if (isMapAvailable()) {
            mAMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        }
    }


    @Override
    public void onMapLoaded() {
        // Init is repeated in case the map was not yet available. The camera listener is then
        // attached before the base view is told the map is ready.
        initMapObjectIfNeed();
        setUpMapListener();
        onMapReadyCallback();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Without a map, keys go straight to the base view.
        if (mAMap == null) {
            return super.onKeyUp(keyCode, event);
        }
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
            // Each D-pad press scrolls by mDpadMovePixels, with negative offsets for left and up.
            mAMap.moveCamera(CameraUpdateFactory.scrollBy(-mDpadMovePixels, 0));
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            mAMap.moveCamera(CameraUpdateFactory.scrollBy(mDpadMovePixels, 0));
            break;
        case KeyEvent.KEYCODE_DPAD_UP:
            mAMap.moveCamera(CameraUpdateFactory.scrollBy(0, -mDpadMovePixels));
            break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            mAMap.moveCamera(CameraUpdateFactory.scrollBy(0, mDpadMovePixels));
            break;
        default:
            break;
        }
        // The base view still receives every key after scrolling.
        return super.onKeyUp(keyCode, event);
    }
}
