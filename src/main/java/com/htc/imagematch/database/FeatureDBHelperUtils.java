/*
 * Static helpers read single columns from a Cursor over the feature table and turn stored
 * ixdadex_tag blobs into per-face byte arrays. Each column reader looks its column up by name, so
 * a cursor built with a narrower projection just yields a default (-1 or null) instead of failing,
 * and any exception is logged and swallowed the same way. The Projections enum supplies ready-made
 * column lists for queries. Tag decoding runs in two steps: parse the protobuf into 176-byte
 * faces, then optionally cut each face down to 144 bytes.
 */
package com.htc.imagematch.database;

import android.database.Cursor;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.htc.imagematch.Feature;

import java.util.Arrays;
import java.util.List;

public class FeatureDBHelperUtils {

    public final static String TAG = FeatureDBHelperUtils.class.getSimpleName();

    /* size of an ixdadex feature without its margin bytes */
    private final static int IXDADEX_SIZE_EXCLUDE_MARGIN = 144;

    /**
     * Column lists for queries on the feature table; ALL names the same 13 columns that
     * FeatureDBSQLite.onCreate defines, in the same order.
     */
    public enum Projections {
        ALL(
                "_id",
                "image_id",
                "doc_id",
                "path",
                "ixdadex_tag",
                "vima_tag",
                "date_taken",
                "latitude",
                "longitude",
                "created_time",
                "state",
                "ash_modeler_state",
                "face_modeler_state"),

        ID("_id"),
        ID_OMRONTAG("_id", "ixdadex_tag"),
        ID_PATH("_id", "path"),
        ID_OMRONTAG_STATE("_id", "ixdadex_tag", "state"),
        IMAGEID_DOCID_PATH_OMRONTAG("image_id", "doc_id", "path", "ixdadex_tag");

        private final String[] strings;

        Projections(String... strings) {
            this.strings = strings;
        }

        @Override
        public String toString() {
            // This uses bracketed list form, for example "[_id, ixdadex_tag]", so it suits logging,
            // not SQL.
            return Arrays.toString(strings);
        }

        /**
         * Hands out the enum's own array rather than a copy, so changing an element alters the
         * constant for every later query that uses it.
         */
        public String[] toStrings() {
            return strings;
        }

    }

