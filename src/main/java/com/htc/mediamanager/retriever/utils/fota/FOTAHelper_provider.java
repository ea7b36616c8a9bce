/*
 * Runs FOTAHelper's three groups-table operations as ContentResolver calls on the provider's
 * groups URI. It also wraps the conversion so that a group-update broadcast can follow it. The
 * base class's doFotaFromSense55 does the work, and this class only adds the notification after
 * it.
 */
package com.htc.mediamanager.retriever.utils.fota;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;

/**
 * Reaches the groups table through the media manager's provider. With notify, the collections'
 * change is broadcast when the conversion is done.
 */
public class FOTAHelper_provider extends FOTAHelper {
    /**
     * Fixed at construction; when false, no broadcast is ever sent.
     */
    private final boolean mNotify;

    public FOTAHelper_provider(Context context, boolean notify) {
        super(context);
        mNotify = notify;
    }

    @Override
    protected Cursor queryFromMCP_Group(String selection, String[] selectionArgs) {
        // A null projection returns all columns, which includes the "group_id" column the base
        // class looks up by name.
        return mContext.getContentResolver().query(MediaCollectionProvider.Groups.getContentUri(), null, selection,
                selectionArgs, null);
    }

    @Override
    protected int updateToMCP_Group(ContentValues values, String selection, String[] selectionArgs) {
        return mContext.getContentResolver().update(MediaCollectionProvider.Groups.getContentUri(), values, selection,
                selectionArgs);
    }

    @Override
    protected int deleteFromMCP_Group(String selection, String[] selectionArgs) {
        return mContext.getContentResolver().delete(MediaCollectionProvider.Groups.getContentUri(), selection,
                selectionArgs);
    }

    @Override
    public int doFotaFromSense55() {
        // The conversion always runs first and returns the number of items given an album.
        int count = super.doFotaFromSense55();
        // The broadcast is sent only when items actually moved, so a run that moves 0 items sends
        // nothing even with notify on.
        if (mNotify && count > 0) {
            // Only receivers that hold the named permission get the broadcast.
            mContext.sendBroadcast(new Intent("com.htc.mediamanager.Intent.ACTION_GROUP_UPDATE_COMPLETED"),
                    "com.htc.sense.permission.MEDIAMANAGER.ACCESS_MM");
        }
        return count;
    }
}
