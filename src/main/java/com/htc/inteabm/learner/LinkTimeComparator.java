/*
 * Orders FaceLink entries by time with larger values first, so phase one processes newer faces
 * first.
 */
package com.htc.inteabm.learner;

import java.util.Comparator;

class LinkTimeComparator implements Comparator<FaceLink> {

    public int compare(FaceLink object1, FaceLink object2) {
        if (object1.time < object2.time)
            return 1;
        if (object1.time.longValue() == object2.time.longValue())
            return 0;
        return -1;
    }
}
