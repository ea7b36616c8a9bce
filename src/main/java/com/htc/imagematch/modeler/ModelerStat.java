/*
 * Records one modeler run's statistics: name, photo count, processing time, type, and positive,
 * negative and candidate counts. Values are gathered on the nested Builder, which requires only
 * the modeler name, and build() copies them into a new ModelerStat; the fields stay public and
 * writable after that.
 */
package com.htc.imagematch.modeler;

public class ModelerStat {
    public String mModelerName;
    public int mNumPhotos;
    public long mProcTime;
    public String mType;
    public int mNumPositive;
    public int mNumNegative;
    public int mNumCandidate;

    /**
     * Private, so instances come only from Builder.build; fields never set on the builder keep
     * Java defaults, 0 for numbers and null for type.
     */
    private ModelerStat(Builder builder) {
        mModelerName = builder.mModelerName;
        mNumPhotos = builder.mNumPhotos;
        mProcTime = builder.mProcTime;
        mType = builder.mType;
        mNumPositive = builder.mNumPositive;
        mNumNegative = builder.mNumNegative;
        mNumCandidate = builder.mNumCandidate;
    }

    public static class Builder {
        private String mModelerName;
        private int mNumPhotos;
        private long mProcTime;
        private String mType;
        private int mNumPositive;
        private int mNumNegative;
        private int mNumCandidate;

        public Builder(String modelerName) {
            mModelerName = modelerName;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public Builder setNumPositive(int numPositive) {
            mNumPositive = numPositive;
            return this;
        }

        public Builder setNumNegative(int numNegative) {
            mNumNegative = numNegative;
            return this;
        }

        public Builder setNumCandidate(int numCandidate) {
            mNumCandidate = numCandidate;
            return this;
        }

        public Builder setNumPhotos(int numPhotos) {
            mNumPhotos = numPhotos;
            return this;
        }

        public Builder setProcTime(long proctime) {
            mProcTime = proctime;
            return this;
        }

        /**
         * Each call creates a new ModelerStat from the builder's current values, so a builder can
         * be reused and later setter calls leave stats already built unchanged.
         */
        public ModelerStat build() {
            return new ModelerStat(this);
        }
    }
}
