/*
 * Pairs a DataCenterCallback with the extras of one download request. equals and hashCode use only
 * the callback's identity, so two capsules for the same callback are equal even when their extras
 * differ.
 */
package com.htc.album.onlineItem;

import android.os.Bundle;
import android.util.Log;

public class DownloadCapsule implements Comparable<DownloadCapsule> {
    private DataCenterCallback dcb = null;
    private Bundle extras = null;
    private static final String tag = "hello";

    public DownloadCapsule(DataCenterCallback callback, Bundle bundle) {
        dcb = callback;
        extras = bundle;
    }

    @Override
    public boolean equals(Object cap) {

        if (cap instanceof DownloadCapsule) {
            Log.d(tag, "comparing equals" + dcb + " vs. " + ((DownloadCapsule) cap).dcb);
            return dcb == ((DownloadCapsule) cap).dcb;
        } else
            return false;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(dcb);
    }

    public Bundle getExtras() {
        return extras;
    }

    public DataCenterCallback getDCB() {
        return dcb;
    }

    /**
     * Orders by the callbacks' toString text. Two different callbacks with the same text compare
     * as 0, even though equals treats them as different.
     */
    @Override
    public int compareTo(DownloadCapsule other) {
        return dcb.toString().compareTo(other.dcb.toString());
    }
}
