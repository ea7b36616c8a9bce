// Stand-in for the host's media store (authority "media"): indexes the images, videos and music of the folder named by the
// system property "media" and answers MediaStore queries (images, video, audio, files) with the usual columns; a video's size and
// duration are read from its MP4 header boxes, as a device's media scanner does.
package host.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
    static final int MEDIA_TYPE_IMAGE = 1;
    static final int MEDIA_TYPE_AUDIO = 2;
    static final int MEDIA_TYPE_VIDEO = 3;

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // A null name makes SQLiteOpenHelper keep the database in memory, so rows inserted through
        // this provider are lost when its process ends, unlike the device's media store, which
        // keeps them on disk.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                        + " title TEXT, mime_type TEXT, media_type INTEGER, datetaken INTEGER, date_added INTEGER,"
                        + " date_modified INTEGER, width INTEGER, height INTEGER, orientation INTEGER DEFAULT 0,"
                        + " bucket_id TEXT, bucket_display_name TEXT, _size INTEGER, duration INTEGER DEFAULT 0,"
                        + " latitude REAL, longitude REAL, is_drm INTEGER DEFAULT 0, description TEXT,"
                        + " is_music INTEGER DEFAULT 0, title_key TEXT, album TEXT, album_id INTEGER, artist TEXT, artist_id INTEGER, track INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        String folder = System.getProperty("media");
        if (folder != null && !folder.isEmpty() && !folder.startsWith("${")) {
            // The folder is indexed once, here; unlike a device, whose media scanner adds files as
            // they appear, files added later are not found unless they are inserted through
            // insert().
            index(new File(folder));
        }
        return true;
    }

    private void index(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        for (File f : files) {
            if (f.isDirectory()) {
                index(f);
                continue;
            }
            String mime = mimeOf(f.getName());
            if (mime == null) {
                continue;
            }
            db.insert("files", null, describe(f, mime));
        }
    }

    static String mimeOf(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".bmp")) return "image/bmp";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".mp4") || n.endsWith(".m4v")) return "video/mp4";
        if (n.endsWith(".3gp")) return "video/3gpp";
        if (n.endsWith(".mkv")) return "video/x-matroska";
        if (n.endsWith(".webm")) return "video/webm";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        return null;
    }

    private static ContentValues describe(File f, String mime) {
        ContentValues v = new ContentValues();
        File parent = f.getParentFile();
        String bucket = parent == null ? "" : parent.getAbsolutePath();
        long modified = f.lastModified();
        v.put("_data", f.getAbsolutePath());
        v.put("_display_name", f.getName());
        int dot = f.getName().lastIndexOf('.');
        v.put("title", dot > 0 ? f.getName().substring(0, dot) : f.getName());
        v.put("mime_type", mime);
        v.put("media_type", mime.startsWith("image/") ? MEDIA_TYPE_IMAGE : mime.startsWith("audio/") ? MEDIA_TYPE_AUDIO : MEDIA_TYPE_VIDEO);
        // For audio no tags are read, so artist, album, track and duration stay empty or 0, unlike
        // a device's scanner, which fills them from the file's tags.
        v.put("is_music", mime.startsWith("audio/") ? 1 : 0);
        // The date taken is always the file's modification time here; a device's scanner takes it
        // from a JPEG's EXIF date when there is one.
        v.put("datetaken", modified);
        v.put("date_added", modified / 1000);
        v.put("date_modified", modified / 1000);
        v.put("bucket_id", String.valueOf(bucket.toLowerCase(Locale.ROOT).hashCode()));
        v.put("bucket_display_name", parent == null ? "" : parent.getName());
        v.put("_size", f.length());
        if (mime.startsWith("image/")) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (java.io.InputStream in = new java.io.FileInputStream(f)) {
                BitmapFactory.decodeStream(in, null, o);
            } catch (java.io.IOException e) {
                // unreadable: no size
            }
            v.put("width", o.outWidth);
            v.put("height", o.outHeight);
            if (mime.equals("image/jpeg")) {
                try {
                    ExifInterface exif = new ExifInterface(f.getAbsolutePath());
                    int rot = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    v.put("orientation", rot == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                            : rot == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                            : rot == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
                    float[] latLong = new float[2];
                    if (exif.getLatLong(latLong)) {
                        v.put("latitude", latLong[0]);
                        v.put("longitude", latLong[1]);
                    }
                } catch (Exception e) {
                    // no readable EXIF: the defaults stay
                }
            }
        } else if (mime.startsWith("video/")) {
            // Only ISO base media boxes are read, so .mkv and .webm videos get no width, height or
            // duration here, though a device's scanner reports them.
            try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
                readBoxes(in, 0, in.length(), v);
            } catch (IOException e) {
                // not an MP4 the header boxes tell: no size or duration
            }
        }
        return v;
    }

    /** A video's duration (ms, moov/mvhd) and picture size (the video track's moov/trak/tkhd), from its MP4 header boxes. */
    private static void readBoxes(RandomAccessFile in, long start, long end, ContentValues v) throws IOException {
        for (long pos = start, size; pos + 8 <= end; pos += size) {
            in.seek(pos);
            size = in.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            in.readFully(type);
            String name = new String(type, StandardCharsets.US_ASCII);
            int header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) {
                return;
            }
            if (name.equals("moov") || name.equals("trak")) {
                readBoxes(in, pos + header, pos + size, v);
            } else if (name.equals("mvhd")) {
                boolean wide = in.readInt() >>> 24 == 1;
                in.skipBytes(wide ? 16 : 8);
                long scale = in.readInt() & 0xffffffffL;
                long duration = wide ? in.readLong() : in.readInt() & 0xffffffffL;
                if (scale > 0) {
                    v.put("duration", duration * 1000 / scale);
                }
            } else if (name.equals("tkhd")) {
                boolean wide = in.readInt() >>> 24 == 1;
                // times, ids and duration, then layer, group, volume and the matrix
                in.skipBytes((wide ? 32 : 20) + 52);
                int width = in.readInt() >>> 16;
                int height = in.readInt() >>> 16;
                if (width > 0 && height > 0) {
                    v.put("width", width);
                    v.put("height", height);
                }
            }
        }
    }

    /** The rows a URI names: { where, id or null }. media/external/images/media[/id], …/video/media[/id], …/audio/media[/id], …/file[/id]. */
    private static String[] target(Uri uri) {
        List<String> seg = uri.getPathSegments();
        String where;
        int idIndex;
        // The first segment, the volume name, is never checked, so any volume answers with the
        // same rows, where the device's media store rejects an unknown volume.
        if (seg.size() >= 3 && seg.get(1).equals("images") && seg.get(2).equals("media")) {
            where = "media_type=" + MEDIA_TYPE_IMAGE;
            idIndex = 3;
        } else if (seg.size() >= 3 && seg.get(1).equals("video") && seg.get(2).equals("media")) {
            where = "media_type=" + MEDIA_TYPE_VIDEO;
            idIndex = 3;
        } else if (seg.size() >= 3 && seg.get(1).equals("audio") && seg.get(2).equals("media")) {
            where = "media_type=" + MEDIA_TYPE_AUDIO;
            idIndex = 3;
        } else if (seg.size() >= 2 && (seg.get(1).equals("file") || seg.get(1).equals("files"))) {
            where = null;
            idIndex = 2;
        } else {
            throw new IllegalArgumentException("Unknown URL: " + uri);
        }
        String id = seg.size() > idIndex ? seg.get(idIndex) : null;
        return new String[] {where, id};
    }

    private static String where(String[] target, String selection) {
        StringBuilder sb = new StringBuilder();
        if (target[0] != null) {
            sb.append(target[0]);
        }
        if (target[1] != null) {
            if (sb.length() > 0) sb.append(" AND ");
            sb.append("_id=?");
        }
        if (!TextUtils.isEmpty(selection)) {
            if (sb.length() > 0) sb.append(" AND ");
            sb.append('(').append(selection).append(')');
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /** The arguments of where(target, selection): the row id first, then the selection's. */
    private static String[] args(String[] target, String[] selectionArgs) {
        if (target[1] == null) {
            return selectionArgs;
        }
        List<String> all = new ArrayList<String>();
        all.add(String.valueOf(Long.parseLong(target[1])));
        if (selectionArgs != null) {
            all.addAll(Arrays.asList(selectionArgs));
        }
        return all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri);
        Cursor c = mHelper.getReadableDatabase().query("files", projection, where(t, selection), args(t, selectionArgs),
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        String[] t = target(uri);
        // A URI without an id gives null here, where the device's media store answers with the
        // collection's dir MIME type, such as vnd.android.cursor.dir/image.
        if (t[1] == null) {
            return null;
        }
        try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] t = target(uri);
        ContentValues v = new ContentValues(values);
        if (t[0] != null && !v.containsKey("media_type")) {
            v.put("media_type", Integer.parseInt(t[0].substring(t[0].indexOf('=') + 1)));
        }
        long id = mHelper.getWritableDatabase().insert("files", null, v);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /** An item's bytes: its file (_data), as the media store opens it for readers of a content URI. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
        }
        if (path == null) {
            throw new FileNotFoundException("no media item " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        int n = mHelper.getWritableDatabase().update("files", values, where(t, selection), args(t, selectionArgs));
        if (n > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri);
        // Only the rows go and the files stay on disk, whereas the device's media store also
        // deletes an item's file.
        int n = mHelper.getWritableDatabase().delete("files", where(t, selection), args(t, selectionArgs));
        if (n > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return n;
    }
}
