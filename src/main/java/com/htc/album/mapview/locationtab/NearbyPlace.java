/*
 * Holds one point of interest: place id and name, owning city id, coordinates, distance, and
 * whether the user added it. It moves between components as a Parcelable or as a raw string of
 * city id followed by JSON. The two-argument constructor leaves distance at -1, which
 * isAddNewPlaceItem reads as the add-new-place entry, while the five-argument constructor sets
 * distance to 0. The user-added flag is stored as 1 or 0 in parcels and through the static encode
 * and decode helpers.
 */
package com.htc.album.mapview.locationtab;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class NearbyPlace implements Parcelable {

    private String mCityId;
    private String mPlaceId;
    private String mPlaceName;
    private double mLatitude;
    private double mLongitude;
    /**
     * -1 marks the add-new-place entry; see isAddNewPlaceItem.
     */
    private int mDistance = -1;
    private boolean mIsUserLocalAdded = false;

    public NearbyPlace(String placeId, String placeName) {
        mPlaceId = placeId;
        mPlaceName = placeName;
    }

    public NearbyPlace(String cityId, String placeId, String placeName, int distance,
            double latitude,
            double longitude) {
        mCityId = cityId;
        mPlaceId = placeId;
        mPlaceName = placeName;
        mDistance = distance;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public NearbyPlace(String cityId, String placeId, String placeName, double latitude,
            double longitude) {
        // Passes a distance of 0, so a place built this way is not treated as the add-new-place
        // item.
        this(cityId, placeId, placeName, 0, latitude, longitude);
    }

    private NearbyPlace(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other misreads every field after the change.
     */
    private void readFromParcel(Parcel in) {
        mCityId = in.readString();
        mPlaceId = in.readString();
        mPlaceName = in.readString();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mIsUserLocalAdded = (in.readInt() == 1);
        mDistance = in.readInt();
    }

    public boolean isAddNewPlaceItem() {
        return mDistance < 0;
    }

    @Override
    public String toString() {
        return mPlaceName;
    }

    public boolean isSamePlace(NearbyPlace other) {
        // Compares place ids only; name, city and coordinates are ignored.
        return mPlaceId.equals(other.mPlaceId);
    }

    public int getDistance() {
        return mDistance;
    }

    public String getCityId() {
        return mCityId;
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    public String getPlaceName() {
        return mPlaceName;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setUserLocalAdded() {
        mIsUserLocalAdded = true;
    }

    public boolean isUserLocalAddedPoi() {
        return mIsUserLocalAdded;
    }

    public int getEncodedIsUserLocalAdded() {
        return encodeIsUserLocalAdded(isUserLocalAddedPoi());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCityId);
        dest.writeString(mPlaceId);
        dest.writeString(mPlaceName);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeInt(mIsUserLocalAdded ? 1 : 0);
        dest.writeInt(mDistance);
    }

    public static final Parcelable.Creator<NearbyPlace> CREATOR =
            new Parcelable.Creator<NearbyPlace>() {

                @Override
                public NearbyPlace createFromParcel(Parcel source) {
                    return new NearbyPlace(source);
                }

                @Override
                public NearbyPlace[] newArray(int size) {
                    return new NearbyPlace[size];
                }

            };

    /**
     * The city id is prepended to the JSON text with no separator; for example, city id "c1" gives
     * "c1" followed directly by the JSON object.
     */
    public String toRawPoiString() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("place_id", mPlaceId);
        jsonObject.put("place_name", mPlaceName);
        jsonObject.put("is_user_added", mIsUserLocalAdded);
        jsonObject.put("latitude", mLatitude);
        jsonObject.put("longitude", mLongitude);
        String city = mCityId;
        String place = jsonObject.toString();
        String cityPlaceStr = city + place;
        return cityPlaceStr;
    }

    public static boolean decodeIsUserLocalAdded(int encodeIsUserLocalAddedValue) {
        // Any value other than 1, including 0 or -1, decodes as false.
        return encodeIsUserLocalAddedValue == 1;
    }

    public static int encodeIsUserLocalAdded(boolean isUserLocalAdded) {
        return isUserLocalAdded ? 1 : 0;
    }

}
