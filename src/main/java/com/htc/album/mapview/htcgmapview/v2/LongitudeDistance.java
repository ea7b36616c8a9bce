/*
 * Holds the eastward longitude span from a left edge to a right edge, computed once in the
 * constructor.
 */
package com.htc.album.mapview.htcgmapview.v2;

public class LongitudeDistance {

    private final double distance;

    public LongitudeDistance(double leftSideLongitude, double rightSideLongitude){
        distance = calculateLongitudeDistance(leftSideLongitude, rightSideLongitude);
    }

    private double calculateLongitudeDistance(double leftSideLongitude, double rightSideLongitude){
        double dLongitudeDistance = rightSideLongitude - leftSideLongitude;
        if (isCross180(leftSideLongitude, rightSideLongitude)) {
            // A left edge east of the right edge means the span wraps across 180. For example,
            // left 170 and right -170 give -340 + 360 = 20.
            dLongitudeDistance = 360.0 + rightSideLongitude - leftSideLongitude;
        }
        return dLongitudeDistance;
    }

    private boolean isCross180(double leftSideLongitude, double rightSideLongitude){
        return leftSideLongitude > rightSideLongitude;
    }

    public double distance(){
        return distance;
    }
}
