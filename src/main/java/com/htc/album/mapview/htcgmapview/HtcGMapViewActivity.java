/*
 * Hosts HtcGMapView instances on a MapActivity. It sets up the geo-point and group pools when
 * constructed, and passes the foreground state to every registered view on resume and pause. It
 * empties both pools on pause and on low memory, so reused objects are rebuilt afterward.
 */
package com.htc.album.mapview.htcgmapview;

import android.os.Bundle;
import android.util.Log;

import com.google.android.maps.MapActivity;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.ArrayList;

public class HtcGMapViewActivity extends MapActivity {
	private ArrayList<HtcGMapView> m_listMapViews = new ArrayList<HtcGMapView>();
	private boolean m_bIsForeground = false;
	
	public HtcGMapViewActivity() {
		// Pools are set up in the constructor, so they exist before onCreate and before any view
		// can obtain objects.
		HtcGMapView.PoolableGeoPoint.initializePool();
		HtcGMapGroupImpl.initializePool();
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) Log.d("HtcGMapView", "HtcGMapViewActivity::onCreate()");
	}

	@Override
	public void onResume( ) {
		if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) Log.d("HtcGMapView", "HtcGMapViewActivity::onResume()");
		m_bIsForeground = true;
		
		// Views learn they are in the foreground before super.onResume runs.
		for(HtcGMapView mapView : m_listMapViews) {
			mapView.setIsForeground(m_bIsForeground);
		}
		
		super.onResume();
	}

	@Override
	public void onPause() {
		if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) Log.d("HtcGMapView", "HtcGMapViewActivity::onPause()");
		m_bIsForeground = false;
		
		for(HtcGMapView mapView : m_listMapViews) {
			mapView.setIsForeground(m_bIsForeground);
		}

		// Emptying the pools drops only idle objects; objects that are in use stay with their
		// holders, and later obtain calls create new instances.
		HtcGMapView.PoolableGeoPoint.releasePool();
		HtcGMapGroupImpl.releasePool();

		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) Log.d("HtcGMapView", "HtcGMapViewActivity::onDestroy()");
		m_listMapViews.clear();
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		HtcGMapView.PoolableGeoPoint.releasePool();
		HtcGMapGroupImpl.releasePool();
		
		super.onLowMemory();
	}

	protected void registerMapView(HtcGMapView mapView) {
		m_listMapViews.add(mapView);
		// A newly registered view gets the current state at once, so registering after onResume
		// still marks it as in the foreground.
		mapView.setIsForeground(m_bIsForeground);
	}

	protected void unregisterMapView(HtcGMapView mapView) {
		// Removes the first entry equal to the view; an unregistered view is ignored.
		m_listMapViews.remove(mapView);
	}

}