    /**
     * Returns -1 when the cursor lacks an _id column or the read throws, for example when the
     * cursor is not positioned on a row.
     */
    public static long getID(Cursor c) {
        long rowId = -1;
        try {
            int idx = c.getColumnIndex("_id");
            if (idx > -1) {
                rowId = c.getLong(idx);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return rowId;
    }

    public static long getImageID(Cursor c) {
        long imageId = -1;
        try {
            int idx = c.getColumnIndex("image_id");
            if (idx > -1) {
                imageId = c.getLong(idx);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return imageId;
    }

    /**
     * Returns null both when the column is absent and when the stored value is NULL, so callers
     * cannot tell the two cases apart.
     */
    public static String getPath(Cursor c) {
        String path = null;
        try {
            int idx = c.getColumnIndex("path");
            if (idx > -1) {
                path = c.getString(idx);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return path;
    }

    public static String getDocId(Cursor c) {
        String docId = null;
        try {
            int idx = c.getColumnIndex("doc_id");
            if (idx > -1) {
                docId = c.getString(idx);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return docId;
    }

    public static byte[] getSerializedIxdadexTag(Cursor c) {
        byte[] serializedIxdadexTag = null;
        try {
            int idx = c.getColumnIndex("ixdadex_tag");
            if (idx > -1) {
                serializedIxdadexTag = c.getBlob(idx);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return serializedIxdadexTag;
    }

    /**
     * Returns null if the cursor has no ixdadex_tag column, if the blob fails to parse or has a
     * face of the wrong length, or, when trimming is requested, if trimming fails.
     */
    public static byte[][] getIxdadexFeaturesByte(Cursor c, boolean excludeMarginPara) {
        final byte[] serializedIxdadexTag = getSerializedIxdadexTag(c);
        byte[][] ixdadexFeaturesByte = serializedIxdadexTag == null
                ? null : getIxdadexFeaturesByte(serializedIxdadexTag);
        if ( ixdadexFeaturesByte != null && excludeMarginPara ) {
            ixdadexFeaturesByte = trimIxdadexFeaturesByte(ixdadexFeaturesByte);
        }
        return ixdadexFeaturesByte;
    }

    /**
     * The stored text goes to valueOf, so a NULL column (NullPointerException) or text matching no
     * constant (IllegalArgumentException) lands in the catch and yields null.
     */
    public static FeatureDBContract.State getState(Cursor c) {
        FeatureDBContract.State state = null;
        try {
            int idx = c.getColumnIndex("state");
            if (idx > -1) {
                String str = c.getString(idx);
                state = FeatureDBContract.State.valueOf(str);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return state;
    }

    /**
     * Same lookup as getState; a row written by the transaction helper with no ASH state holds
     * OUT, not NULL.
     */
    public static FeatureDBContract.ModelerState getASHModelerState(Cursor c) {
        FeatureDBContract.ModelerState modelerState = null;
        try {
            int idx = c.getColumnIndex("ash_modeler_state");
            if (idx > -1) {
                String str = c.getString(idx);
                modelerState = FeatureDBContract.ModelerState.valueOf(str);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return modelerState;
    }

    /**
     * Same conversion and null fallback as getASHModelerState, for the face column.
     */
    public static FeatureDBContract.ModelerState getFaceModelerState(Cursor c) {
        FeatureDBContract.ModelerState modelerState = null;
        try {
            int idx = c.getColumnIndex("face_modeler_state");
            if (idx > -1) {
                String str = c.getString(idx);
                modelerState = FeatureDBContract.ModelerState.valueOf(str);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return modelerState;
    }

    // ---------- HELPER FUNCTIONS ----------

    public static byte[][] trimIxdadexFeaturesByte( final byte[][] ixdadexFeaturesByte ) {

        // Every face must be exactly 176 bytes; bytes 20 through 163 are kept, giving 164 - 20 =
        // 144 bytes, which equals IXDADEX_SIZE_EXCLUDE_MARGIN.
        if ( ixdadexFeaturesByte != null ) {

            // return ixdadexFeaturesByte excluding the margin parameters
            final int numOfFaces = ixdadexFeaturesByte.length;
            // The preallocated rows are replaced by the arrays copyOfRange returns, so only the
            // outer length matters here; an empty input gives an empty result, not null.
            final byte[][] trimmedFeaturesByte = new byte[numOfFaces][IXDADEX_SIZE_EXCLUDE_MARGIN];

            for ( int i = 0; i < numOfFaces; i++ ) {
                // One face of a different length discards the whole result, e.g. faces of 176 and
                // 175 bytes return null rather than one trimmed face.
                if (ixdadexFeaturesByte[i].length == 176) {
                    trimmedFeaturesByte[i] =
                            Arrays.copyOfRange(ixdadexFeaturesByte[i], 20, 164);
                } else {
                    // failed
                    return null;
                }
            }

            return trimmedFeaturesByte;

        }

        // failed
        return null;
    }

    /**
     * Turns a serialized IxdadexTag into one 176-byte array per face, keeping the order of the
     * tag's features list.
     */
    public static byte[][] getIxdadexFeaturesByte(byte[] serializedIxdadexTag) {

        try {

            /* to ixdadex tag */
            Feature.IxdadexTag ixdadexTag;
            // Malformed bytes make parseFrom throw InvalidProtocolBufferException, which is caught
            // below and ends in null.
            ixdadexTag = Feature.IxdadexTag.parseFrom(serializedIxdadexTag);

            /* to byte[][] */
            final List<ByteString> facesList;
            facesList = ixdadexTag.getFeaturesList();

            final int numOfFaces = facesList.size();
            final byte[][] ixdadexFeatureBytes = new byte[numOfFaces][176];

            int idx = 0;
            for (final ByteString face : facesList) {
                // A single face that is not exactly 176 bytes rejects the whole tag, the same rule
                // trimIxdadexFeaturesByte applies before cutting.
                if (face.size() == 176) {
                    ixdadexFeatureBytes[idx++] = face.toByteArray();
                } else {
                    // failed
                    return null;
                }
            }

            return ixdadexFeatureBytes;

        } catch (InvalidProtocolBufferException e) {
            Log.e(TAG, e.toString());
        }

        // failed
        return null;
    }

}
