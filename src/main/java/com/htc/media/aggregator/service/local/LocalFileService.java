/*
 * Serves local media to the aggregator as paged feeds and as thumbnails. request wraps
 * SqlQueryParams in a database request: its constructor runs the content-provider query at once,
 * and its process step later reads one page of the cursor into a Feed of Items, filling missing
 * video metadata from the file and writing it back to the provider. requestImage queues a
 * CacheImageRequest, which tries the disk cache and then the platform's stored thumbnails, and can
 * hand off to an ImageRequest that decodes the original file and writes the result to the disk
 * cache under the same key. The setters for context, service name, task pool and disk cache must
 * run before any request, because the inner request classes read these fields through the
 * enclosing instance. A parent image request and its child share the caller's callback, so a
 * caller can receive a small preview followed by a larger bitmap.
 */
package com.htc.media.aggregator.service.local;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.htc.media.aggregator.MediaAggregatorUtils;
import com.htc.media.aggregator.MediaSource;
import com.htc.media.aggregator.StreamAdapter;
import com.htc.media.aggregator.feed.Feed;
import com.htc.media.aggregator.feed.Item;
import com.htc.media.aggregator.feed.MediaDataLink;
import com.htc.media.aggregator.service.AuthorizeCallback;
import com.htc.media.aggregator.service.DiskCacheUser;
import com.htc.media.aggregator.service.RequestItem;
import com.htc.media.aggregator.service.RequestTaskPool;
import com.htc.media.aggregator.service.ServiceProvider;
import com.htc.media.aggregator.service.ServiceRequestCallback;
import com.htc.videohighlight.studio.panoplus.VHDataRetriever;
import com.htc.zeroediting.util.ViewUtils;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class LocalFileService implements DiskCacheUser, ServiceProvider {

    /**
     * Used by the service and by all three inner request classes to log progress and failures.
     */
    protected static final Logger LOG = Logger.getLogger(LocalFileService.class.getName());

    /**
     * Set through setContext; request constructors and process steps use it to reach the content
     * resolver, so it must be set before request or requestImage is called.
     */
    protected Context context;

    /**
     * Stamped onto every Item built from the cursor and lowercased into each image cache key, so
     * it must be non-null before requestImage, whose request constructor calls toLowerCase on it.
     */
    protected String serviceName;
    /**
     * Holds encoded thumbnails keyed by mCacheKey: entry 0 holds the image bytes and entry 1 holds
     * the write time in milliseconds as text, which CacheImageRequest compares with the file's
     * modification time.
     */
    protected DiskLruCache mDiskCache;
    /**
     * Runs the requests: request uses request, requestImage uses requestBinaryData, and the decode
     * from the original file uses requestBlockingData.
     */
    protected RequestTaskPool taskPool;
    /**
     * Shared by all ImageRequests of this service, so only one of them extracts a video frame with
     * getFrameAtTime at a time.
     */
    protected Object mVideoThumbnailLock = new Object();
	/**
	 * Matches a whole path containing IMAG, digits and _ZOE, and captures everything up to and
	 * including _ZOE; for example /x/IMAG0012_ZOE_0003.mp4 gives the group /x/IMAG0012_ZOE.
	 */
	public static final Pattern ZOE_VIDEO_PATTERN = Pattern.compile("(.*IMAG\\d+_ZOE).*");

    /**
     * Immutable holder for a content-provider query; request accepts only this type as its params.
     * The database request reads only the URI, selection, selection arguments and sort order from
     * it, and uses its own column lists instead of the projection.
     */
    public static class SqlQueryParams {

        private final Uri mMediaProviderUri;
        private final String[] projection;
        private final String selection;
        private final String[] selectionArgs;
        private final String sort;

        public SqlQueryParams(Uri mediaProviderUri, String[] projecttion, String selection,
                String[] selectionArgs, String sort) {
            this.projection = projecttion;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.sort = sort;
            this.mMediaProviderUri = mediaProviderUri;
        }

        public Uri getMediaProviderUri() {
            return mMediaProviderUri;
        }

        /**
         * Returns a copy, so callers cannot change the stored array. The projection must be
         * non-null here, because its length is read directly.
         */
        public String[] getProjection() {
            return Arrays.copyOf(projection, projection.length);
        }

        public String getSelection() {
            return selection;
        }

        /**
         * Copies the arguments when they are present and passes null through, so a query without
         * placeholders keeps a null argument array.
         */
        public String[] getSelectionArgs() {
            String[] result = selectionArgs != null ? Arrays.copyOf(selectionArgs, selectionArgs.length) : null;

            return result;
        }

        public String getSort() {
            return sort;
        }

        @Override
        public String toString() {
            String projectionDesc = "Projection: " + Arrays.toString(projection);
            String selectionDesc = "Selection: " + selection;
            String selectionArgsDesc = "Selection Arguments: " + Arrays.toString(selectionArgs);
            String sortDesc = "Sort: " + sort;

            return projectionDesc + "\n" + selectionDesc + "\n" + selectionArgsDesc + "\n" + sortDesc;
        }
    }

    /**
     * Queries the media provider in its constructor, on the thread that calls request, and keeps
     * the open cursor for process. process later reads one page of rows from it and builds the
     * Feed.
     */
    private final class LocalFileDatabaseRequest extends RequestItem<Feed> {
        /**
         * Stays null when the selection is empty or the fallback query returns no cursor; process
         * then posts an empty feed. The cursor is closed in process's finally block.
         */
        private Cursor cursor = null;
        /**
         * Zero-based page number. Together with pageSize it fixes the first row that is read; a
         * negative pageSize removes the per-page limit.
         */
        private int pageId;
        private int pageSize;

        public LocalFileDatabaseRequest(MediaSource.REQUEST_SCOPE scope, RequestItem.PRIORITY priority,
                ServiceRequestCallback<Feed> callback, SqlQueryParams queryParams, int pageId, int pageSize, Object... userobjects) {
            super(scope, priority, callback, userobjects);
			String querySelect = queryParams.getSelection();
            String[] querySelectArg = queryParams.getSelectionArgs();

            // Column list without favorite and htc_type, used only by the fallback query against
            // the external files table.
            final String[] MEDIP_PROJECTION_JB =  {
                "_id",
                "datetaken",
                "orientation",
                "date_modified",
                "date_added",
                "_display_name",
                "_data",
                "width",
                "height",
                "mime_type",
                "duration"
            };

            // Full column list for the first query. process checks whether favorite and htc_type
            // exist by looking up their indexes, so the cursor from either list works there.
            final String[] MEDIA_PROJECTION =  {
                "_id",
                "datetaken",
                "orientation",
                "date_modified",
                "date_added",
                "_display_name",
                "_data",
                "width",
                "height",
                "mime_type",
                "favorite",
                "htc_type",
                "duration"
            };

            this.pageId = pageId;
            this.pageSize = pageSize;
			
			// An empty or null selection skips both queries, so the cursor stays null and process
			// posts an empty feed.
			if (TextUtils.isEmpty(querySelect)) {
				LOG.log(Level.INFO, "where string is null");
            }
            else {
				// A selection that is itself a content URI is turned into an explicit id list: the
				// URI is queried for its _id column in ascending order, and each id becomes one
				// placeholder.
				if (queryParams.getSelection().startsWith("content://")) {
					Cursor c = null;
					try {
						final String[] MEDIP_PROJECTION =  {
							"_id",
						};
						// For ids 5 and 9 the loop below builds the selection _id IN (?, ?) with
						// the arguments 5 and 9. With no rows it stays _id IN () and the argument
						// array is empty.
						StringBuilder queryBuilder = new StringBuilder("_id IN (");
						c = context.getContentResolver().query(Uri.parse(queryParams.getSelection()), MEDIP_PROJECTION, null, null, "_id ASC");
						int column = 0;
						LinkedList<String> args = new LinkedList<String>();
						int colIndex = c != null ? c.getColumnIndex("_id") : -1;
						
						if (c != null) {
							// Rewinds to before the first row, so the moveToNext loop starts at
							// row 0 wherever the provider left the cursor.
							c.moveToPosition(-1);
						}
						while (c != null && c.moveToNext()) {
						
							// The column counter only decides whether a separator goes before the
							// next placeholder.
							if (column > 0) {
								queryBuilder.append(", ");
							}
							queryBuilder.append('?');
							args.add(c.getString(colIndex));
							++column;
						}
						queryBuilder.append(')');
						// The generated selection and its arguments replace the URI string for the
						// main query below.
						querySelect = queryBuilder.toString();
						querySelectArg = new String[args.size()];
						querySelectArg = args.toArray(querySelectArg);
						LOG.log(Level.INFO, "Create query string from ZOE recommended feeds: " + querySelectArg);
					}
					finally {
						if (c != null) {
							c.close();
						}
					}
				}
                // Tries the given URI with the full column list. A null cursor is turned into an
                // SQLException, so it takes the same fallback path as a query that throws: a retry
                // on the external files table with the shorter list. An exception from the
                // fallback query escapes the constructor, and so escapes request.
                try {
                    this.cursor = context.getContentResolver().query(queryParams.getMediaProviderUri(), MEDIA_PROJECTION, querySelect, querySelectArg, queryParams.getSort());
                    if (this.cursor == null) {
                        throw new SQLException("Fail to create Cursor from: " + queryParams.getMediaProviderUri());
                    }
                }
                catch (Exception e) {
                    // fall back to the projection without the HTC specific columns
                    this.cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), MEDIP_PROJECTION_JB, querySelect, querySelectArg, queryParams.getSort());
                }
            }
        }

        /**
         * Reads at most pageSize rows, starting at the first row of the page, and turns each row
         * into an Item with one thumbnail and one content entry. It then sorts the feed and posts
         * it.
         */
        @Override
        protected void process() throws InterruptedException {
            Exception error = null;

            // One retriever is reused for every row whose video metadata must be read from the
            // file, and it is released in the finally block.
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            LOG.log(Level.INFO, "Start to query file database");
            try {

                Feed feed = new Feed();
                feed.setRefresh(new Date());
                feed.setTitle("Local Files");

                if (cursor != null) {

                    // Moves to one row before the page, so the first moveToNext lands on the
                    // page's first row. pageId 2 with pageSize 20 moves to 39, and the first row
                    // read is 40; pageId 0 moves to -1, the start.
                    cursor.moveToPosition(pageId * pageSize -1);

                    int loadCount=0;
                    // Stops at the end of the cursor, after pageSize rows when pageSize is
                    // non-negative, or on cancellation. loadCount counts rows read, including
                    // images dropped below, so a page can yield fewer items than pageSize.
                    while (cursor.moveToNext() && (pageSize < 0 || loadCount < pageSize) && canceled.get() == false) {
                        Item feedItem = new Item();
                        feedItem.setServiceName(serviceName);
                        feedItem.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                        feedItem.setTitle(cursor.getString(cursor.getColumnIndex("_display_name")));
                        String fileName = cursor.getString(cursor.getColumnIndex("_data"));
                        long datetime = 0L;
                        // For files where DeviceStorageUtils.isFileInAllDownloads holds, the add
                        // time is tried first, then datetaken, then date_modified, until one value
                        // is positive.
                        if (DeviceStorageUtils.isFileInAllDownloads(fileName)) {
                            datetime = cursor.getLong(cursor.getColumnIndex("date_added")) * 1000L;
                            if (datetime <= 0L) {
                                datetime = cursor.getLong(cursor.getColumnIndex("datetaken"));
                            }
                            if (datetime <= 0L) {
                                datetime = cursor.getLong(cursor.getColumnIndex("date_modified")) * 1000L;
                            }
                        }
                        else {
                            // Other files try datetaken, then date_modified, then date_added.
                            // datetaken is used as stored, while the other two are multiplied by
                            // 1000, so they are read as seconds: datetaken 0 with date_modified
                            // 1200 gives 1,200,000. If no value is positive, the last value read
                            // is used.
                            datetime = cursor.getLong(cursor.getColumnIndex("datetaken"));
                            if (datetime <= 0L) {
                                datetime = cursor.getLong(cursor.getColumnIndex("date_modified")) * 1000L;
                            }
                            if (datetime <= 0L) {
                                datetime = cursor.getLong(cursor.getColumnIndex("date_added")) * 1000L;
                            }
                        }
                        int orientation = cursor.getInt(cursor.getColumnIndex("orientation"));
                        feedItem.setOrientatino(orientation);
                        feedItem.setPubdate(new Date(datetime));
                        // The fallback projection has no favorite column, so a missing column
                        // index means "not a favorite" instead of raising an exception.
                        int tempID = cursor.getColumnIndex("favorite");
                        if (tempID == -1) {
                            feedItem.setFavorite(0);
                        }
                        else {
                            feedItem.setFavorite(cursor.getInt(cursor.getColumnIndex("favorite")));
                        }
                        // The type flags default to 0 when the column is absent. That also turns
                        // off the cover-image lookup below and the panorama handling, type bit 8,
                        // in the image requests.
                        tempID = cursor.getColumnIndex("htc_type");
                        if (tempID != -1) {
                            feedItem.setHtcType(cursor.getInt(tempID));
                        }
                        else {
                            feedItem.setHtcType(0);
                        }
                        feedItem.setLink(fileName);

                        Item.Media media = feedItem.getMedia();

                        Item.Thumbnail thumbnail = feedItem.new Thumbnail();
                        // Zoe video: prefer the cover image stored beside the video
                        if ((feedItem.getHtcType() & 1) != 0) {

                            // Swaps every .mp4 in the path for .jpg, so /d/IMAG1_ZOE.mp4 looks for
                            // /d/IMAG1_ZOE.jpg. If that file does not exist, the video path itself
                            // is used.
                            File coverFile = new File(feedItem.getLink().replace(".mp4", ".jpg"));

                            if (coverFile.exists()) {
                                thumbnail.setUrl(coverFile.getAbsolutePath());
                            }
                            else {
                                thumbnail.setUrl(feedItem.getLink());
                            }
                        }
                        else {
                            thumbnail.setUrl(feedItem.getLink());
                        }
                        // The provider's date_modified is in seconds and is converted to
                        // milliseconds; the content entry below copies this same Date.
                        thumbnail.setLastModifiedDate(new Date(cursor.getLong(cursor.getColumnIndex("date_modified")) * 1000L));

                        media.addThumbnail(thumbnail);

                        Item.Media.Content mediaContent = media.new Content();
                        mediaContent.setUrl(feedItem.getLink());
                        mediaContent.setType(cursor.getString(cursor.getColumnIndex("mime_type")));
                        mediaContent.setWidth(cursor.getLong(cursor.getColumnIndex("width")));
                        mediaContent.setHeight(cursor.getLong(cursor.getColumnIndex("height")));
                        // The provider stores duration in milliseconds, and the content holds
                        // seconds, so 90500 becomes 90.5. updateContentToMediaProvider multiplies
                        // by 1000 again on the way back.
                        mediaContent.setDuration(cursor.getDouble(cursor.getColumnIndex("duration")) / 1000.0);
                        mediaContent.setLastModifiedDate(thumbnail.getLastModifiedDate());

                        // Orientation is cleared for any type that contains video, so video items
                        // never carry a rotation.
                        if (feedItem.getOrientation() != 0 && mediaContent.getType() != null &&
                                mediaContent.getType().toLowerCase(Locale.ENGLISH).contains("video")) {
                            LOG.log(Level.INFO, "clear video item's orientation: " + feedItem.getOrientation() + " for item " + feedItem);
                            feedItem.setOrientatino(0);
                        }
                        // Items of the listed image types go through a size check and may be
                        // dropped. Every other type, including a null type, is added to the feed.
                        if (!"image/png".equalsIgnoreCase(mediaContent.getType()) &&
                                !"image/gif".equalsIgnoreCase(mediaContent.getType()) &&
                                !"image/bmp".equalsIgnoreCase(mediaContent.getType()) &&
                                !"image/x-ms-bmp".equalsIgnoreCase(mediaContent.getType()) &&
                                !"image/vnd.wap.wbmp".equalsIgnoreCase(mediaContent.getType())) {
                            // A video whose width, height or duration is missing or non-positive
                            // is opened with the shared retriever. The values read are written
                            // back to the provider, so later queries have them.
                            if (mediaContent.getType() != null && mediaContent.getType().toLowerCase(Locale.ENGLISH)
                                    .contains("video") &&
                                    (mediaContent.getWidth() <= 0 ||
                                    mediaContent.getHeight() <= 0 ||
                                    mediaContent.getDuration() <= 0)) {
                                try {
                                    fillFeedItemByParsingFile(mediaMetadataRetriever, mediaContent);
                                    // A failure in parsing or updating is only logged; the item is
                                    // still added with whatever values were set before the
                                    // failure.
                                    updateContentToMediaProvider(context, feedItem.getId(), mediaContent);
                                }
                                catch (Exception e) {
                                    LOG.log(Level.WARNING, null, e);
                                }
                            }
                            feed.addItem(feedItem);
                        }
                        else {
                            // The pixel count decides whether an item of a listed image type is
                            // kept.
                            long size = 0;
                            if (mediaContent.getWidth() > 0 && mediaContent.getHeight() > 0) {
                                size = mediaContent.getWidth() * mediaContent.getHeight();
                            }
                            else {
                                // Unknown dimensions are read from the file header only, because
                                // inJustDecodeBounds allocates no pixels; they are then stored on
                                // the content.
                                BitmapFactory.Options dbo = new BitmapFactory.Options();
                                dbo.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(feedItem.getLink(), dbo);
                                if (dbo.outWidth > 0 && dbo.outHeight > 0) {
                                    mediaContent.setWidth(dbo.outWidth);
                                    mediaContent.setHeight(dbo.outHeight);
                                    size = mediaContent.getWidth() * mediaContent.getHeight();
                                }
                                else {
                                    // An image whose size cannot be read gets one more than the
                                    // limit, so the check below drops it.
                                    size = 20971521L;
                                }
                            }
                            // Images above 20971520 pixels are left out of the feed. 4000 by 3000
                            // is 12,000,000 and is kept; 5000 by 5000 is 25,000,000 and is
                            // dropped.
                            if (size > 20971520L) {
                                LOG.log(Level.INFO, "Drop big image, width = " + mediaContent.getWidth() +
                                        ", height = " + mediaContent.getHeight() +
                                        ", mimeType = " + mediaContent.getType() +
                                        ", mFileName = " + feedItem.getLink());
                            }
                            else {
                                feed.addItem(feedItem);
                            }
                        }
                        // The content is attached even to dropped items; only membership in the
                        // feed depends on the checks above.
                        media.addContent(mediaContent);
                        ++loadCount;
                    }
                    LOG.log(Level.INFO, "End Query: number of items = " + loadCount);
                }
                else {
                    LOG.log(Level.INFO, "End Query: cursor is null, set count = 0");
                }
                // Runs once all kept items are in the feed. The total set next counts only the
                // items kept on this page, not the rows of the cursor.
                feed.sortByPublishDate();
                feed.setTotalCount(feed.getItems().size());

                // A cancelled request posts nothing, neither the feed nor an error.
                if (canceled.get() == false) {
                    postOnLoad(feed);
                }

            }
            catch (Exception e) {
                error = e;
            }
            finally {
                // The cursor opened in the constructor is closed here on every path out of
                // process, including cancellation and errors.
                if (cursor != null) {
                    cursor.close();
                }
                if (mediaMetadataRetriever != null) {
                    try {
                        mediaMetadataRetriever.release();
                    } catch (java.io.IOException e) {
                        LOG.log(Level.WARNING, "Fail to release the retriever", e);
                    }
                }
            }
            LOG.log(Level.INFO, "End to query file database");

            // An error is logged and sent through postOnError unless the request was cancelled.
            // The feed is not posted in that case, because posting is the last step of the try
            // block.
            if (error != null) {

                LOG.log(Level.WARNING, null, error);
                if (canceled.get() == false) {
                    postOnError(error);
                }
            }
        }

        /**
         * Only logs; the cursor is closed by process, not here.
         */
        @Override
        protected void forceClose() {
            Log.d("LocalFileService", " forceClose ++ ");
        }
    }

    /**
     * Writes the type, size and duration read from the file back to the external files row with
     * the item's id. Duration goes back in milliseconds, so 90.5 seconds is stored as 90500. An
     * update that changes no row is logged, not thrown.
     */
    private static void updateContentToMediaProvider(Context context, long id, Item.Media.Content content) {

        ContentValues cv = new ContentValues();

        cv.put("mime_type", content.getType());
        cv.put("width", content.getWidth());
        cv.put("height", content.getHeight());
        cv.put("duration", content.getDuration() * 1000);

        int result = context.getContentResolver().update(MediaStore.Files.getContentUri("external"), cv, "_id = ?", new String[] {
                Long.toString(id)
        });
        if (result <= 0) {
            LOG.log(Level.WARNING, "Faile to update ZoeVideo info: id = " + id + ", link = " + content.getUrl());
        }
    }

    /**
     * Reads duration, type, width and height from the file at the content's URL and overwrites
     * those values on the content. Setting the data source and parsing the numbers can both throw;
     * the caller catches the exception and logs it.
     */
    private static void fillFeedItemByParsingFile(MediaMetadataRetriever mediaMetadataRetriever, Item.Media.Content mediaContent) {

        mediaMetadataRetriever.setDataSource(mediaContent.getUrl());

        String duration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (duration != null) {
            // The retriever reports milliseconds as text, so 90500 becomes 90.5 seconds, matching
            // the units used when reading the cursor.
            mediaContent.setDuration(Double.parseDouble(duration) / TimeUnit.SECONDS.toMillis(1L));
        }
        // The retriever's value replaces the type read from the provider, even when that value is
        // null.
        mediaContent.setType(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));

        String width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        if (width != null) {
            mediaContent.setWidth(Integer.parseInt(width));
        }
        if (mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) != null) {
            mediaContent.setHeight(Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
        }
    }

    @Override
    public void setDiskCache(DiskLruCache cache) {
        this.mDiskCache = cache;
    }

    @Override
    public void setReqeustTaskPool(RequestTaskPool pool) {
        this.taskPool = pool;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //nothing need to do
    }

    @Override
    public boolean initialize(Activity activity, Object... userobjects) {
        return true;
    }

    @Override
    public void authorize(AuthorizeCallback callback, Object... userObjects) {
    }

    @Override
    public boolean isSearchSupported(Object params) {
        return true;
    }

    @Override
    public RequestItem<Feed> search(Object params, String keyword, int pageId, int pageSize,
            MediaSource.REQUEST_SCOPE scope, ServiceRequestCallback<Feed> callback, Object... userobjects) throws NoSuchMethodException {
        return null;
    }

    /**
     * Only SqlQueryParams are accepted; anything else, including null, throws
     * IllegalArgumentException. The provider query runs while the request is constructed, on the
     * caller's thread, before the request is queued. The returned item is the one that was queued,
     * so callers can cancel it.
     */
    @Override
    public RequestItem<Feed> request(Object params, int pageId, int pageSize, MediaSource.REQUEST_SCOPE scope,
            ServiceRequestCallback<Feed> callback, Object... userobjects) throws NoSuchMethodException {

        if (params == null || params instanceof SqlQueryParams == false) {
            throw new IllegalArgumentException("Not SQL query params: " + params);
        }
        RequestItem<Feed> item = new LocalFileDatabaseRequest(scope, RequestItem.PRIORITY.MEDIA_LIST, callback,
                (SqlQueryParams)params, pageId, pageSize, userobjects);
        taskPool.request(item);
        return item;
    }

    /**
     * Queues a CacheImageRequest for the link at the requested size and returns it. Cancelling it
     * also cancels any decode of the original file that it started.
     */
    @Override
    public RequestItem<Bitmap> requestImage(MediaDataLink mediaDataLink, Point maxSize,
            MediaSource.REQUEST_SCOPE scope, ServiceRequestCallback<Bitmap> callback, Object... userobjects) throws NoSuchProviderException,
            MalformedURLException {
        CacheImageRequest item = new CacheImageRequest(scope, RequestItem.PRIORITY.IMAGE_DATA, callback,
                mediaDataLink, maxSize, userobjects);
        taskPool.requestBinaryData(item);
        return item;
    }

    @Override
    public Object getProviderIconUrl() {
        return null;
    }

    @Override
    public void close() {
    }

    @Override
    public RequestItem<StreamAdapter> requestStream(MediaDataLink mediaDataLink, Point maxSize,
            MediaSource.REQUEST_SCOPE scope, ServiceRequestCallback<StreamAdapter> callback, Object... userobjects) throws NoSuchProviderException,
            MalformedURLException {
        return null;
    }

    /**
     * Tries the disk cache first, then the platform's stored thumbnails. When those are missing,
     * stale or too small, it starts an ImageRequest that decodes the original file. Both requests
     * post to the same callback, so a caller may receive a small bitmap first and a larger one
     * later.
     */
    private class CacheImageRequest extends RequestItem<Bitmap> {

        /**
         * Edge length of the MINI_KIND thumbnail that this code assumes. Targets no larger than
         * this on both axes can be served from the platform thumbnail alone.
         */
        protected static final int MAX_MEDIA_PROVIDER_THUMBNAIL_SIZE = 512;
        /**
         * Decode target. For non-panorama items of known size the constructor widens it from the
         * crop rectangle; otherwise it equals the requested size.
         */
        protected final Point maxSize = new Point();
        /**
         * The caller's size as given. It forms the cache key and is passed to the ImageRequest, so
         * that request computes its own maxSize the same way.
         */
        protected final Point mRequestSize = new Point();
        protected MediaDataLink mediaDataLink;
        /**
         * Built from the requested size, not from maxSize, so this request's cache lookup and the
         * later disk write by ImageRequest share one key.
         */
        protected final String mCacheKey;
        /**
         * Only the ImageRequest override sets this, on its own instance, once it has tried to
         * write to the disk cache.
         */
        protected boolean mNewCacheResultPromoted = false;
        /**
         * Kept so that cancel reaches the decode of the original file started by
         * requestBlockingImage.
         */
        protected RequestItem<Bitmap> mImageRequest = null;

        public CacheImageRequest(MediaSource.REQUEST_SCOPE scope, RequestItem.PRIORITY priority,
                ServiceRequestCallback<Bitmap> callback, MediaDataLink mediaDataLink,
                Point maxSize, Object... userobjects) {
            super(scope, priority, callback, userobjects);

            Item feedItem = mediaDataLink.getOwner();
            Item.Media media = feedItem.getMedia();
            List<Item.Media.Content> contents = media.getContents();

            this.mRequestSize.set(maxSize.x, maxSize.y);

            this.mediaDataLink = mediaDataLink;
            // For service name Local, item id 42 and size 256 by 256, the key is local_42_256x256.
            this.mCacheKey = LocalFileService.this.serviceName.toLowerCase(Locale.ENGLISH) + '_' + this.mediaDataLink.getItemId() + '_' + maxSize.x + 'x' + maxSize.y;

            // Panorama items, flagged by type bit 8, and items without content decode at the
            // requested size unchanged.
            if (contents.size() > 0 && (this.mediaDataLink.getOwner().getHtcType() & 8) == 0) {

                Item.Media.Content content = contents.get(0);
                Point source;
                //init real source
                if (content.getWidth() > 0 && content.getHeight() > 0) {
                    // The source size comes from the stored content dimensions when both are
                    // positive, or else from the image file for image types. A non-image of
                    // unknown size keeps the requested size.
                    source = new Point((int)content.getWidth(), (int)content.getHeight());
                }
                else if (content.getType().toLowerCase(Locale.ENGLISH).contains("image")) {
                    source = MediaAggregatorUtils.getImageSize(new File(this.mediaDataLink.getUrl()));
                }
                else {
                    this.maxSize.set(maxSize.x, maxSize.y);
                    return;
                }

                // Because right - left + 2 * left equals right + left, the target on each axis is
                // the rectangle's far edge plus its near offset: a rectangle from x 20 to x 300
                // gives a width of 320.
                RectF scaleResult = MediaAggregatorUtils.getCropRectangle(new PointF(source.x, source.y), new PointF(maxSize.x, maxSize.y), true);

                // the crop rectangle plus twice its offset on each axis
                this.maxSize.set(Math.round(scaleResult.right - scaleResult.left + scaleResult.left * 2), Math.round(scaleResult.bottom - scaleResult.top + scaleResult.top * 2));
            }
            else {
                this.maxSize.set(maxSize.x, maxSize.y);
            }
        }

        /**
         * A valid disk cache entry is decoded and posted; otherwise a platform thumbnail or the
         * original file is used. Each non-null result is posted through the shared callback, and
         * the final image is offered to promoteCacheResult.
         */
        @Override
        protected void process() throws InterruptedException {
            Exception error = null;

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                String mimeType = mediaDataLink.getOwner().getMedia().getContents().get(0).getType().toLowerCase(Locale.getDefault());
                Bitmap image = null;

                double labTime1 = ViewUtils.getSeconds();
                File imageFile = new File(this.mediaDataLink.getUrl());

                if (canceled.get() == false) {
                    double t0 = ViewUtils.getSeconds();
                    // The snapshot is null on a miss. A hit is used only if it is not older than
                    // the file.
                    DiskLruCache.Snapshot cache = mDiskCache.get(mCacheKey);
                    if (cache != null) {
                        BufferedInputStream in = null;
                        try {
                            options.inMutable = true;
                            options.inPreferredConfig = MediaAggregatorUtils.DEFAULT_IMAGE_FORMAT;
                            String cacheTime = cache.getString(1);
                            long fileLastModifiedTime = (cacheTime != null ? Long.parseLong(cacheTime) : 0);
                            // Entry 1 holds the time the entry was written. A missing value counts
                            // as 0, so any file with a positive modification time makes the entry
                            // stale.
                            if (fileLastModifiedTime < imageFile.lastModified()) {
                                // the original file was updated, remove the stale cache
                                mDiskCache.remove(mCacheKey);
                                image = null;
                                LOG.log(Level.INFO, "Original file was updated, remove cache: " + this.mediaDataLink.getUrl());
                            }
                            else {
                                in = new BufferedInputStream(cache.getInputStream(0));
                                image = BitmapFactory.decodeStream(in);
                                // A bitmap decoded as ARGB_8888 is copied to RGB_565 when that is
                                // the default format, and the ARGB bitmap is recycled to free its
                                // pixel memory.
                                if (image != null && image.getConfig() == Bitmap.Config.ARGB_8888 && MediaAggregatorUtils.DEFAULT_IMAGE_FORMAT == Bitmap.Config.RGB_565) {
                                    Bitmap temp = image;
                                    image = temp.copy(MediaAggregatorUtils.DEFAULT_IMAGE_FORMAT, true);
                                    temp.recycle();
                                }
                                LOG.log(Level.INFO, "Disk cache hit: " + this.mediaDataLink.getUrl() + ", spend "
                                        + (ViewUtils.getSeconds() - t0) + " to decode image from diskCache "
                                        + ((image != null) ? "width = " + image.getWidth() +", height = " + image.getHeight() : "null"));
                            }
                        }
                        catch (Throwable e) {
                            // Any failure, including errors thrown while decoding, removes the
                            // entry and falls through to the uncached path as if it were a miss.
                            image = null;
                            mDiskCache.remove(mCacheKey);
                            LOG.log(Level.WARNING, null, e);
                        }
                        finally {
                            // Closes the snapshot and then its wrapped stream on every path,
                            // whether the entry was stale or not.
                            cache.close();
                            if (in != null) {
                                in.close();
                            }
                        }
                    }
                    else {
                        LOG.log(Level.INFO, "Disk cache miss: " + this.mediaDataLink.getUrl());
                    }

                    // On a miss or a stale entry, the source is chosen by the panorama flag, then
                    // by an image type or a .jpg suffix, then by a video type. Any other type
                    // throws IOException, which is reported as an error.
                    if (image == null) {
                        // panorama items are always decoded from the original file
                        if ((this.mediaDataLink.getOwner().getHtcType() & 8) != 0) {
                            // No platform thumbnail is tried for panoramas. The false flag means a
                            // failure of the later decode is reported to the callback.
                            requestBlockingImage(false);
                        }
                        else if (mimeType.contains("image") || mediaDataLink.getUrl().toLowerCase(Locale.getDefault()).endsWith(".jpg")) {
                            // Chooses which stored platform thumbnail, if any, to read before the
                            // original file.
                            int thumbnailKind = -1;
                            Point sourceSize = null;
                            // A file changed after the time recorded on the link means the stored
                            // thumbnails may be out of date. FULL_SCREEN_KIND leaves sourceSize
                            // null, so no platform thumbnail is fetched and the original file is
                            // decoded.
                            if (imageFile.lastModified() > mediaDataLink.getLastModifiedDate().getTime()) {
                                //don't need to check medai provider thumbnail
                                thumbnailKind = MediaStore.Images.Thumbnails.FULL_SCREEN_KIND;
                            }
                            else if (maxSize.x <= 96 && maxSize.y <= 96) {
                                // Targets of at most 96 by 96 use MICRO_KIND, decoded from an
                                // assumed 96-pixel source.
                                thumbnailKind = MediaStore.Images.Thumbnails.MICRO_KIND;
                                sourceSize = new Point(96, 96);
                            }
                            else {
                                // Larger targets use MINI_KIND with an assumed 512-pixel source.
                                // applyImageDecoderOption fills the decode options from that
                                // source size and maxSize.
                                thumbnailKind = MediaStore.Images.Thumbnails.MINI_KIND;
                                sourceSize = new Point(MAX_MEDIA_PROVIDER_THUMBNAIL_SIZE, MAX_MEDIA_PROVIDER_THUMBNAIL_SIZE);
                            }

                            if (!this.canceled.get()) {
                                if (sourceSize != null && thumbnailKind != MediaStore.Images.Thumbnails.FULL_SCREEN_KIND) {
                                    MediaAggregatorUtils.applyImageDecoderOption(
                                            sourceSize, maxSize, options);
                                    image = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                                            mediaDataLink.getItemId(),
                                            thumbnailKind,
                                            options);

                                    // If no MINI_KIND thumbnail comes back, the smaller MICRO_KIND
                                    // one is tried with default options, so a low-resolution
                                    // preview can still be shown.
                                    if (image == null && thumbnailKind == MediaStore.Images.Thumbnails.MINI_KIND) {
                                        image = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                                                mediaDataLink.getItemId(),
                                                MediaStore.Images.Thumbnails.MICRO_KIND,
                                                null);
                                    }

                                }
                                // A platform thumbnail ends the work only when the target fits
                                // within 512 on both axes. For a 1080 by 1920 target, the
                                // MINI_KIND image is posted first and the original is decoded as
                                // well, with the flag true so that a failure of that decode is not
                                // reported.
                                if (image != null && maxSize.x <= MAX_MEDIA_PROVIDER_THUMBNAIL_SIZE && maxSize.y <= MAX_MEDIA_PROVIDER_THUMBNAIL_SIZE) {
                                    //Use Meida Provider's Thumbnails diretly
                                    LOG.log(Level.INFO, "Using MediaProvider's thumbnail: " + this.mediaDataLink.getUrl());
                                }
                                else {
                                    requestBlockingImage(image!= null ? true : false);
                                }
                            }

                        }
                        else if (mimeType.contains("video")) {
                            // Video thumbnails are decoded into mutable bitmaps, favouring speed
                            // over quality.
                            options.inMutable = true;
                            options.inPreferQualityOverSpeed = false;
                            int thumbnailKind = -1;
                            Point sourceSize = null;
                            // Uses the same rules as the image branch to pick the thumbnail kind.
                            // FULL_SCREEN_KIND again leaves sourceSize null, so only the original
                            // file is used.
                            if (imageFile.lastModified() > mediaDataLink.getLastModifiedDate().getTime()) {
                                //don't need to check medai provider thumbnail
                                thumbnailKind = MediaStore.Video.Thumbnails.FULL_SCREEN_KIND;
                            }
                            else if (maxSize.x <= 96 && maxSize.y <= 96) {
                                thumbnailKind = MediaStore.Video.Thumbnails.MICRO_KIND;
                                sourceSize = new Point(96, 96);
                            }
                            else {
                                thumbnailKind = MediaStore.Video.Thumbnails.MINI_KIND;
                                sourceSize = new Point(MAX_MEDIA_PROVIDER_THUMBNAIL_SIZE, MAX_MEDIA_PROVIDER_THUMBNAIL_SIZE);
                            }

                            if (!canceled.get()) {

                                if (sourceSize != null) {
                                    MediaAggregatorUtils.applyImageDecoderOption(
                                            sourceSize, maxSize, options);
                                    image = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                                            mediaDataLink.getItemId(),
                                            thumbnailKind,
                                            options);
                                    if (image == null && thumbnailKind == MediaStore.Video.Thumbnails.MINI_KIND) {
                                        image = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                                                mediaDataLink.getItemId(),
                                                MediaStore.Video.Thumbnails.MICRO_KIND,
                                                null);
                                    }
                                }

                                if (image != null && maxSize.x <= MAX_MEDIA_PROVIDER_THUMBNAIL_SIZE && maxSize.y <= MAX_MEDIA_PROVIDER_THUMBNAIL_SIZE) {
                                    //Use Meida Provider's Thumbnails diretly
                                    LOG.log(Level.INFO, "Using MediaProvider's thumbnail: " + this.mediaDataLink.getUrl());
                                }
                                else {
                                    requestBlockingImage(image!= null ? true : false);
                                }
                            }
                        }
                        else {
                            throw new IOException("Unknow mediaDataLink: " + this.mediaDataLink);
                        }
                    }

                    double labTime2 = ViewUtils.getSeconds();
                    double decodeTime = labTime2 - labTime1;
                    // Only a non-null result is posted here. When nothing was found, the
                    // ImageRequest, if one was started, posts its own result.
                    if (image != null)
                        postOnLoad(image);

                    // For a plain CacheImageRequest this flag stays false, so the result, which
                    // may be null, is passed to RequestItem's promoteCacheResult.
                    if (!mNewCacheResultPromoted) {
                        promoteCacheResult(image);
                    }

                    LOG.log(Level.INFO, "Load cache thumbnail: " + this.mediaDataLink.getUrl()
                            + ", decode image time = " + decodeTime + ", onLoad time = "
                            + (ViewUtils.getSeconds() - labTime2));

                }
                else {
                    // A request that is cancelled before it starts still posts null once.
                    postOnLoad(null);
                }
            }
            catch (Exception e) {
                error = e;
            }

            if (error != null) {
                LOG.log(Level.WARNING, null, error);
                // Errors go straight to the callback instead of through postOnError, and are
                // dropped when the request was cancelled.
                if (this.callback != null && this.canceled.get() == false) {
                    this.callback.onError(this, error);
                }
            }
        }

        @Override
        protected void forceClose() {
        }

        /**
         * Creates the decode of the original file and queues it through requestBlockingData,
         * unless this request is cancelled. supportResize becomes the ImageRequest's flag that
         * suppresses error reporting; it is passed true when a platform thumbnail was already
         * delivered.
         */
        private void requestBlockingImage(boolean supportResize) {

            if (isCanceled() == false) {
                LOG.log(Level.INFO, "Decode thumbnail from original file: " + this.mediaDataLink.getUrl());
                mImageRequest = new ImageRequest(this, supportResize);
                taskPool.requestBlockingData(mImageRequest);
            }
        }

        @Override
        public void promoteCacheResult(Bitmap mPromotedResult) {
            super.promoteCacheResult(mPromotedResult);
        }
        
        @Override
        public void cancel() {
            // Cancels the decode of the original file first, if one was started, and then this
            // request.
            RequestItem<Bitmap> request = mImageRequest;
            if (request != null) {
                request.cancel();
            }
            super.cancel();
        }

        private LocalFileService getOuterType() {
            return LocalFileService.this;
        }
        /**
         * Hash and equality use only the outer service, the decode size and the link. The cache
         * key, callback and priority are ignored, so requests for the same link and size compare
         * equal.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((maxSize == null) ? 0 : maxSize.hashCode());
            result = prime * result + ((mediaDataLink == null) ? 0 : mediaDataLink.hashCode());
            return result;
        }
        /**
         * Uses instanceof, so an ImageRequest and a CacheImageRequest with the same service,
         * maxSize and link compare equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof CacheImageRequest))
                return false;
            CacheImageRequest other = (CacheImageRequest)obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (maxSize == null) {
                if (other.maxSize != null)
                    return false;
            } else if (!maxSize.equals(other.maxSize))
                return false;
            if (mediaDataLink == null) {
                if (other.mediaDataLink != null)
                    return false;
            } else if (!mediaDataLink.equals(other.mediaDataLink))
                return false;
            return true;
        }

        /**
         * Lets ImageRequest reuse this callback, so its bitmap reaches the same listener.
         */
        protected ServiceRequestCallback<Bitmap> getCallback() {
            return callback;
        }
    }

    /**
     * Decodes the thumbnail from the original file. It is the only class here that writes a result
     * into the disk cache.
     */
    private final class ImageRequest extends CacheImageRequest {
        /**
         * True when the parent already delivered a platform thumbnail; decode errors are then
         * logged but not sent to the callback.
         */
        private final boolean mSuccessToLoadCacheImage;

        public ImageRequest(MediaSource.REQUEST_SCOPE scope, RequestItem.PRIORITY priority,
                ServiceRequestCallback<Bitmap> callback, MediaDataLink mediaDataLink,
                Point maxSize, boolean supportResize, Object... userobjects) {
            super(scope, priority, callback, mediaDataLink, maxSize, userobjects);
            this.mSuccessToLoadCacheImage = supportResize;
        }

        /**
         * Built from the parent's requested size, not from its maxSize, so the constructor
         * recomputes the decode target and the cache key matches the parent's.
         */
        public ImageRequest(CacheImageRequest request, boolean supportResize) {
            super(request.getScope(),
                    RequestItem.PRIORITY.IMAGE_DATA,
                    request.getCallback(),
                    request.mediaDataLink,
                    request.mRequestSize,
                    request.getUserObjects());
            this.mSuccessToLoadCacheImage = supportResize;
        }

        /**
         * Stores the bitmap as WEBP at quality 75 under the shared key, with the current time in
         * entry 1 for later staleness checks.
         */
        @Override
        public void promoteCacheResult(Bitmap mPromotedResult) {

            super.promoteCacheResult(mPromotedResult);

            // Set before the checks, so a null or recycled result still counts as promoted, and
            // process does not call this again.
            mNewCacheResultPromoted = true;

            if (mPromotedResult == null || mPromotedResult.isRecycled()) {
                LOG.log(Level.INFO, "Fail to store image to diskCache, because the image was recycled: " + mediaDataLink.getUrl());
                return;
            }
            double t0 = ViewUtils.getSeconds();
            DiskLruCache.Editor ed = null;
            BufferedOutputStream out = null;
            try {
                // edit returns null while another edit of the same key is open; in that case
                // nothing is written.
                ed = mDiskCache.edit(mCacheKey);
                if (ed != null) {
                    out = new BufferedOutputStream(ed.newOutputStream(0));
                    // The write time is stored, not the file's modification time.
                    // CacheImageRequest treats the entry as stale once the file is modified later
                    // than this.
                    ed.set(1, Long.toString((new Date()).getTime()));
                    mPromotedResult.compress(Bitmap.CompressFormat.WEBP, 75, out);
                }
                else {
                    LOG.log(Level.WARNING, "The editor was opened");
                }
            }
            catch (Exception e) {
                LOG.log(Level.WARNING, null, e);
            }
            finally {
                // The stream is closed before commit, so all compressed bytes reach the entry
                // before it is published.
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (ed != null) {
                        ed.commit();
                    }
                }
                catch (IOException ex) {
                    LOG.log(Level.WARNING, null, ex);
                }
                LOG.log(Level.INFO, "Spend: " + (ViewUtils.getSeconds() - t0) +
                        " to encode " + mediaDataLink.getUrl());
            }
        }

        @Override
        protected void forceClose() {
        }

        /**
         * Decodes by type: panoramas through VHDataRetriever, images with
         * MediaAggregatorUtils.loadFileImage, and videos as a single frame. The result is posted
         * even when it is null, and then offered once to the disk cache.
         */
        @Override
        protected void process() throws InterruptedException {

            Exception error = null;
            try {

                Bitmap image = null;
                String mimeType = mediaDataLink.getOwner().getMedia().getContents().get(0).getType().toLowerCase(Locale.getDefault());

                double labTime1 = ViewUtils.getSeconds();

                if (canceled.get() == false) {
                     if ((this.mediaDataLink.getOwner().getHtcType() & 8) != 0) {
                        VHDataRetriever mDR = new VHDataRetriever();

                        int ThumbType = 2;
                        boolean ThumbFromExif = false;
                        int ThumbDepth;
                        // Bit depth follows the default bitmap format: 16 for the two 16-bit
                        // formats, 32 for any other.
                        if (MediaAggregatorUtils.DEFAULT_IMAGE_FORMAT == Bitmap.Config.RGB_565 ||
                                MediaAggregatorUtils.DEFAULT_IMAGE_FORMAT == Bitmap.Config.ARGB_4444) {
                            ThumbDepth = 16;
                        }
                        else {
                            ThumbDepth = 32;
                        }
                        Bitmap PanoPuzzle3DThumb = null;

                        try {
                        mDR.setDataSource(mediaDataLink.getUrl());

                        long t1,delta_t1;
                        t1 = System.currentTimeMillis();
                        image = mDR.decodeThumbnail(maxSize.x, maxSize.y, ThumbDepth, ThumbType, ThumbFromExif, PanoPuzzle3DThumb);
                        if (image != null)
                        {
                            LOG.log(Level.INFO, String.format("PANORAMA, decodeThumbSize: %d x %d", image.getWidth(), image.getHeight()));
                        }
                        delta_t1 = System.currentTimeMillis() - t1;
                        LOG.log(Level.INFO, String.format("PANORAMA, delta t1 decodeThumb: %d", delta_t1));
                        } finally {
                            // Released in finally, even if decoding throws.
                            mDR.Release();
                        }
                    }
                    else if (mimeType.contains("image") || mediaDataLink.getUrl().toLowerCase(Locale.getDefault()).endsWith(".jpg")) {
                        if (!isCanceled()) {
                            image = MediaAggregatorUtils.loadFileImage(maxSize, new File(this.mediaDataLink.getUrl()));
                        }

                    }
                    else if (mimeType.contains("video")) {
                        if (!isCanceled()) {
                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            try {
                                mmr.setDataSource(mediaDataLink.getUrl());
                                // Frame extraction runs one request at a time across this service
                                // through the shared lock; each retriever is still released in
                                // finally.
                                synchronized (mVideoThumbnailLock) {
                                    image = mmr.getFrameAtTime();
                                }
                            } finally {
                                mmr.release();
                            }
                        }
                    }
                    else {
                        throw new IOException("Unknow mediaDataLink: " + this.mediaDataLink);
                    }

                    double labTime2 = ViewUtils.getSeconds();
                    double decodeTime = labTime2 - labTime1;
                    // Posted even when null, after the time spent decoding has been measured.
                    postOnLoad(image);

                    if (!mNewCacheResultPromoted) {
                        promoteCacheResult(image);
                    }

                    if (image != null) {
                        LOG.log(Level.INFO, "Load original file thumbnail: " + this.mediaDataLink.getUrl()
                                + ", decode image time = " + decodeTime + ", onLoad time = "
                                + (ViewUtils.getSeconds() - labTime2));
                    }
                    else {
                        LOG.log(Level.INFO, "Load thumbnail: " + this.mediaDataLink.getUrl() + " was canceled");
                    }

                }
                else {
                    LOG.log(Level.INFO, "Load thumbnail: " + this.mediaDataLink.getUrl() + "was canceled");
                }
            }
            catch (Exception e) {
                error = e;
            }

            if (error != null) {
                LOG.log(Level.WARNING, null, error);
                // When the parent already posted a platform thumbnail, the error is only logged
                // and the caller keeps that preview. Otherwise the error goes to the callback
                // unless the request was cancelled.
                if (this.mSuccessToLoadCacheImage == false && this.callback != null && this.canceled.get() == false) {
                    this.callback.onError(this, error);
                }
            }
        }

    }

}
