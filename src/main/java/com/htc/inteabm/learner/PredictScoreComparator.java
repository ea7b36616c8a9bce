/*
 * Orders PredictResult entries by score from highest to lowest; equal scores compare as ties.
 */
package com.htc.inteabm.learner;

import java.util.Comparator;

class PredictScoreComparator implements Comparator<PredictResult> {

    public int compare(PredictResult object1, PredictResult object2) {
        if (object1.mScore > object2.mScore)
            return -1;
        if (object1.mScore < object2.mScore)
            return 1;
        return 0;
    }
}
