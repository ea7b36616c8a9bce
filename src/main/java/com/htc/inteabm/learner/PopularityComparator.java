/*
 * Sorts user-popularity map entries by count, highest first, so ranking2 takes top users from the
 * front.
 */
package com.htc.inteabm.learner;

import java.util.Comparator;
import java.util.Map;

class PopularityComparator implements Comparator<Map.Entry<Long, Integer>> {

    public int compare(Map.Entry<Long, Integer> object1, Map.Entry<Long, Integer> object2) {
        return object2.getValue().intValue()
                - object1.getValue().intValue();
    }
}
