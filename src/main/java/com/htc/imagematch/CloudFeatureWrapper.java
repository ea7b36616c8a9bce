/*
 * Holds one cloud feature record: CloudFeatureAsyncTask sets it once in the constructor while it
 * syncs, then reads it back through the getters when binding each record into its transaction.
 */
package com.htc.imagematch;

import com.htc.imagematch.database.FeatureDBContract;

public class CloudFeatureWrapper {
    private long mImageId;
    private String mDocId;
    /**
     * The array reference is stored and returned as given, so changes the caller makes to that
     * array after construction show through getSerializedIxdadexTag.
     */
    private byte[] mSerializedIxdadexTag;
    private FeatureDBContract.State mState;
    private FeatureDBContract.ModelerState mASHModelerState;
    private FeatureDBContract.ModelerState mFaceModelerState;

    public CloudFeatureWrapper(long imageId, String docId, byte[] serializedIxdadexTag, FeatureDBContract.State state, FeatureDBContract.ModelerState ashModelerState, FeatureDBContract.ModelerState faceModelerState) {
        mImageId = imageId;
        mDocId = docId;
        mSerializedIxdadexTag = serializedIxdadexTag;
        mState = state;
        mASHModelerState = ashModelerState;
        mFaceModelerState = faceModelerState;
    }
    public long getImageId() {
        return mImageId;
    }

    public String getDocId() {
        return mDocId;
    }

    public byte[] getSerializedIxdadexTag() {
        return mSerializedIxdadexTag;
    }

    public FeatureDBContract.State getState() {
        return mState;
    }

    public FeatureDBContract.ModelerState getASHModelerState() {
        return mASHModelerState;
    }

    public FeatureDBContract.ModelerState getFaceModelerState() {
        return mFaceModelerState;
    }
}
