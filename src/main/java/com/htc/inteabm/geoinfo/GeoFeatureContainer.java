/*
 * Holds one geo record read back by GeoDBHelper.GetGeoFeature: the image id, the city and country
 * ids, and the longitude and latitude stored as the x and y of a PointF.
 */
package com.htc.inteabm.geoinfo;

import android.graphics.PointF;

public class GeoFeatureContainer {
	public long mImageID;
	public int mCityID;
	public int mCountryID;
	public PointF mGisPos; ///< gis coordinate present with point of float point

	public GeoFeatureContainer(long imgid, int cityId, int countryId, float gpsX, float gpsY)
	{
		mImageID = imgid;
		mCityID = cityId;
		mCountryID = countryId;
		mGisPos = new PointF(gpsX, gpsY);
	}
}
