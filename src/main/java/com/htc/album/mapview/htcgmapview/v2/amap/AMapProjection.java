/*
 * Converts between screen points and coordinates for the clustering code. Wrappers are turned into
 * AMap LatLng going in, and results are wrapped back with AMapLatLngWrapper coming out.
 */
package com.htc.album.mapview.htcgmapview.v2.amap;

import android.graphics.Point;

import com.amap.api.maps.AMap;
import com.amap.api.maps.Projection;
import com.htc.album.mapview.htcgmapview.v2.LatLngFactory;
import com.htc.album.mapview.htcgmapview.v2.LatLngWrapper;
import com.htc.album.mapview.htcgmapview.v2.ProjectionWrapper;

class AMapProjection implements ProjectionWrapper {
    private Projection mAMapProjection;

    /**
     * The projection is fetched once, at construction, so ChinaHtcAlbumMapView builds a new
     * instance on every regroup.
     */
    public AMapProjection(AMap aMap) {
        mAMapProjection = aMap.getProjection();
    }

    @Override
    public Point toScreenLocation(LatLngWrapper latLng) {
        return mAMapProjection.toScreenLocation(LatLngFactory.toAMapLatLng(latLng));
    }

    @Override
    public LatLngWrapper fromScreenLocation(Point point) {
        return AMapLatLngWrapper.create(mAMapProjection.fromScreenLocation(point));
    }
}
