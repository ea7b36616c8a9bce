package com.htc.mediamanager.retriever.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.htc.mediamanager.LOG;

import java.util.List;
import java.util.Locale;

/** Finds the name of a place with the platform's geocoder (a network service). */
public class AddressRetriever {
    public static String getLocaleString() {
        return Locale.getDefault().toString();
    }

    /**
     * level: 0 or 1 the locality (street area), 2 the city, 3 the country. Null when no geocoder
     * is present or it finds nothing.
     */
    public static String getAddressName(Context context, double latitude, double longitude, int level) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (list == null || list.isEmpty()) {
                return null;
            }
            Address a = list.get(0);
            String name;
            if (level >= 3) {
                name = a.getCountryName();
            } else if (level == 2) {
                name = a.getLocality() != null ? a.getLocality() : a.getAdminArea();
            } else {
                name = a.getSubLocality() != null ? a.getSubLocality() : a.getLocality();
            }
            return name;
        } catch (Exception e) {
            LOG.W("AddressRetriever", "[getAddressName] " + e);
            return null;
        }
    }
}
