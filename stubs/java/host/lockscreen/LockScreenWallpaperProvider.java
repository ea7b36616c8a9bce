// Stand-in for the launcher's lock-screen wallpaper provider (authority com.htc.lockscreen.wallpaper.provider), a
// host's part: it keeps the one wallpaper it is given in a file of its own, and hands it back to a reader.
package host.lockscreen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class LockScreenWallpaperProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    /** Any mode but "r" writes a new wallpaper. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File wallpaper = new File(getContext().getFilesDir(), "lockscreen_wallpaper");
        return ParcelFileDescriptor.open(wallpaper, ParcelFileDescriptor.parseMode("r".equals(mode) ? "r" : "w"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
