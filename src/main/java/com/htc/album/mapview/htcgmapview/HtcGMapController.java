/*
 * Declares the operations a client uses to drive a grouping map view. These cover configuring how
 * points are grouped and drawn, adding and clearing geographic points and then populating them,
 * registering group and zoom listeners, and moving or zooming the map.
 */
package com.htc.album.mapview.htcgmapview;

import com.htc.album.mapview.util.RectD;

import java.util.ArrayList;

public interface HtcGMapController {
	void setGroupingEnabled(boolean bEnabled, int nWidth, int nHeight);
	void setClearScreenBeforeRegroup(boolean bEnabled);
	void setStaticProjection(boolean bEnabled, double[][] arrayPositiveLatitudePerPixel, double[][] arrayNegativeLatitudePerPixel, HtcGMapView.CandidateRangeMultiplier objMultiplier);
	void setNeedDrawShadow(boolean bNeedDrawShadow);
	void addGeoPoint(HtcGMapGeoPoint gpt);
	void removeAllGeoPoints();
	void populate();
	void setOnGroupTapListener(HtcGMapView.OnGroupTapListener listener);
	void setOnGroupHitTestListener(HtcGMapView.OnGroupHitTestListener listener);
	void setOnGroupCompleteListener(HtcGMapView.OnGroupCompleteListener listener);
	void setOnPrepareGroups(HtcGMapView.OnPrepareGroupsListener listener);
	void setOnPostDrawGroupListener(HtcGMapView.OnPostDrawGroupListener listener);
	ArrayList<RectD> getExclusiveRects(HtcGMapGroup group);
	void setOnZoomLevelChangedListener(HtcGMapView.OnZoomLevelChangedListener listener);
	HtcGMapGeoPoint getMapCenter();
	void animateTo(HtcGMapGeoPoint gptCenter);
	void scrollMapBy(int nPixelsX, int nPixelsY);
	/**
	 * Latitude and longitude are in degrees as doubles; the implementation converts them to
	 * integer microdegrees.
	 */
	void setCenter(double dLatitude, double dLongitude);
	int getZoomLevel();
	int setZoom(int zoomLevel);
	boolean zoomIn();
	void setBuiltInZoomControls(boolean on);
}
