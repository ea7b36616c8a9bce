/*
 * Shared constants: the row and modeler state values, written to the database by enum name, and
 * the feature table URI.
 */
package com.htc.imagematch.database;

import android.net.Uri;

public final class FeatureDBContract {
    public enum State {
        PROCESSED, NEW, DELETE, DELETED
    }

    public enum ModelerState {
        OUT, IN
    }

    public static final Uri CONTENT_URI = Uri.parse("content://com.htc.visual_search.provider"
            + "/feature");
}
