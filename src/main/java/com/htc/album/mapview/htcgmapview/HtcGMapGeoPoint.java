/*
 * Holds a latitude and longitude in degrees, clamped to ±80 latitude and wrapped into the ±180
 * longitude range. It converts lazily to a cached integer-microdegree GeoPoint. Every instance
 * takes an ascending creation ID, and ordering is by that ID.
 */
package com.htc.album.mapview.htcgmapview;

import com.google.android.maps.GeoPoint;

public class HtcGMapGeoPoint implements Comparable<HtcGMapGeoPoint> {
	/**
	 * Shared counter that each construction post-increments, so earlier instances get smaller IDs.
	 */
	private static int ms_nCurrentObjectID = 0;

	GeoPoint m_gpt = null;
	double m_fLatitude = 0;
	double m_fLongitude = 0;
	int m_nObjID = ms_nCurrentObjectID++;
	
	
	public HtcGMapGeoPoint(double fLatitude, double fLongitude) {
		setLocation(fLatitude, fLongitude);
	}


	public GeoPoint toGeoPoint() {
		// The GeoPoint is built on first use and reused until setLocation clears the cache.
		if(m_gpt == null) {
	        m_gpt = new GeoPoint((int) (m_fLatitude * 1E6), (int) (m_fLongitude * 1E6));
		}
		return m_gpt;
	}
	
	public final double getLatitude() {
		return m_fLatitude;
	}
	
	public final double getLongitude() {
		return m_fLongitude;
	}
	
	final HtcGMapGeoPoint setLocation(double fLatitude, double fLongitude) {
		m_gpt = null;
		m_fLatitude = fLatitude;
		// Latitude is clamped rather than rejected; for example 85 becomes 80.
		if(m_fLatitude < -80.0) m_fLatitude = -80.0;
		if(m_fLatitude > 80.0) m_fLatitude = 80.0;
		m_fLongitude = fLongitude;
		while(m_fLongitude < -180.0) m_fLongitude += 360.0;
		while(m_fLongitude > 180.0) m_fLongitude -= 360.0;
		return this;
	}

	@Override
	public int compareTo(HtcGMapGeoPoint another) {
		int nRet = 0;
		
		// The ID decides first, so latitude and longitude only break ties between objects with
		// equal IDs.
		if(m_nObjID > another.m_nObjID) nRet = 1;
		else if(m_nObjID < another.m_nObjID) nRet = -1;
		else if(m_fLatitude > another.m_fLatitude) nRet = 1;
		else if(m_fLatitude < another.m_fLatitude) nRet = -1;
		else if(m_fLongitude > another.m_fLongitude) nRet = 1;
		else if(m_fLongitude < another.m_fLongitude) nRet = -1;
		
		return nRet;
	}

}
