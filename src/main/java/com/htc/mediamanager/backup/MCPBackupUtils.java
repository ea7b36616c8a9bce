/*
 * Serialises cursor rows to XML for the backup, and on restore parses that XML back into
 * ContentValues that are bulk-inserted into the group, city or place table. The city and place
 * exports share toXML's format. Each restore method goes through fromXML and the content resolver
 * with its own table's URI, and every column value travels as text.
 */
package com.htc.mediamanager.backup;

import android.app.backup.BackupDataInput;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Xml;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.location.CityCacheDbHelper;
import com.htc.mediamanager.providers.location.PlaceCacheDbHelper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The media manager's tables in the backup: each table's rows as XML
 * (&lt;rows&gt;&lt;row&gt;&lt;col name="..."&gt;value&lt;/col&gt;...&lt;/row&gt;&lt;/rows&gt;, row ids left out), and
 * back into the tables on restore.
 */
public class MCPBackupUtils {
    private static final String TAG = "MCPBackupUtils";
    public static final Uri URI_GRUOP = Uri.parse("content://mediamanager/groups");

    /** The rows of the cursor as XML, or null for a null cursor. */
    public static byte[] toXML(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", true);
            xml.startTag(null, "rows");
            // Rewinds to before the first row, so every row is written whatever position the
            // cursor had.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                xml.startTag(null, "row");
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String name = cursor.getColumnName(i);
                    // Leaving out _id lets the table give restored rows new ids; null columns are
                    // left out too, so on restore their keys are simply absent.
                    if ("_id".equals(name) || cursor.isNull(i)) {
                        continue;
                    }
                    xml.startTag(null, "col").attribute(null, "name", name).text(cursor.getString(i)).endTag(null, "col");
                }
                xml.endTag(null, "row");
            }
            xml.endTag(null, "rows");
            xml.endDocument();
            return out.toByteArray();
        } catch (IOException e) {
            LOG.W(TAG, "[toXML] " + e);
            return null;
        }
    }

    public static byte[] cityDataToXML(Cursor cursor) {
        return toXML(cursor);
    }

    public static byte[] placeDataToXML(Cursor cursor) {
        return toXML(cursor);
    }

    /** The current entity's bytes. */
    public static byte[] extractData(BackupDataInput data) throws IOException {
        // Reads the whole current entity in one call, so readNextHeader must already have moved
        // the input onto an entity.
        byte[] buffer = new byte[data.getDataSize()];
        data.readEntityData(buffer, 0, buffer.length);
        return buffer;
    }

    static ArrayList<ContentValues> fromXML(byte[] data) throws Exception {
        ArrayList<ContentValues> rows = new ArrayList<ContentValues>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(data), "UTF-8");
        ContentValues row = null;
        // Only col elements inside an open row are kept, and a row is added only when its end tag
        // is reached. nextText reads the column text and leaves the parser on the col end tag.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "row".equals(parser.getName())) {
                row = new ContentValues();
            } else if (event == XmlPullParser.START_TAG && "col".equals(parser.getName()) && row != null) {
                String name = parser.getAttributeValue(null, "name");
                row.put(name, parser.nextText());
            } else if (event == XmlPullParser.END_TAG && "row".equals(parser.getName()) && row != null) {
                rows.add(row);
                row = null;
            }
        }
        return rows;
    }

    /**
     * Any parse or insert failure is logged and reported as 0 rows; otherwise the count that
     * bulkInsert returns is passed back.
     */
    private static int restore(Context context, Uri uri, byte[] data) {
        try {
            ArrayList<ContentValues> rows = fromXML(data);
            return context.getContentResolver().bulkInsert(uri, rows.toArray(new ContentValues[rows.size()]));
        } catch (Exception e) {
            LOG.W(TAG, "[restore] " + uri + ": " + e);
            return 0;
        }
    }

    public static int restoreMCPGroupTable(Context context, byte[] data) {
        return restore(context, URI_GRUOP, data);
    }

    public static int restoreCityTable(Context context, byte[] data) {
        return restore(context, CityCacheDbHelper.CONTENT_URI, data);
    }

    public static int restorePlaceTable(Context context, byte[] data) {
        return restore(context, PlaceCacheDbHelper.CONTENT_URI, data);
    }
}
