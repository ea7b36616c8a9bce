/*
 * Orders map groups by their pin points: smaller latitude first, then smaller longitude when
 * latitudes are equal. Only when both coordinates match does it fall back to the pin point's own
 * compareTo. The private constructor makes INSTANCE the one shared comparator.
 */
package com.htc.album.mapview.htcgmapview.v2;

import java.util.Comparator;

/**
 * This class defines the order of HtcGMapGroup by latitude.
 */
public class HtcGMapGroupComparatorByLatitude implements Comparator<HtcGMapGroup>{

    /**
     static instance of this comparator.
    */
    public static final HtcGMapGroupComparatorByLatitude INSTANCE = new HtcGMapGroupComparatorByLatitude();

    private HtcGMapGroupComparatorByLatitude() {
        // singleton
    }

    @Override
    public int compare(HtcGMapGroup object1, HtcGMapGroup object2) {
        int result = -1;
        if (object1.getPinPoint().getLatitude() < object2.getPinPoint().getLatitude()) {
            result = -1;
        } else if (object1.getPinPoint().getLatitude() > object2.getPinPoint().getLatitude()) {
            result = 1;
        } else {
            if (object1.getPinPoint().getLongitude() < object2.getPinPoint().getLongitude()) {
                result = -1;
            } else if (object1.getPinPoint().getLongitude() > object2.getPinPoint().getLongitude()) {
                result = 1;
            } else {
                // Reached only for identical coordinates, so ties are settled by the point's
                // natural order.
                result = object1.getPinPoint().compareTo(object2.getPinPoint());
            }
        }
        return result;
    }
}
