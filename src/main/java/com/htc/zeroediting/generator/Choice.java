/*
 * Pairs an arbitrary payload object with an integer weight, plus either a minimum duration in
 * milliseconds or, for the set form, a place array. All three public constructors delegate to the
 * private one. Only the place-array form sets isSet; the other forms leave the array null, and the
 * duration is 0 unless it is given.
 */
package com.htc.zeroediting.generator;

public class Choice {
    private static final String LOGTAG = "Choice";

    private Object mObject;
    private int mWeight;
    private long mMinDurationMs;
    private boolean mIsSet;
    private int[] mPlaceArray;

    public Choice(Object obj, int weight) {
        this(obj, weight, 0, false, null);
    }

    public Choice(Object obj, int weight, long min_duration_ms) {
        this(obj, weight, min_duration_ms, false, null);
    }

    public Choice(Object obj, int weight, int[] placeArray) {
        this(obj, weight, 0, true, placeArray);
    }

    private Choice(Object obj, int weight, long min_duration_ms, boolean isSet, int[] placeArray) {
        mObject = obj;
        mWeight = weight;
        mMinDurationMs = min_duration_ms;
        mIsSet = isSet;
        mPlaceArray = placeArray;
    }

    public Object getObject() {
        return mObject;
    }

    public int getWeight() {
        return mWeight;
    }

    public float getMinDurationMs() {
        return mMinDurationMs;
    }

    public boolean isSet() {
        return mIsSet;
    }

    public int[] getPlaceArray() {
        return mPlaceArray;
    }
}
