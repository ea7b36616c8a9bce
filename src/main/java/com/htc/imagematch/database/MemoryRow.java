/*
 * Holds one stored image: its id, optional path and ground-truth labels, feature blocks and
 * processing state. The feature array and label set are stored by reference, so later changes a
 * caller makes to them show in the row.
 */
package com.htc.imagematch.database;

import java.util.Set;

public class MemoryRow {
    private long mId;
    private String mPath;
    private Set<String> mGroundTruth;
    private byte[][] mFeature;
    private FeatureHelper.State mState;

    /**
     * Path and ground truth stay null for rows built this way.
     */
    public MemoryRow(long id, byte[][] feature, FeatureHelper.State state) {
        mId = id;
        mPath = null;
        mGroundTruth = null;
        mFeature = feature;
        mState = state;
    }

    public MemoryRow(long id, String path, Set<String> groundTruth, byte[][] feature, FeatureHelper.State state) {
        mId = id;
        mPath = path;
        mGroundTruth = groundTruth;
        mFeature = feature;
        mState = state;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public void setFeature(byte[][] mFeature) {
        this.mFeature = mFeature;
    }

    public void setState(FeatureHelper.State mState) {
        this.mState = mState;
    }

    public long getId() {
        return mId;
    }

    public String getPath() {
        return mPath;
    }

    public Set<String> getGroundTruth() {
        return mGroundTruth;
    }

    public byte[][] getFeature() {
        return mFeature;
    }
    
    public FeatureHelper.State getState() {
        return mState;
    }
}
