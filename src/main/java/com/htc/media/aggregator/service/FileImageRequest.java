/*
 * Loads an image file from a path, scaled to fit a maximum size, and delivers it through the base
 * class's postOnLoad or postOnError.
 */
package com.htc.media.aggregator.service;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.htc.media.aggregator.MediaAggregatorUtils;
import com.htc.media.aggregator.MediaSource;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * Service content request
 * 
 */
public class FileImageRequest extends RequestItem<Bitmap> {
	private final String path;
	private final Point maxSize = new Point();
	private HttpURLConnection connection = null;

	public FileImageRequest(MediaSource.REQUEST_SCOPE scope, PRIORITY priority, ServiceRequestCallback<Bitmap> callback, String path, Point maxSize, Object... userObjects) {
		super(scope, priority, callback, userObjects);
		this.path = path;
		// Copies the coordinates, so later changes to the caller's Point do not affect this
		// request.
		this.maxSize.set(maxSize.x, maxSize.y);
	}

	@Override
	protected void process() throws InterruptedException {
		Exception error = null;
		try {
			Bitmap bitmap = MediaAggregatorUtils.loadFileImage(maxSize, new File(path));
			postOnLoad(bitmap);
		} catch (Exception e) {
			error = e;
		} finally {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}

		// Unlike postOnLoad, postOnError does not check for cancellation, so a failure is reported
		// even after cancel.
		if (error != null) {
			postOnError(error);
		}
	}

	@Override
	protected void forceClose() {
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

}
