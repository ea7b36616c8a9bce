/*
 * Collects a modeler's named result as a list of candidates, each an id with a float score that
 * defaults to 0. Candidates enter through add and setCandidates, which skip entries whose id is
 * null, or through setImageCollection, which wraps each id with score 0. getCandidates returns the
 * live list rather than a copy.
 */
package com.htc.imagematch.modeler;

import com.google.common.base.Preconditions;
import com.htc.imagematch.utils.ImageCollection;

import java.util.ArrayList;
import java.util.List;

public class ModelerOutput {
    private String mModelName;
    private List<OutputInfo> mCandidates;

    public ModelerOutput() {
        mCandidates = new ArrayList<>();
    }

    public ModelerOutput(String modelName) {
        this();
        mModelName = modelName;
    }

    public List<OutputInfo> getCandidates() {
        return mCandidates;
    }

    public String getModelName() {
        return mModelName;
    }

    /**
     * Replaces the list with a fresh copy that holds only candidates with an id; a null element in
     * the given list throws NullPointerException at hasValidId.
     */
    public void setCandidates(List<OutputInfo> candidates) {
        Preconditions.checkNotNull(candidates);
        mCandidates = new ArrayList<>();
        for(OutputInfo candidate : candidates) {
            if(candidate.hasValidId()) {
                mCandidates.add(candidate);
            }
        }
    }

    public void setModelName(String modelName) {
        mModelName = modelName;
    }

    public void add(OutputInfo candidate) {
        if (candidate != null && candidate.hasValidId()) {
            mCandidates.add(candidate);
        }
    }

    /**
     * Checks each entry again because getCandidates exposes the live list and OutputInfo ids stay
     * mutable, so an entry can lose its id after it was added.
     */
    public int getValidCandidateCount() {
        int count = 0;
        for (OutputInfo candidate : mCandidates) {
            if (candidate != null && candidate.hasValidId()) {
                count++;
            }
        }
        return count;
    }

    /* Setters */

    public void setImageCollection(ImageCollection ids) {
        // Discards the existing candidates; each id becomes a new OutputInfo with score 0.0.
        Preconditions.checkNotNull(ids);
        mCandidates = new ArrayList<>();
        for(Long id : ids) {
            OutputInfo outputInfo = new OutputInfo();
            outputInfo.setId(id);
            mCandidates.add(outputInfo);
        }
    }

    public static final class OutputInfo {
        private Long mId;
        private Float mScore;

        public OutputInfo() {
            mId = null;
            mScore = 0.0f;
        }

        public Long getId() {
            return mId;
        }

        public Float getScore() {
            return mScore;
        }

        public void setId(Long id) {
            mId = id;
        }

        public void setScore(Float score) {
            mScore = score;
        }

        public boolean hasValidId() {
            return mId != null;
        }
    }


}
