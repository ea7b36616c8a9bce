package com.htc.mediamanager.retriever.utils.fota;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;

/**
 * Turns the virtual folders of an older (Sense 5.5) media manager into albums after an update or
 * a restore: the items of each virtual folder get that group as their album (c_album), and the
 * group stays as the album's row. Subclasses reach the groups table directly or through the
 * provider.
 */
public abstract class FOTAHelper {
    private static final String TAG = "FOTAHelper";
    protected final Context mContext;

    public FOTAHelper(Context context) {
        mContext = context;
    }

    protected abstract Cursor queryFromMCP_Group(String selection, String[] selectionArgs);

    protected abstract int updateToMCP_Group(ContentValues values, String selection, String[] selectionArgs);

    protected abstract int deleteFromMCP_Group(String selection, String[] selectionArgs);

    /** Returns the number of items moved into albums. */
    public int doFotaFromSense55() {
        int count = 0;
        Cursor groups = queryFromMCP_Group(null, null);
        if (groups == null) {
            return 0;
        }
        try {
            int idIndex = groups.getColumnIndex("group_id");
            while (groups.moveToNext()) {
                String groupId = groups.getString(idIndex);
                if (groupId == null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("c_album", groupId);
                count += mContext.getContentResolver().update(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, values,
                        "v_folder=? AND c_album IS NULL", new String[] {groupId});
            }
        } catch (Exception e) {
            LOG.W(TAG, "[doFotaFromSense55] " + e);
        } finally {
            groups.close();
        }
        LOG.D(TAG, "[doFotaFromSense55] items moved: " + count);
        return count;
    }
}
