/*
 * Decodes an image from Android resources by id, scaled to fit a maximum size, and calls the
 * callback directly instead of going through the base class's post methods.
 */
package com.htc.media.aggregator.service;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.htc.media.aggregator.MediaAggregatorUtils;
import com.htc.media.aggregator.MediaSource;

import java.net.HttpURLConnection;
import java.util.logging.Level;

/**
 * Service content request
 * 
 */
public class ResourceImageRequest extends RequestItem<Bitmap> {
	private final Point maxSize = new Point();
	private final int id;
	private final Resources resources;
	private HttpURLConnection connection = null;

	public ResourceImageRequest(MediaSource.REQUEST_SCOPE scope, PRIORITY priority, ServiceRequestCallback<Bitmap> callback, int id, Point maxSize, Resources resources, Object... userObjects) {
		super(scope, priority, callback, userObjects);
		this.resources = resources;
		this.id = id;
		// Copies the coordinates, so the caller can reuse its Point without changing this request.
		this.maxSize.set(maxSize.x, maxSize.y);
	}

	@Override
	protected void process() throws InterruptedException {
		Exception error = null;
		try {
			Bitmap bitmap = MediaAggregatorUtils.loadResourceImage(maxSize, resources, id);
			// The result is dropped once the request is canceled; run() then reports onCancel
			// instead.
			if (!canceled.get() && callback != null) {
				callback.onLoad(this, bitmap);
			}
		} catch (Exception e) {
			error = e;
		} finally {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}

		if (error != null) {
			LOG.log(Level.WARNING, null, error);
			// Errors are always logged but passed on only when the request is not canceled, so a
			// canceled request's callback gets onCancel from run() instead.
			if (callback != null && !canceled.get()) {
				callback.onError(this, error);
			}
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
