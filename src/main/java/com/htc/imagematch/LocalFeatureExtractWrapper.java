/*
 * An immutable holder for one pending write to the feature table: the image id and path, the
 * serialized tag bytes, the row state and the two modeler states. Rows are built while the cursors
 * are joined and read when the transaction binds them.
 */
package com.htc.imagematch;

import com.htc.imagematch.database.FeatureDBContract;

public class LocalFeatureExtractWrapper {
    public final long imageId;
    public final String path;
    public final byte[] serializedIxdadexTag;
    public final FeatureDBContract.State state;
    public final FeatureDBContract.ModelerState ashModelerState;
    public final FeatureDBContract.ModelerState faceModelerState;

    public LocalFeatureExtractWrapper(long imageId, String path, byte[] serializedIxdadexTag, FeatureDBContract.State state, FeatureDBContract.ModelerState ashModelerState, FeatureDBContract.ModelerState faceModelerState) {
        this.imageId = imageId;
        this.path = path;
        this.serializedIxdadexTag = serializedIxdadexTag;
        this.state = state;
        this.ashModelerState = ashModelerState;
        this.faceModelerState = faceModelerState;
    }
}
