package com.htc.album;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

/**
 * Looks up the place of a latitude/longitude off the main thread and hands its address line to
 * the callback; "" when the geocoder knows no place there.
 */
public class ReverseGeocoderTask extends AsyncTask<Void, Void, String> {
    public interface Callback {
        void onComplete(String location);
    }

    private final Geocoder mGeocoder;
    private final float[] mLatLng;
    private final Callback mCallback;

    public ReverseGeocoderTask(Geocoder geocoder, float[] latlng, Callback callback) {
        mGeocoder = geocoder;
        mLatLng = latlng;
        mCallback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            List<Address> list = mGeocoder.getFromLocation(mLatLng[0], mLatLng[1], 1);
            if (list != null && !list.isEmpty() && list.get(0).getMaxAddressLineIndex() >= 0) {
                return list.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            // no network geocoder: no place name
        }
        return "";
    }

    @Override
    protected void onPostExecute(String location) {
        mCallback.onComplete(location);
    }
}
