package com.htc.album;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.htc.album.util.AlbumObjectManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.List;

/**
 * The older gallery generation's media kinds: the items of the media store (photos and videos)
 * and the lists the older screens page through.
 */
public class ImageManager {

    /** Where the items of a list are read from. */
    public enum DataLocation { NONE, INTERNAL, EXTERNAL, PHONE, ALL }

    /** Newest first: sort 2; oldest first: sort 1. */
    public static final int SORT_ASCENDING = 1;

    private static final int THUMBNAIL_TARGET_SIZE = 320;
    private static final int MINI_THUMB_TARGET_SIZE = 96;

    private static ImageManager sInstance = null;

    /** The full-screen view's size: the largest a single item opened by its uri is decoded at. */
    public static int sScreenWidth;
    public static int sScreenHeight;

    /** A decode that another thread may stop: get() then gives null. */
    public interface IGetBitmap_cancelable {
        Bitmap get();

        void cancel();
    }

    public static synchronized ImageManager instance() {
        if (sInstance == null) {
            sInstance = new ImageManager();
        }
        return sInstance;
    }

    /** The shared storage is there to read and write. */
    public static boolean hasStorage() {
        return hasStorage(true);
    }

    /** The shared storage is there to read, and to write when requireWriteAccess. */
    public static boolean hasStorage(boolean requireWriteAccess) {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /** The subsampling that decodes an image (bounds in options) with its shorter side still at least target. */
    public static int computeSampleSize(BitmapFactory.Options options, int target) {
        int shorter = Math.min(options.outWidth, options.outHeight);
        return target <= 0 || shorter <= target ? 1 : shorter / target;
    }

    /** The bitmap turned by degrees (a multiple of 90); the same bitmap when there is nothing to turn. */
    public static Bitmap rotate(Bitmap b, int degrees) {
        if (degrees % 360 == 0 || b == null) return b;
        Matrix m = new Matrix();
        m.setRotate(degrees, b.getWidth() / 2f, b.getHeight() / 2f);
        try {
            Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            if (b != b2) {
                b.recycle();
            }
            return b2;
        } catch (OutOfMemoryError ex) {
            return b;
        }
    }

    /** An image or video item of the older screens. */
    public interface IImage {
        Uri fullSizeImageUri();

        long fullSizeImageId();

        String getMimeType();

        String getDataPath();

        String getTitle();

        String getDisplayName();

        long getSize();

        long getDateModified();

        int getWidth();

        int getHeight();

        boolean isDrm();

        boolean isVideo();

        int getDegreesRotated();

        /** A small square-ish thumbnail (grid); null when the file can not be read. */
        Bitmap miniThumbBitmap();

        /** A thumbnail for the film strip; null when the file can not be read. */
        Bitmap thumbBitmap();

        /** Marks the file as one that can not be decoded. */
        void fileCorrupted();

        boolean isCorrupted();

        boolean isFavorite();

        /** The time the item is sorted by (ms): when it was taken, else when its file was changed. */
        long getSortBase();

        long getDateAdded();

        /** The item's bytes; null when they can not be read. */
        InputStream fullSizeImageData();

        /** Turns the item by degrees in the store (its orientation); false when that fails. */
        boolean rotateImageBy(int degrees);

        /** A decode of the item with its longer side near maxSide, which can be cancelled. */
        IGetBitmap_cancelable fullSizeBitmap_cancelable(int maxSide);
    }

    /** The items a screen pages through. */
    public interface IImageList {
        int getCount();

        boolean isEmpty();

        IImage getImageAt(int i);

        /** Lets go of what the list holds while its screen is away. */
        void deactivate();

        void closeCursor();

        /** Takes up the list again after deactivate. */
        void activate();

        /** Reads the items again from where they came. */
        void startRequery();

        /** Deletes the items of these ids (photos, videos, DRM photos, DRM videos) from the store and the list. */
        void removeImages(int[] imageIds, int[] videoIds, int[] drmImageIds, int[] drmVideoIds);

        /** The folders of the items: bucket id to folder name. */
        HashMap<String, String> getBucketIds();
    }

    /** A photo of the media store. */
    public static class Image implements IImage {
        protected final ContentResolver mResolver;
        protected final Uri mBaseUri;
        protected final long mId;
        protected final String mDataPath;
        protected final String mMimeType;
        protected final String mTitle;
        protected final String mDisplayName;
        protected final long mSize;
        protected final long mDateTaken;
        protected final long mDateModified;
        protected final int mWidth;
        protected final int mHeight;
        protected int mRotation;
        protected final long mDateAdded;
        protected final boolean mFavorite;
        protected final String mBucketId;
        protected final String mBucketName;
        private boolean mCorrupted = false;

        /** An item known by its uri alone (no store row): its file path when the uri is a file. */
        protected Image(ContentResolver cr, Uri uri, String mimeType) {
            mResolver = cr;
            mBaseUri = uri;
            mId = -1;
            mDataPath = "file".equals(uri.getScheme()) ? uri.getPath() : null;
            mMimeType = mimeType;
            mTitle = mDisplayName = uri.getLastPathSegment();
            mSize = mDateTaken = mDateModified = mDateAdded = 0;
            mWidth = mHeight = mRotation = 0;
            mFavorite = false;
            mBucketId = mBucketName = null;
        }

        protected Image(ContentResolver cr, Uri baseUri, Cursor c, int rotation) {
            mResolver = cr;
            mBaseUri = baseUri;
            mId = c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
            mDataPath = string(c, MediaStore.MediaColumns.DATA);
            mMimeType = string(c, MediaStore.MediaColumns.MIME_TYPE);
            mTitle = string(c, MediaStore.MediaColumns.TITLE);
            mDisplayName = string(c, MediaStore.MediaColumns.DISPLAY_NAME);
            mSize = number(c, MediaStore.MediaColumns.SIZE);
            mDateTaken = number(c, "datetaken");
            mDateModified = number(c, MediaStore.MediaColumns.DATE_MODIFIED);
            mWidth = (int) number(c, MediaStore.MediaColumns.WIDTH);
            mHeight = (int) number(c, MediaStore.MediaColumns.HEIGHT);
            mRotation = rotation;
            mDateAdded = number(c, MediaStore.MediaColumns.DATE_ADDED);
            mFavorite = number(c, "favorite") == 1;
            mBucketId = string(c, MediaStore.Images.ImageColumns.BUCKET_ID);
            mBucketName = string(c, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
        }

        public boolean isFavorite() {
            return mFavorite;
        }

        public long getSortBase() {
            return getSortTime();
        }

        public long getDateAdded() {
            return mDateAdded;
        }

        public InputStream fullSizeImageData() {
            try {
                return mResolver.openInputStream(fullSizeImageUri());
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }

        public boolean rotateImageBy(int degrees) {
            if (isVideo() || mId < 0) return false;
            int rotation = ((mRotation + degrees) % 360 + 360) % 360;
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(MediaStore.Images.ImageColumns.ORIENTATION, rotation);
            if (mResolver.update(fullSizeImageUri(), values, null, null) <= 0) return false;
            mRotation = rotation;
            return true;
        }

        public IGetBitmap_cancelable fullSizeBitmap_cancelable(final int maxSide) {
            final BitmapFactory.Options o = new BitmapFactory.Options();
            return new IGetBitmap_cancelable() {
                public Bitmap get() {
                    return o.mCancel ? null : decode(maxSide, true, o);
                }

                public void cancel() {
                    o.requestCancelDecode();
                }
            };
        }

        public Uri fullSizeImageUri() {
            return android.content.ContentUris.withAppendedId(mBaseUri, mId);
        }

        public long fullSizeImageId() {
            return mId;
        }

        public String getMimeType() {
            return mMimeType;
        }

        public String getDataPath() {
            return mDataPath;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getDisplayName() {
            return mDisplayName;
        }

        public long getSize() {
            return mSize;
        }

        public long getDateModified() {
            return mDateModified;
        }

        /** The time the item is sorted by: when it was taken, else when its file was changed. */
        long getSortTime() {
            return mDateTaken != 0 ? mDateTaken : mDateModified * 1000L;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public boolean isDrm() {
            return false;
        }

        public boolean isVideo() {
            return false;
        }

        public int getDegreesRotated() {
            return mRotation;
        }

        public Bitmap miniThumbBitmap() {
            return decode(MINI_THUMB_TARGET_SIZE);
        }

        public Bitmap thumbBitmap() {
            return decode(THUMBNAIL_TARGET_SIZE);
        }

        /** The file decoded with the largest power-of-two sample that keeps its short side at least target. */
        protected Bitmap decode(int target) {
            return decode(target, false, new BitmapFactory.Options());
        }

        /** As decode(target), on the longer side when longer; o may be cancelled from another thread. */
        protected Bitmap decode(int target, boolean longer, BitmapFactory.Options o) {
            if (mCorrupted) return null;
            o.inJustDecodeBounds = true;
            decodeInto(o);
            if (o.outWidth <= 0 || o.outHeight <= 0 || o.mCancel) return null;
            int side = longer ? Math.max(o.outWidth, o.outHeight) : Math.min(o.outWidth, o.outHeight);
            int sample = 1;
            while (side / (sample * 2) >= target) sample *= 2;
            o.inJustDecodeBounds = false;
            o.inSampleSize = sample;
            return decodeInto(o);
        }

        /** The item's file, or else the stream of its uri, decoded with o. */
        private Bitmap decodeInto(BitmapFactory.Options o) {
            if (mDataPath != null) return BitmapFactory.decodeFile(mDataPath, o);
            InputStream in = fullSizeImageData();
            if (in == null) return null;
            try {
                return BitmapFactory.decodeStream(in, null, o);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to read
                }
            }
        }

        public void fileCorrupted() {
            mCorrupted = true;
        }

        public boolean isCorrupted() {
            return mCorrupted;
        }

        private static String string(Cursor c, String column) {
            int i = c.getColumnIndex(column);
            return i < 0 || c.isNull(i) ? null : c.getString(i);
        }

        private static long number(Cursor c, String column) {
            int i = c.getColumnIndex(column);
            return i < 0 || c.isNull(i) ? 0 : c.getLong(i);
        }
    }

    /** A video of the media store: its thumbnails are frames of the video. */
    public static class VideoObject extends Image {
        protected VideoObject(ContentResolver cr, Uri baseUri, Cursor c) {
            super(cr, baseUri, c, 0);
        }

        @Override
        public boolean isVideo() {
            return true;
        }

        @Override
        protected Bitmap decode(int target) {
            if (getDataPath() == null || isCorrupted()) return null;
            Bitmap frame = ThumbnailUtils.createVideoThumbnail(getDataPath(),
                    target <= MINI_THUMB_TARGET_SIZE ? MediaStore.Images.Thumbnails.MICRO_KIND : MediaStore.Images.Thumbnails.MINI_KIND);
            return frame;
        }
    }

    /**
     * A DRM protected item of the platform's DRM store: its delivery type (1 forward lock,
     * 2 combined delivery, 3 separate delivery) is a column of the store.
     */
    public static class DrmMedia extends Image {
        private final int mDrmType;

        protected DrmMedia(ContentResolver cr, Uri baseUri, Cursor c) {
            super(cr, baseUri, c, 0);
            int i = c.getColumnIndex("delivery_type");
            mDrmType = i < 0 || c.isNull(i) ? 1 : c.getInt(i);
        }

        public int getDrmType() {
            return mDrmType;
        }

        /**
         * The item's rights state, asked of the DRM store without a dialog: 0 valid (forward lock
         * always), 1 rights to download (separate delivery without rights), 2 expired, 3 the
         * clock is not in sync.
         */
        public int getDrmStateWithoutDialog() {
            if (mDrmType == 1) return 0;
            android.provider.DrmStore.DrmConstraint constraint = android.provider.DrmStore.getDrmConstraint(mResolver,
                    fullSizeImageUri(), isVideo() ? 1 : 2);
            if (constraint == null) return mDrmType == 3 ? 1 : 2;
            int result = android.provider.DrmStore.checkExpiration(mResolver, constraint, fullSizeImageUri());
            return result == 0 ? 0 : (result == -5 ? 3 : 2);
        }

        /** The state is asked of the DRM store afresh each time, so it is always known. */
        public boolean IsDrmStateBeenChecked() {
            return true;
        }

        /** A thumbnail made even of protected content, while its rights are valid; else null. */
        public Bitmap forceMakeThumbBitmap() {
            return getDrmStateWithoutDialog() == 0 ? super.decode(THUMBNAIL_TARGET_SIZE) : null;
        }

        /** The state is asked of the DRM store afresh each time, so there is no checked state to forget. */
        public void setDrmStateToNonCheck() {
        }

        /** The rights state now, as getDrmStateWithoutDialog tells it; the caller shows any dialog. */
        public int updateDrmState(boolean showDialog) {
            return getDrmStateWithoutDialog();
        }

        /** The frames of the item's GIF file; 1 when it is no GIF that can be read. */
        public int getFrameCount() {
            com.htc.lib1.GIFImageParser parser = null;
            try {
                parser = new com.htc.lib1.GIFImageParser();
                parser.setDataPath(getDataPath());
                int n = parser.frameCount();
                return Math.max(1, n);
            } catch (RuntimeException e) {
                return 1;
            } finally {
                if (parser != null) parser.release();
            }
        }

        @Override
        public boolean isDrm() {
            return true;
        }

        /** Protected content is not decoded for thumbnails. */
        @Override
        protected Bitmap decode(int target) {
            return null;
        }
    }

    /** A DRM protected video: where its content lies in the DCF file (header and trailer lengths, content id). */
    public static class DrmVideo extends DrmMedia {
        private final int mContentOffset;
        private final int mBoundary;
        private final String mContentId;

        protected DrmVideo(ContentResolver cr, Uri baseUri, Cursor c) {
            super(cr, baseUri, c);
            int i = c.getColumnIndex("drm_header_len");
            mContentOffset = i < 0 || c.isNull(i) ? 0 : c.getInt(i);
            i = c.getColumnIndex("drm_trailor_len");
            mBoundary = i < 0 || c.isNull(i) ? 0 : c.getInt(i);
            i = c.getColumnIndex("sd_content_id");
            mContentId = i < 0 ? null : c.getString(i);
        }

        public int getContentOffset() {
            return mContentOffset;
        }

        public int getBoundary() {
            return mBoundary;
        }

        public String getContentId() {
            return mContentId;
        }

        @Override
        public boolean isVideo() {
            return true;
        }
    }

    /** The photos and videos of one or more media store tables, merged in the list's sort order. */
    public static class ImageListUber implements IImageList {
        private final List<IImage> mList;
        /** Reads the items again; null for a list made of given items. */
        private final Callable<List<IImage>> mLoader;
        private volatile boolean mCancelDelete = false;

        public ImageListUber(List<IImage> list) {
            this(list, null);
        }

        ImageListUber(List<IImage> list, Callable<List<IImage>> loader) {
            mList = list;
            mLoader = loader;
        }

        public void activate() {
        }

        public void startRequery() {
            if (mLoader == null) return;
            try {
                List<IImage> items = mLoader.call();
                synchronized (mList) {
                    mList.clear();
                    mList.addAll(items);
                }
            } catch (Exception e) {
                android.util.Log.w("ImageManager", "requery failed", e);
            }
        }

        /** Stops a removeImages under way after the item it is deleting. */
        public void cancelDeleting() {
            mCancelDelete = true;
        }

        public void resetCancelDelete() {
            mCancelDelete = false;
        }

        public void removeImages(int[] imageIds, int[] videoIds, int[] drmImageIds, int[] drmVideoIds) {
            for (IImage image : new ArrayList<IImage>(mList)) {
                if (mCancelDelete) break;
                int[] ids = image.isDrm() ? (image.isVideo() ? drmVideoIds : drmImageIds)
                        : (image.isVideo() ? videoIds : imageIds);
                if (!contains(ids, image.fullSizeImageId())) continue;
                ((Image) image).mResolver.delete(image.fullSizeImageUri(), null, null);
                mList.remove(image);
            }
        }

        private static boolean contains(int[] ids, long id) {
            if (ids == null) return false;
            for (int i : ids) if (i == id) return true;
            return false;
        }

        public HashMap<String, String> getBucketIds() {
            HashMap<String, String> buckets = new HashMap<String, String>();
            for (IImage image : mList) {
                Image item = (Image) image;
                if (item.mBucketId != null) buckets.put(item.mBucketId, item.mBucketName);
            }
            return buckets;
        }

        public int getDrmContentCount() {
            int n = 0;
            for (IImage image : mList) if (image.isDrm()) n++;
            return n;
        }

        public int getNonDrmImageCount() {
            int n = 0;
            for (IImage image : mList) if (!image.isDrm() && !image.isVideo()) n++;
            return n;
        }

        public int getNonDrmVideoCount() {
            int n = 0;
            for (IImage image : mList) if (!image.isDrm() && image.isVideo()) n++;
            return n;
        }

        /** Items that may leave the device: all but forward-locked DRM ones. */
        public int getSharableImageCount() {
            return countWhere(false, true);
        }

        public int getSharableVideoCount() {
            return countWhere(true, true);
        }

        /** Items that may be set as a picture: all but DRM ones whose rights are not valid. */
        public int getCanSetAsImageCount() {
            return countWhere(false, false);
        }

        public int getCanSetAsVideoCount() {
            return countWhere(true, false);
        }

        private int countWhere(boolean video, boolean sharable) {
            int n = 0;
            for (IImage image : mList) {
                if (image.isVideo() != video) continue;
                if (!image.isDrm()) {
                    n++;
                } else if (sharable ? ((DrmMedia) image).getDrmType() != 1
                        : ((DrmMedia) image).getDrmStateWithoutDialog() == 0) {
                    n++;
                }
            }
            return n;
        }

        public int getCount() {
            return mList.size();
        }

        public boolean isEmpty() {
            return mList.isEmpty();
        }

        public IImage getImageAt(int i) {
            return i < 0 || i >= mList.size() ? null : mList.get(i);
        }

        /** The items are read at once, so no cursor stays open to let go of. */
        public void deactivate() {
        }

        public void closeCursor() {
        }

        public int getImageCount() {
            int n = 0;
            for (IImage image : mList) if (!image.isVideo()) n++;
            return n;
        }

        public int getVideoCount() {
            return mList.size() - getImageCount();
        }
    }

    /** A list of the one item a screen was opened on by its uri. */
    public static class SingleImageList implements IImageList {
        private final UriImage mImage;

        public SingleImageList(ContentResolver cr, Uri uri, String mimeType) {
            mImage = new UriImage(cr, uri, mimeType);
        }

        public int getCount() {
            return 1;
        }

        public boolean isEmpty() {
            return false;
        }

        public IImage getImageAt(int i) {
            return i == 0 ? mImage : null;
        }

        public void deactivate() {
        }

        public void closeCursor() {
        }

        public void activate() {
        }

        public void startRequery() {
        }

        /** The item was not read from the store, so it is not deleted through the list. */
        public void removeImages(int[] imageIds, int[] videoIds, int[] drmImageIds, int[] drmVideoIds) {
            throw new UnsupportedOperationException("a single item opened by its uri");
        }

        public HashMap<String, String> getBucketIds() {
            return new HashMap<String, String>();
        }

        /** An item known by its uri alone. */
        public static class UriImage extends Image {
            UriImage(ContentResolver cr, Uri uri, String mimeType) {
                super(cr, uri, mimeType);
            }

            @Override
            public Uri fullSizeImageUri() {
                return mBaseUri;
            }

            @Override
            public boolean isVideo() {
                return mMimeType != null && mMimeType.startsWith("video/");
            }

            /** The item decoded to fit the full-screen view (the thumbnail size before that is known). */
            public Bitmap scaladoThumbBitmap() {
                int side = Math.max(sScreenWidth, sScreenHeight);
                return decode(side > 0 ? side : THUMBNAIL_TARGET_SIZE, true, new BitmapFactory.Options());
            }
        }
    }

    /**
     * The list a full screen opens on a uri: the one item when single, else the items of the media
     * store table the uri names (photos and videos of the store when it names no table).
     */
    public static IImageList makeImageList(Uri uri, Context context, int sort, boolean single, boolean shareAndDelete,
            boolean filterAlbumArt) {
        final ContentResolver cr = context.getContentResolver();
        if (uri == null) return new ImageListUber(new ArrayList<IImage>());
        if (single || !"content".equals(uri.getScheme())) {
            return new SingleImageList(cr, uri, cr.getType(uri));
        }
        final String path = uri.getPath() == null ? "" : uri.getPath();
        if (!path.endsWith("/media")) {
            return instance().allImages(context, cr, DataLocation.ALL, 0x11, sort, filterAlbumArt, null);
        }
        final Uri table = uri;
        final int kind = path.contains("/video/") ? 1 : 0;
        final boolean ascending = sort == SORT_ASCENDING;
        Callable<List<IImage>> loader = new Callable<List<IImage>>() {
            public List<IImage> call() {
                ArrayList<IImage> list = new ArrayList<IImage>();
                query(cr, table, null, null, kind, list);
                sortList(list, ascending);
                return list;
            }
        };
        try {
            return new ImageListUber(loader.call(), loader);
        } catch (Exception e) {
            return new ImageListUber(new ArrayList<IImage>(), loader);
        }
    }

    /** A list of given items (no store query behind it, so no requery). */
    public IImageList createNonCursorList(ArrayList<IImage> items) {
        return new ImageListUber(new ArrayList<IImage>(items));
    }

    public IImageList allImages(Context context, ContentResolver cr, DataLocation location, int inclusion, int sort) {
        return allImages(context, cr, location, inclusion, sort, true, null, null, false);
    }

    /** The items of one folder (bucket id), or of all folders when bucketId is null. */
    public IImageList allImages(Context context, ContentResolver cr, DataLocation location, int inclusion, int sort,
            String bucketId) {
        return allImages(context, cr, location, inclusion, sort, true,
                bucketId == null ? null : MediaStore.Images.ImageColumns.BUCKET_ID + "=?",
                bucketId == null ? null : new String[] {bucketId}, false);
    }

    /** The items that also match where (a media store selection). */
    public IImageList allImages(Context context, ContentResolver cr, DataLocation location, int inclusion, int sort,
            boolean filterAlbumArt, String where) {
        return allImages(context, cr, location, inclusion, sort, filterAlbumArt, where, null, false);
    }

    /** The items, only the favourite ones when favoritesOnly. */
    public IImageList allImages(Context context, ContentResolver cr, DataLocation location, int inclusion, int sort,
            boolean filterAlbumArt, boolean favoritesOnly) {
        return allImages(context, cr, location, inclusion, sort, filterAlbumArt, null, null, favoritesOnly);
    }

    /**
     * inclusion: bit 0x1 photos, bit 0x10 videos, bits 0xe/0xe0 DRM photos/videos (the DRM store's
     * tables); location picks the storage tables; sort 1 oldest first, else newest first.
     */
    private IImageList allImages(final Context context, final ContentResolver cr, final DataLocation location,
            final int inclusion, final int sort, final boolean filterAlbumArt, final String where, final String[] whereArgs,
            final boolean favoritesOnly) {
        Callable<List<IImage>> loader = new Callable<List<IImage>>() {
            public List<IImage> call() {
                return load(cr, location, inclusion, sort, filterAlbumArt, where, whereArgs, favoritesOnly);
            }
        };
        return new ImageListUber(load(cr, location, inclusion, sort, filterAlbumArt, where, whereArgs, favoritesOnly), loader);
    }

    private static List<IImage> load(ContentResolver cr, DataLocation location, int inclusion, int sort,
            boolean filterAlbumArt, String where, String[] whereArgs, boolean favoritesOnly) {
        ArrayList<IImage> list = new ArrayList<IImage>();
        if (location == DataLocation.NONE) return list;
        boolean external = location == DataLocation.ALL || location == DataLocation.EXTERNAL;
        boolean phone = location == DataLocation.ALL || location == DataLocation.PHONE;
        if ((inclusion & 0x1) != 0) {
            String selection = selection(AlbumObjectManager.getSupportedMediaFormatWhereClause(1, filterAlbumArt), where,
                    favoritesOnly);
            if (external) query(cr, DeviceStorageManager.getExternalPhotosUri(), selection, whereArgs, 0, list);
            if (phone && DeviceStorageManager.isSupportPhoneStorage()) {
                query(cr, DeviceStorageManager.getPhonePhotosUri(), selection, whereArgs, 0, list);
            }
            if (location == DataLocation.INTERNAL) query(cr, DeviceStorageManager.getInternalPhotosUri(), selection, whereArgs, 0, list);
        }
        if ((inclusion & 0xe) != 0 && external) query(cr, android.provider.DrmStore.Images.CONTENT_URI, where, whereArgs, 2, list);
        if ((inclusion & 0xe0) != 0 && external) query(cr, android.provider.DrmStore.Video.CONTENT_URI, where, whereArgs, 3, list);
        if ((inclusion & 0x10) != 0) {
            String selection = selection(AlbumObjectManager.getSupportedMediaFormatWhereClause(16), where, favoritesOnly);
            if (external) query(cr, DeviceStorageManager.getExternalVideosUri(), selection, whereArgs, 1, list);
            if (phone && DeviceStorageManager.isSupportPhoneStorage()) {
                query(cr, DeviceStorageManager.getPhoneVideosUri(), selection, whereArgs, 1, list);
            }
            if (location == DataLocation.INTERNAL) query(cr, DeviceStorageManager.getInternalVideosUri(), selection, whereArgs, 1, list);
        }
        sortList(list, sort == SORT_ASCENDING);
        return list;
    }

    private static void sortList(List<IImage> list, final boolean ascending) {
        Collections.sort(list, new Comparator<IImage>() {
            public int compare(IImage a, IImage b) {
                int r = Long.compare(((Image) a).getSortTime(), ((Image) b).getSortTime());
                if (r == 0) r = Long.compare(a.fullSizeImageId(), b.fullSizeImageId());
                return ascending ? r : -r;
            }
        });
    }

    private static String selection(String format, String where, boolean favoritesOnly) {
        StringBuilder s = new StringBuilder();
        if (format != null && format.length() > 0) s.append('(').append(format).append(')');
        if (where != null && where.length() > 0) s.append(s.length() > 0 ? " AND " : "").append('(').append(where).append(')');
        if (favoritesOnly) s.append(s.length() > 0 ? " AND " : "").append("favorite = 1");
        return s.length() == 0 ? null : s.toString();
    }

    /** kind: 0 photo, 1 video, 2 DRM photo, 3 DRM video. */
    private static void query(ContentResolver cr, Uri uri, String selection, String[] args, int kind, List<IImage> out) {
        if (cr == null || uri == null) return;
        Cursor c = null;
        try {
            c = cr.query(uri, null, selection, args, null);
            while (c != null && c.moveToNext()) {
                if (kind == 1) {
                    out.add(new VideoObject(cr, uri, c));
                } else if (kind == 2) {
                    out.add(new DrmMedia(cr, uri, c));
                } else if (kind == 3) {
                    out.add(new DrmVideo(cr, uri, c));
                } else {
                    int i = c.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                    out.add(new Image(cr, uri, c, i < 0 || c.isNull(i) ? 0 : c.getInt(i)));
                }
            }
        } catch (RuntimeException e) {
            android.util.Log.w("ImageManager", "query " + uri + " failed", e);
        } finally {
            if (c != null) c.close();
        }
    }
}
