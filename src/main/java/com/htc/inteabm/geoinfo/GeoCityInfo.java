package com.htc.inteabm.geoinfo;

import android.graphics.PointF;

// data container for a geo city database record
public class GeoCityInfo {
	public long mImageID;
	public int mCityID;
	public int mCountryID;
	public PointF mGisPos; ///< gis coordinate present with point of float point

	/**
	 * gpsX and gpsY become the point's x and y, which GeoDBHelper stores as longitude and
	 * latitude.
	 */
	public GeoCityInfo(long imgid, int cityid, int countryid, float gpsX, float gpsY)
	{
		mImageID = imgid;
		mCityID = cityid;
		mCountryID = countryid;
		mGisPos = new PointF(gpsX, gpsY);
	}
}
