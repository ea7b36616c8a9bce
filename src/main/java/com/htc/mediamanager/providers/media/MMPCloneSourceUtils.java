/*
 * Copies one item's favorite flag, album and virtual folder onto each destination row of the media
 * table, and links each destination to every tag of the source. The source and each destination
 * are first synced from the media store so that their rows exist. The source's values and tag ids
 * are read once and reused for every destination, and observers are notified once at the end.
 */
package com.htc.mediamanager.providers.media;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.tagcollection.TagInfoDBHelper;

import java.util.ArrayList;

/**
 * Gives items saved from another item (an edited copy) the source's media manager data: its
 * favorite mark, album and virtual folder, and its tags.
 */
public class MMPCloneSourceUtils {
    private static final String TAG = "MMPCloneSourceUtils";
    private static final String[] CLONED_COLUMNS = {"favorite", "c_album", "v_folder"};

    /** Source and destinations are media store or media manager item URIs. False when the source is unknown. */
    public static boolean MMPCloneSources(Context context, Uri source, ArrayList<Uri> destinations, android.os.Bundle extras) {
        // A missing argument or an empty destination list changes nothing and returns false.
        if (context == null || source == null || destinations == null || destinations.isEmpty()) {
            return false;
        }
        // Only the numeric last segment is used, so a media store URI and a media manager URI for
        // the same item give the same id.
        long sourceId = ContentUris.parseId(source);
        SQLiteDatabase db = MediaManagerProviderImpl.getDatabase(context);
        // Creates or refreshes the source row before it is read. If the media store does not know
        // the item, no row exists and the call returns false below.
        MediaManagerProviderImpl.syncFromMediaStore(context, sourceId);
        ContentValues values = new ContentValues();
        Cursor c = db.query("files", CLONED_COLUMNS, "_id=?", new String[] {String.valueOf(sourceId)}, null, null, null);
        try {
            if (!c.moveToFirst()) {
                LOG.W(TAG, "[MMPCloneSources] unknown source " + source);
                return false;
            }
            values.put("favorite", c.getInt(0));
            values.put("c_album", c.getString(1));
            values.put("v_folder", c.getString(2));
        } finally {
            c.close();
        }
        // The source's tag ids, read from the tag database's link table, which is keyed by media
        // store id.
        ArrayList<Long> tagIds = new ArrayList<Long>();
        TagInfoDBHelper tagHelper = new TagInfoDBHelper(context);
        SQLiteDatabase tagDb = tagHelper.getWritableDatabase();
        Cursor t = tagDb.query("Image_tab_Table", new String[] {"Tag_id"}, "Media_Provider_image_id=?",
                new String[] {String.valueOf(sourceId)}, null, null, null);
        try {
            while (t.moveToNext()) {
                tagIds.add(t.getLong(0));
            }
        } finally {
            t.close();
        }
        for (Uri destination : destinations) {
            long id = ContentUris.parseId(destination);
            MediaManagerProviderImpl.syncFromMediaStore(context, id);
            // A destination unknown to the media store has no row, so this update changes nothing;
            // its tag links are still added.
            db.update("files", values, "_id=?", new String[] {String.valueOf(id)});
            for (Long tagId : tagIds) {
                ContentValues link = new ContentValues();
                link.put("Media_Provider_image_id", id);
                link.put("Tag_id", tagId);
                // With CONFLICT_IGNORE, a link that breaks a table constraint is skipped instead
                // of making the call fail.
                tagDb.insertWithOnConflict("Image_tab_Table", null, link, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
        tagHelper.close();
        MediaManagerProviderImpl.notifyChange(context);
        return true;
    }
}
