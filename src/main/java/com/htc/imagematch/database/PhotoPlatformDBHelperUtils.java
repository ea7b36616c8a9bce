package com.htc.imagematch.database;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class PhotoPlatformDBHelperUtils {
    public static final String TAG = PhotoPlatformDBHelperUtils.class.getSimpleName();

    // Copies the cloud feature keyed by docID from the photo platform DB into the feature DB.
    // Returns the inserted row id, 0 if there are no features, or -1 on failure.
    public static long exportCloudFeatureToFeatureDB(Context context, String docID) {
        // These names match the columns the PhotoPlatformDBHelper getters look up. Dropping one
        // makes the matching getter return -1 or null.
        String[] ppDBProjection = {
                "_id",
                "dockey",
                "ixdadex_version",
                "ixdadex_num_faces",
                "ixdadex_features",
        };

        FeatureDBHelper fDBHelper = new FeatureDBHelper(context);
        PhotoPlatformDBHelper ppDBHelper = new PhotoPlatformDBHelper(context);
        Cursor ppDBCursor = null;
        long itemID = -1;

        try {
            ppDBCursor = ppDBHelper.getCursorFromDocKey(ppDBProjection, docID);

            // Only the first row with this dockey is exported. If no row matches, the result stays
            // -1.
            if (ppDBCursor != null && ppDBCursor.moveToFirst()) {
                long id = PhotoPlatformDBHelper.getID(ppDBCursor);
                String docKey = PhotoPlatformDBHelper.getDocKey(ppDBCursor);
                byte[] serializedIxdadexTag = PhotoPlatformDBHelper.getSerializedIxdadexTag(ppDBCursor);

                // An empty dockey or an unreadable tag also returns -1, without touching the
                // feature DB.
                if (!TextUtils.isEmpty(docKey) && serializedIxdadexTag != null) {
                    // Parse the ixdadex feature from serialized ixdadex tag.
                    byte[][] convertedFeatures = FeatureDBHelperUtils.getIxdadexFeaturesByte(serializedIxdadexTag);

                    if (convertedFeatures == null) {
                        itemID = -1;
                    } else if (convertedFeatures.length == 0) {
                        // Return zero, when the photoplatform db has no features
                        itemID = 0;
                    } else {
                        Uri uri = fDBHelper.insertCloudFeature(id, docKey, serializedIxdadexTag);
                        // The new row id is the last segment of the URI; for example, ".../42"
                        // gives 42. A non-numeric segment or a null URI ends in the catches below
                        // and returns -1.
                        itemID = Long.parseLong(uri.getLastPathSegment());
                    }
                }
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, e.toString());
            itemID = -1;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            itemID = -1;
        } finally {
            if (ppDBCursor != null) {
                ppDBCursor.close();
            }
        }
        return itemID;
    }
}
