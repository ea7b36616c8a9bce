/*
 * Holds the data for one image: id, label, pick state, descriptor vector and test results.
 */
package com.htc.inteabm.learner;

public class ImageData
{

    enum picked {
        NOT_PICKED, PICKED_POSITIVE, PICKED_AMBIGUOUS, PICKED_MOST_POSITIVE;
    }

    public int id;
    public int label;
    public picked already_picked;
    public float[] descriptor;
    public double[] test_result;

}
