/*
 * Downloads the resource at a media link's URL into a given local file, then registers that file
 * in the device MediaStore so it shows up as shared media. process() streams the HTTP body into
 * the file, picks a media type from the link's content type, and gathers column values: image
 * bounds from BitmapFactory, or video metadata from MediaMetadataRetriever. It then replaces any
 * existing row for the same path and posts the inserted row's Uri. On any failure the partial file
 * and its row are removed and the error goes to the callback. forceClose() can disconnect the
 * connection that process() keeps in mConnection, cutting a blocked transfer short.
 */
package com.htc.media.aggregator.service;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.htc.media.aggregator.MediaAggregatorUtils;
import com.htc.media.aggregator.MediaSource;
import com.htc.media.aggregator.feed.Item;
import com.htc.media.aggregator.feed.MediaDataLink;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class UrlContentDownloader extends RequestItem<Uri>  {
	
	private final Context mContext;
	private final MediaDataLink mMediaDataLink;
	/**
	 * Destination file. The download overwrites it, and it is deleted again if any later step
	 * fails.
	 */
	private final File mFile;
	/**
	 * Set during process() and cleared in its finally block. forceClose() reads it, possibly from
	 * another thread, to abort the transfer.
	 */
	private HttpURLConnection mConnection = null;
	
	public UrlContentDownloader(Context context, MediaSource.REQUEST_SCOPE scope, PRIORITY priority, 
			ServiceRequestCallback<Uri> callback, MediaDataLink mediaDataLink, File file, Object... userObjects) {
		super(scope, priority, callback, userObjects);
		mFile = file;
		mMediaDataLink = mediaDataLink;
		mContext = context;
	}

	/**
	 * One try block covers the download and the registration, so any Throwable, including
	 * content-resolver errors, ends in the same cleanup path. Only the Uri returned by insert is
	 * posted as a result.
	 */
	@Override
	protected void process() throws InterruptedException {
		Exception excp = null;
		// Created before the try so the finally block can release it on every path, even when the
		// file is not a video and the retriever is never used.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();		 
		try {			
			ContentValues values = new ContentValues();			
			LOG.log(Level.INFO, "Start to downlaod: "+mMediaDataLink.getUrl());
			mConnection = (HttpURLConnection) new URL(mMediaDataLink.getUrl()).openConnection();
			// Both timeouts are 20 seconds (20000 ms). A stalled connect or read then throws and
			// lands in the catch below.
			mConnection.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(20));
			mConnection.setReadTimeout((int)TimeUnit.SECONDS.toMillis(20));
			MediaAggregatorUtils.copyFile(mConnection.getInputStream(), mFile, null);
			LOG.log(Level.INFO, "End to downlaod: "+mMediaDataLink.getUrl());
							
			// Only Content links carry a type; any other link gets "" and stays MEDIA_TYPE_NONE.
			// Matching is by substring and in order, so "video/mp4" gives VIDEO, and a type that
			// mentions both video and image counts as video.
			String type = (mMediaDataLink instanceof Item.Media.Content) ? ((Item.Media.Content)mMediaDataLink).getType() : "";
			int mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
			if (type != null) {

				if (type.toLowerCase(Locale.ENGLISH).contains("video")) {

					mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

				} else if (type.toLowerCase(Locale.ENGLISH).contains("image")) {

					mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;

				} else if (type.toLowerCase(Locale.ENGLISH).contains("audio")) {

					mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;

				} else {

					// TODO: Not yet supported
					mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;

				}

			}
						
			// Create new file
			values.put(MediaStore.Files.FileColumns.DATE_ADDED, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
			// DATE_ADDED and DATE_MODIFIED are stored in seconds, while DATE_TAKEN takes the
			// owner's publish date in milliseconds from Date.getTime().
			values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, TimeUnit.MILLISECONDS.toSeconds(mFile.lastModified()));
			values.put(MediaStore.Files.FileColumns.DATE_TAKEN, mMediaDataLink.getOwner().getPubdate().getTime());					
			values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, mFile.getName());
			values.put(MediaStore.Files.FileColumns.SIZE, mFile.length());
			values.put(MediaStore.Files.FileColumns.DATA, mFile.getAbsolutePath());	
			values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
			
			switch (mediaType) {
			case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// A bounds-only decode reads just the header. It fills outMimeType, outWidth and
				// outHeight without allocating pixels.
				options.inJustDecodeBounds = true;							
				BitmapFactory.decodeFile(mFile.getAbsolutePath(),options);
				values.put(MediaStore.Files.FileColumns.MIME_TYPE, options.outMimeType);
				values.put(MediaStore.Files.FileColumns.WIDTH, options.outWidth);
				values.put(MediaStore.Files.FileColumns.HEIGHT, options.outHeight);
				break;
			case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
				// Each extractMetadata call returns null when the file lacks that key, and such a
				// column is then stored as null.
				retriever.setDataSource(mFile.getAbsolutePath());
				values.put(MediaStore.Files.FileColumns.MIME_TYPE, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
				values.put(MediaStore.Files.FileColumns.TITLE, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
				values.put(MediaStore.Files.FileColumns.WIDTH,retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
				values.put(MediaStore.Files.FileColumns.HEIGHT, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
				values.put(MediaStore.Files.FileColumns.DURATION, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));				
				break;
			}
			
			// Removes any existing row for the same absolute path first, so a repeat download of
			// the same file leaves one row instead of adding another.
			int ret = mContext.getContentResolver().delete(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA+" = ?", new String[]{mFile.getAbsolutePath()});
			LOG.log(Level.INFO, "Delete "+ret+" rows for "+mFile);
			
			Uri uri = mContext.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
			LOG.log(Level.INFO, "Download file: "+mFile+": "+uri);
			
			postOnLoad(uri);
		} catch (Throwable e) {		
			// Wrapping lets any Throwable, not only an Exception, be handed to onError.
			excp = new RuntimeException(e);
			// Leaves no partial file behind. The path-keyed delete below removes any row
			// registered for this path, including one inserted just before the failure.
			if (mFile.exists())
				mFile.delete();
			int ret = mContext.getContentResolver().delete(MediaStore.Files.getContentUri("external"), MediaStore.Files.FileColumns.DATA+" = ?", new String[]{mFile.getAbsolutePath()});
			LOG.log(Level.WARNING, "Fail to download content, delete database row: "+ret+" rows", excp);
		} finally {		
			// Disconnecting and clearing the field here means a later forceClose() finds nothing
			// to close.
			if (mConnection != null) {
				mConnection.disconnect();
				mConnection = null;
			}
			
			try {
				retriever.release();
			} catch (java.io.IOException e) {
				LOG.log(Level.WARNING, "Fail to release the retriever", e);
			}
		}
		
		// The error is reported only after cleanup, and not at all once the request has been
		// canceled.
		if (excp != null) {
			LOG.log(Level.WARNING, null, excp);
			if (callback != null && !canceled.get())
				callback.onError(this, excp);
		}
	}

	@Override
	protected void forceClose() {
		// Reads the field once into a local, so the null check and disconnect() use the same
		// reference even if process() clears the field meanwhile.
		final HttpURLConnection conn = mConnection;
		if (conn != null)
			conn.disconnect();		
	}
}
