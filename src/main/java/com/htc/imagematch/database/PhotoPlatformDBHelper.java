/*
 * Reads face feature rows from the photo platform features provider and turns a row into a
 * serialized protobuf tag. The two instance queries return cursors that the caller must close, or
 * null when the projection is empty or the query throws. The static getters read the current row
 * of such a cursor, so the caller must position it first, for example with moveToFirst, and the
 * projection must include the columns they look up.
 */
package com.htc.imagematch.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.drarevio.mercury.provider.PhotoPlatformContract;
import com.google.gson.Gson;
import com.google.protobuf.ByteString;
import com.htc.imagematch.Feature;

import java.io.UnsupportedEncodingException;

public class PhotoPlatformDBHelper {
    private static final String TAG = PhotoPlatformDBHelper.class.getSimpleName();

    private Context mContext;

    public PhotoPlatformDBHelper(Context context) {
        mContext = context;
    }

    /**
     * Returns rows with _id above lastId in ascending order, so passing the last id seen continues
     * a scan; a lastId of 0 includes every row with a positive id.
     */
    public Cursor getCursorFromId(String[] projection, long lastId) {
        String selection = "_id > ?";
        String[] selectionArgs = new String[] {String.valueOf(lastId)};
        String sortOrder = "_id ASC";

        Cursor c = null;
        if (projection != null && projection.length > 0) {
            try {
                c = mContext.getContentResolver().query(
                        PhotoPlatformContract.Features.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        return c;
    }

    /**
     * Matches rows whose dockey equals the given key, in the provider's order.
     */
    public Cursor getCursorFromDocKey(String[] projection, String docKey) {
        String selection = "dockey = ?";
        String[] selectionArgs = new String[] {docKey};
        String sortOrder = null;

        Cursor c = null;
        if (projection != null && projection.length > 0) {
            try {
                c = mContext.getContentResolver().query(
                        PhotoPlatformContract.Features.CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder);
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        return c;
    }
    
    public static long getID(Cursor c) {
        // Stays -1 when the projection lacks _id or the read throws.
        long id = -1;
        try {
            int columnIdIndex = c.getColumnIndex("_id");
            if (columnIdIndex > -1) {
                id = c.getLong(columnIdIndex);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return id;
    }
    
    public static String getDocKey(Cursor c) {
        // Null when the dockey column is absent or the read throws.
        String docKey = null;
        try {
            int columnDocKeyIndex = c.getColumnIndex("dockey");
            if (columnDocKeyIndex > -1) {
                docKey = c.getString(columnDocKeyIndex);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return docKey;
    }

    public static byte[] getSerializedIxdadexTag(Cursor c) {
        byte[] serializedIxdadexTag = null;
        try {
            int columnVersionIndex = c.getColumnIndex("ixdadex_version");
            int columnNumFacesIndex = c.getColumnIndex("ixdadex_num_faces");
            int columnFeaturesIndex = c.getColumnIndex("ixdadex_features");

            // Both the face count and feature columns must be present; otherwise the method
            // returns null.
            if (columnNumFacesIndex >- 1 &&
                    columnFeaturesIndex >-1) {
                int numOfFaces = c.getInt(columnNumFacesIndex);
                String version = c.getString(columnVersionIndex);

                Feature.IxdadexTag.Builder ixdadexTagBuilder = Feature.IxdadexTag
                        .newBuilder()
                        .setIxdadexVersion(version)
                        .setNumFaces(numOfFaces);

                // With zero faces the tag holds only the version and count, and it still
                // serializes to a non-null byte array.
                if (numOfFaces > 0) {
                    // features are stored as a JSON array of ISO-8859-1 strings
                    Gson gson = new Gson();
                    String gsonFeatures = c.getString(columnFeaturesIndex);
                    // Gson turns the JSON text into a String array; malformed text, or a JSON null
                    // that yields a null array, throws inside the outer try, so the method returns
                    // null.
                    String[] features = gson.fromJson(
                            gsonFeatures,
                            String[].class);
                    for (String f : features) {
                        try {
                            // ISO-8859-1 maps each character from 0 to 255 to one byte of the same
                            // value, so the character U+00FF becomes byte 0xFF, giving one byte
                            // per character.
                            ixdadexTagBuilder.addFeatures(
                                    ByteString.copyFrom(f.getBytes("ISO-8859-1")));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }

                Feature.IxdadexTag ixdadexTag = ixdadexTagBuilder.build();
                serializedIxdadexTag = ixdadexTag.toByteArray();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return serializedIxdadexTag;
    }
}
