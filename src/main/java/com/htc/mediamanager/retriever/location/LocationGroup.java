package com.htc.mediamanager.retriever.location;

import java.util.ArrayList;
import java.util.List;

/**
 * The located photos of one area (an area key: the position rounded to a grid of about 10 km).
 * Its center photo is the one nearest the mean position; its name is the city once known.
 */
public class LocationGroup implements PhotoGroup {
    /** Grid size in degrees. */
    static final double GRID = 0.1;

    private final String mKey;
    private final List<GeoPhoto> mPoints = new ArrayList<GeoPhoto>();
    private GeoPhoto mLatestPhoto;
    private String mCity;

    public LocationGroup(String key) {
        mKey = key;
    }

    /** The area key of a position. */
    public static String keyOf(double latitude, double longitude) {
        return Math.round(latitude / GRID) + ":" + Math.round(longitude / GRID);
    }

    public String getKey() {
        return mKey;
    }

    public void add(GeoPhoto photo) {
        mPoints.add(photo);
        photo.setBelongedGroup(this);
        if (mLatestPhoto == null || photo.isNewerThan(mLatestPhoto)) {
            mLatestPhoto = photo;
        }
    }

    public List<GeoPhoto> getPoints() {
        return mPoints;
    }

    @Override
    public int getPhotoCount() {
        return mPoints.size();
    }

    @Override
    public GeoPhoto getLatestPhoto() {
        return mLatestPhoto;
    }

    public GeoPhoto getCenterPhoto() {
        double lat = 0, lng = 0;
        for (GeoPhoto p : mPoints) {
            lat += p.getLatitude();
            lng += p.getLongitude();
        }
        lat /= Math.max(1, mPoints.size());
        lng /= Math.max(1, mPoints.size());
        GeoPhoto center = null;
        double best = Double.MAX_VALUE;
        for (GeoPhoto p : mPoints) {
            double d = (p.getLatitude() - lat) * (p.getLatitude() - lat) + (p.getLongitude() - lng) * (p.getLongitude() - lng);
            if (d < best) {
                best = d;
                center = p;
            }
        }
        return center;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getCity() {
        return mCity;
    }

    @Override
    public boolean isNameRetrieved() {
        return mCity != null;
    }

    /** Without a city the area is named by the date of its photos. */
    public boolean isNameByDate() {
        return mCity == null;
    }
}
