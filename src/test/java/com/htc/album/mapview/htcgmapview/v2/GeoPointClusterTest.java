package com.htc.album.mapview.htcgmapview.v2;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeoPointClusterTest {
    /** A flat map: pixelsPerDegree pixels for one degree both ways, centre (0, 0) at pixel (500, 500). */
    private static ProjectionWrapper flat(final double pixelsPerDegree) {
        return new ProjectionWrapper() {
            @Override
            public Point toScreenLocation(LatLngWrapper p) {
                return new Point((int) Math.round(500 + p.getLongitude() * pixelsPerDegree),
                        (int) Math.round(500 - p.getLatitude() * pixelsPerDegree));
            }

            @Override
            public LatLngWrapper fromScreenLocation(Point p) {
                return CommonLatLng.newLatLng((500 - p.y) / pixelsPerDegree, (p.x - 500) / pixelsPerDegree);
            }
        };
    }

    /** The sizes of the groups the photos fall into, largest first. */
    private static List<Integer> group(double pixelsPerDegree) throws InterruptedException {
        // the map screen sets up the point pool before it clusters
        PoolableGeoPoint.initializePool();
        GeoPointCluster cluster = new GeoPointCluster(RuntimeEnvironment.getApplication());
        cluster.setBubbleWidthAndHeight(60, 60);
        cluster.setProjection(flat(pixelsPerDegree));
        final boolean[] done = {false};
        cluster.setOnGroupCompleteListener(() -> done[0] = true);
        cluster.startHtcFeature();
        cluster.addGeoPoint(new HtcGMapGeoPoint(1.00, 1.00));
        cluster.addGeoPoint(new HtcGMapGeoPoint(1.05, 1.05));
        cluster.addGeoPoint(new HtcGMapGeoPoint(-10.0, -10.0));
        cluster.clustering();
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        cluster.stopHtcFeature();
        List<Integer> sizes = new ArrayList<>();
        for (HtcGMapGroup g : cluster.getAllGroups()) {
            sizes.add(g.size());
        }
        Collections.sort(sizes, Collections.reverseOrder());
        return sizes;
    }

    @Test
    public void photosCloserThanABubbleShareAGroup() throws Exception {
        // 10 px a degree: the two photos 0.5 px apart share a bubble, the far one (110 px away) does not
        assertEquals(List.of(2, 1), group(10));
        // 100 000 px a degree: every photo is far from the others
        assertEquals(List.of(1, 1, 1), group(100000));
        // 1 px a degree: all within one bubble
        assertEquals(List.of(3), group(1));
    }
}
