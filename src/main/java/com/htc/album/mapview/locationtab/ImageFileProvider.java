package com.htc.album.mapview.locationtab;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.htc.album.mapview.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * The provider to manage the photo file cache of the location photo pool.
 */
public class ImageFileProvider extends ContentProvider {
    /** TAG */
    private static final String TAG = ImageFileProvider.class.getSimpleName();

    /** the authority */
    private static final String AUTHORITY = "location_file_cache";

    /** the local file cache */
    private static final int PHOTO_INFO_LOCAL_FILE_CACHE = 1;

    /** the local list file cache */
    private static final int PHOTO_INFO_LOCAL_FILE_LIST_CACHE = 2;

    /** the cloud file cache */
    private static final int PHOTO_INFO_CLOUD_FILE_CACHE = 3;

    /** the cloud list file cache */
    private static final int PHOTO_INFO_CLOUD_FILE_LIST_CACHE = 4;

    /** The cache dir */
    private String mCacheDirPath;

    /** The cloud cache dir */
    private String mCloudCacheDirPath;

    /** matcher */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The matcher must be filled before any instance resolves a URI, so this runs once when
        // the class loads.
        addUri();
    }

    /**
     * add URI
     */
    private static void addUri() {
        // Each pattern pairs with one case in getCacheFolderPath. Go by that switch rather than
        // the constant names: list_item URIs land in list_item folders and grid_item URIs in
        // grid_item folders. The # segment matches only digits.
        sUriMatcher.addURI(AUTHORITY, "local/list_item/#", PHOTO_INFO_LOCAL_FILE_CACHE);
        sUriMatcher.addURI(AUTHORITY, "local/grid_item/#", PHOTO_INFO_LOCAL_FILE_LIST_CACHE);
        sUriMatcher.addURI(AUTHORITY, "cloud/list_item/#", PHOTO_INFO_CLOUD_FILE_CACHE);
        sUriMatcher.addURI(AUTHORITY, "cloud/grid_item/#", PHOTO_INFO_CLOUD_FILE_LIST_CACHE);
    }

    /**
     * Construct photo file cache uri.
     * 
     * @param isOnline if from cloud
     * @param isListItem if is list item size
     * @param photoId the photo id
     * @return the uri
     */
    static Uri constructPhotoFileCacheUri(boolean isOnline, boolean isListItem, long photoId) {
        StringBuilder uriBuilder = new StringBuilder();
        uriBuilder.append(ContentResolver.SCHEME_CONTENT + "://");
        uriBuilder.append(AUTHORITY).append("/");

        if (isOnline) {
            if (isListItem) {
                uriBuilder.append("cloud/list_item");
            } else {
                uriBuilder.append("cloud/grid_item");
            }
        } else {
            if (isListItem) {
                uriBuilder.append("local/list_item");
            } else {
                uriBuilder.append("local/grid_item");
            }
        }

        uriBuilder.append("/").append(photoId);

        return Uri.parse(uriBuilder.toString());
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // Local and cloud photos use separate subtrees of the app cache directory. The folders
        // themselves are created lazily in openFile.
        mCacheDirPath = getContext().getCacheDir().getAbsolutePath() + "/location";
        mCloudCacheDirPath = getContext().getCacheDir().getAbsolutePath() + "/cloud_location";

        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#query(android .net.Uri, java.lang.String[], java.lang.String, java.lang.String[],
     * java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#getType(android .net.Uri)
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#insert(android. net.Uri, android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    /**
     * Gets the cache folder path.
     * 
     * @param uri the uri
     * @return the cache folder path
     */
    private String getCacheFolderPath(Uri uri) {
        // Picks the local or cloud root from the source segment and appends the size folder. The
        // id is not part of the result, so callers add the file name themselves.
        String folderName = "";
        String cacheDirPath = "";
        Logger.logD(TAG, "uri folder:" + uri.toString());

        switch (sUriMatcher.match(uri)) {
            case PHOTO_INFO_LOCAL_FILE_CACHE:
                cacheDirPath = mCacheDirPath;
                folderName = "list_item";
                break;

            case PHOTO_INFO_LOCAL_FILE_LIST_CACHE:
                cacheDirPath = mCacheDirPath;
                folderName = "grid_item";
                break;

            case PHOTO_INFO_CLOUD_FILE_CACHE:
                cacheDirPath = mCloudCacheDirPath;
                folderName = "list_item";
                break;

            case PHOTO_INFO_CLOUD_FILE_LIST_CACHE:
                cacheDirPath = mCloudCacheDirPath;
                folderName = "grid_item";
                break;

            default:
                break;
        }

        Logger.logD(TAG, "folder name:" + cacheDirPath + "/" + folderName);
        return cacheDirPath + "/" + folderName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
     */
    @Override
    @SuppressWarnings("javadoc")
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int counter = 0;
        // An id of 0 or less, as sent by DecodePhotoInfo.getPhotoFileCachePruneUri, means prune
        // the whole folder. A positive id removes just that file.
        long photoId = ContentUris.parseId(uri);

        if (photoId <= 0) {
            Logger.logD(TAG, "try to prune");

            File folder = new File(getCacheFolderPath(uri));
            File[] files = folder.listFiles();

            // listFiles gives null when the folder does not exist yet or cannot be read, and then
            // nothing is pruned.
            if (files == null) {
                return counter;
            }

            Logger.logD(TAG, "file counter: " + files.length);

            // prune the oldest files once the folder holds too many
            final int buffer = 60;
            final int deleteCount = 12;
            // Example: with 61 files, the 12 that sort first are deleted, leaving 49. With 60 or
            // fewer files, nothing is deleted. The second test keeps the loop inside the array.
            if ((files.length > buffer) && (files.length > deleteCount)) {
                Arrays.sort(files, new ImageModifiedTimestampComparator());

                for (int idx = 0; idx < deleteCount; idx++) {
                    // A failed delete is logged and skipped, so the returned count can be below
                    // 12.
                    boolean isRemoved = files[idx].delete();

                    if (isRemoved) {
                        Logger.logD(TAG, "remove " + files[idx].getAbsolutePath() + " successfully");
                        counter++;
                    } else {
                        Logger.logW(TAG, "remove " + files[idx].getAbsolutePath() + " failed");
                    }
                }

                Logger.logD(TAG, "deleted " + counter + " files");
            }
        } else {
            File file = new File(getCacheFolderPath(uri), String.valueOf(photoId));
            if (file.exists() && file.delete()) {
                counter = 1;
            }
        }

        return counter;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    @SuppressWarnings("javadoc")
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int counter = 0;
        long photoId = ContentUris.parseId(uri);

        File file = new File(getCacheFolderPath(uri), String.valueOf(photoId));
        // Returns 1 only for an existing, non-empty file whose time was set. On 0,
        // ImageFileLRUCache.updatePhotoFileCache treats the photo as uncached and writes the
        // bitmap afresh.
        if (file.exists() && file.length() > 0 && file.setLastModified(System.currentTimeMillis())) {
            counter = 1;
        }

        return counter;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.content.ContentProvider#openFile(android.net.Uri, java.lang.String)
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // ensure cache folder is ready
        File folder = new File(getCacheFolderPath(uri));
        // The folder must exist first, because createNewFile throws when the parent directory is
        // missing.
        if (!folder.exists()) {
            folder.mkdirs();
        }

        long photoId = ContentUris.parseId(uri);
        File file = new File(getCacheFolderPath(uri), String.valueOf(photoId));
        // Opening always leaves a file in place, so even a read of an uncached photo creates an
        // empty file. Such a file is deleted and recreated on the next open, and update never
        // counts it as cached.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Logger.logW(TAG, e.getMessage());
            }
        } else if (file.length() == 0) {
            file.delete();

            try {
                file.createNewFile();
            } catch (IOException e) {
                Logger.logW(TAG, e.getMessage());
            }
        } else {
            if (file.setLastModified(System.currentTimeMillis())) {
                Logger.logW(TAG, "update modified time successfully");
            }
        }

        // The requested mode is ignored and every open is read-write. This serves both
        // openInputStream and the "rw" openOutputStream in ImageFileLRUCache.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
