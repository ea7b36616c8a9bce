/*
 * Implements the map controller by forwarding each call to an HtcGMapView reached through a weak
 * reference. Some calls go straight to the view. Scrolling, centering and zooming go through the
 * controller that the view's own getController() returns. The only state is the view reference, so
 * every method depends on the view still being reachable when it is called.
 */
package com.htc.album.mapview.htcgmapview;

import com.google.android.maps.GeoPoint;
import com.htc.album.mapview.util.RectD;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class HtcGMapControllerImpl implements HtcGMapController {
	/**
	 * A weak reference means the controller does not keep the view reachable; each method calls
	 * get() again at call time.
	 */
	WeakReference<HtcGMapView> m_refMapView = null;

	HtcGMapControllerImpl(HtcGMapView objMapView) {
		m_refMapView = new WeakReference<HtcGMapView>(objMapView);
	}
	
	
	@Override
	public void setGroupingEnabled(boolean bEnabled, int nWidth, int nHeight) {
		m_refMapView.get().setGroupingEnabled(bEnabled, nWidth, nHeight);
	}
	
	@Override
	public void setClearScreenBeforeRegroup(boolean bEnabled) {
		m_refMapView.get().setClearScreenBeforeRegroup(bEnabled);
	}
	
	@Override
	public void setStaticProjection(boolean bEnabled, double[][] arrayPositiveLatitudePerPixel, double[][] arrayNegativeLatitudePerPixel, HtcGMapView.CandidateRangeMultiplier objMultiplier) {
		m_refMapView.get().setStaticProjection(bEnabled, arrayPositiveLatitudePerPixel, arrayNegativeLatitudePerPixel, objMultiplier);
	}
	
	@Override
	public void setNeedDrawShadow(boolean bNeedDrawShadow) {
		m_refMapView.get().setNeedDrawShadow(bNeedDrawShadow);
	}
	
	@Override
	public void addGeoPoint(HtcGMapGeoPoint gpt) {
		m_refMapView.get().addGeoPoint(gpt);
	}

	@Override
	public void removeAllGeoPoints() {
		m_refMapView.get().removeAllGeoPoints();
	}

	@Override
	public void populate() {
		// beginEditGeoPoints is called on the view before populate, so populate always runs after
		// the view is told an edit is starting.
		m_refMapView.get().beginEditGeoPoints();
		m_refMapView.get().populate();
	}

	@Override
	public void setOnGroupTapListener(HtcGMapView.OnGroupTapListener listenerOnGroupTap) {
		m_refMapView.get().setOnGroupTapListener(listenerOnGroupTap);
	}

	@Override
	public void setOnGroupHitTestListener(HtcGMapView.OnGroupHitTestListener listenerOnGroupHitTest) {
		m_refMapView.get().setOnGroupHitTestListener(listenerOnGroupHitTest);
	}

	@Override
	public void setOnGroupCompleteListener(HtcGMapView.OnGroupCompleteListener listenerOnGroupComplete) {
		m_refMapView.get().setOnGroupCompleteListener(listenerOnGroupComplete);
	}

	@Override
	public void setOnPrepareGroups(HtcGMapView.OnPrepareGroupsListener listenerOnPrepareGroups) {
		m_refMapView.get().setOnPrepareGroups(listenerOnPrepareGroups);
	}

	@Override
	public void setOnPostDrawGroupListener(HtcGMapView.OnPostDrawGroupListener listenerOnPostDrawGroup) {
		m_refMapView.get().setOnPostDrawGroupListener(listenerOnPostDrawGroup);
	}

	@Override
	public ArrayList<RectD> getExclusiveRects(HtcGMapGroup group) {
		// The group is cast to HtcGMapGroupImpl, so passing any other HtcGMapGroup subclass throws
		// ClassCastException.
		return m_refMapView.get().getExclusiveRects((HtcGMapGroupImpl)group);
	}

	@Override
	public void setOnZoomLevelChangedListener(HtcGMapView.OnZoomLevelChangedListener listenerOnZoomLevelChanged) {
		m_refMapView.get().setOnZoomLevelChangedListener(listenerOnZoomLevelChanged);
	}

	@Override
	public HtcGMapGeoPoint getMapCenter() {
		// The result is taken from the PoolableGeoPoint pool instead of being constructed, and its
		// location is set from the view's current center.
		return HtcGMapView.PoolableGeoPoint.obtain().setLocation(m_refMapView.get().getMapCenter());
	}

	@Override
	public void animateTo(HtcGMapGeoPoint gptCenter) {
		// The target goes to the view's animateToCross180, with null as the second argument.
		m_refMapView.get().animateToCross180(gptCenter, null);
	}

	@Override
	public void scrollMapBy(int nPixelsX, int nPixelsY) {
		m_refMapView.get().getController().scrollBy(nPixelsX, nPixelsY);
	}

	@Override
	public void setCenter(double dLatitude, double dLongitude) {
		// Degrees are scaled by 1E6 and cast to int, which truncates toward zero; for example 1.5
		// becomes 1500000 and -0.0000015 becomes -1. No clamping or wrapping is applied here,
		// unlike in HtcGMapGeoPoint.setLocation.
		m_refMapView.get().getController().setCenter(new GeoPoint((int) (dLatitude * 1E6), (int) (dLongitude * 1E6)));
	}

	@Override
	public int getZoomLevel() {
		return m_refMapView.get().getZoomLevel();
	}

	@Override
	public int setZoom(int zoomLevel) {
		// Returns whatever the view controller's setZoom returns.
		return m_refMapView.get().getController().setZoom(zoomLevel);
	}

	@Override
	public boolean zoomIn() {
		return m_refMapView.get().getController().zoomIn();
	}

	@Override
	public void setBuiltInZoomControls(boolean on) {
		m_refMapView.get().setBuiltInZoomControls(on);
	}

}
