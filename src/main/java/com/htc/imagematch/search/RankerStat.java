/*
 * Holds statistics of one ranking run, filled through the nested Builder and copied into the
 * object by build; ImageSearchManager.rerank sets the ranker's class name and the input count,
 * output count and time, then caches them in a one-element list.
 */
package com.htc.imagematch.search;

/**
 * Stores statistics.
 */
public class RankerStat {

    // ================================================================================
    // Variables
    // ================================================================================
    public String mRankerName;
    public long mProcTime;
    /**
     * Sum of getValidCandidateCount over the non-null modeler outputs; when it is zero the ranker
     * is not called.
     */
    public int mNumInputs;
    /**
     * Size of the ranked result, which is 0 when ranking was skipped or threw
     * NullPointerException.
     */
    public int mNumOutputs;

    // ================================================================================
    // Methods
    // ================================================================================
    public static class Builder {
        private String mRankerName;
        private long mProcTime;
        private int mNumInputs;
        private int mNumOutputs;

        /**
         * Setters return this so calls chain, and any value left unset stays 0.
         */
        public Builder(String name) {
            this.mRankerName = name;
        }

        public Builder setInput(int input) {
            this.mNumInputs = input;
            return this;
        }

        public Builder setOutput(int output) {
            this.mNumOutputs = output;
            return this;
        }

        public Builder setProcTime(long proctime) {
            this.mProcTime = proctime;
            return this;
        }

        public RankerStat build() {
            return new RankerStat(this);
        }
    }

    /**
     * Values are copied from the builder, so setter calls on it after build don't change this
     * object.
     */
    private RankerStat(Builder builder) {
        mRankerName = builder.mRankerName;
        mProcTime = builder.mProcTime;
        mNumInputs = builder.mNumInputs;
        mNumOutputs = builder.mNumOutputs;
    }
}
