/*
 * Produces a thumbnail bitmap from the bytes held in the thumbnail, or a bundled placeholder image
 * when it has none, and hands the bitmap to the callback from the pool thread that runs the
 * request.
 */
package com.htc.media.aggregator.service;

import android.content.Context;
import android.graphics.Bitmap;

import com.htc.media.aggregator.MediaAggregatorUtils;
import com.htc.media.aggregator.MediaSource;
import com.htc.media.aggregator.feed.Item;

import java.util.logging.Level;

/**
 * Thubnail reqeust
 * 
 */
public class ByteImageRequest extends RequestItem<Bitmap> {
	private final Item.Media.ByteThumbnail thumbnail;

	public ByteImageRequest(Context context, MediaSource.REQUEST_SCOPE scope, PRIORITY priority, ServiceRequestCallback<Bitmap> callback, Item.Media.ByteThumbnail thumbnail, Object... userObjects) {
		super(scope, priority, callback, userObjects);
		this.thumbnail = thumbnail;
	}

	@Override
	protected void process() throws InterruptedException {
		Exception error = null;
		try {
			Bitmap bitmap = null;
			if (thumbnail.getByteData() != null) {
				bitmap = thumbnail.getBitmap();
			} else {
				bitmap = MediaAggregatorUtils.loadResourceImage("com/htc/media/aggregator/resources/no_icon.png");
			}

			// The bitmap is dropped if the request was canceled while it was being made.
			if (!canceled.get() && callback != null) {
				callback.onLoad(this, bitmap);
			}
		} catch (Exception e) {
			error = e;
		}

		// Failures are always logged, but they are reported through onError only while the request
		// is not canceled.
		if (error != null) {
			LOG.log(Level.WARNING, null, error);
			if (callback != null && !canceled.get()) {
				callback.onError(this, error);
			}
		}
	}

	/**
	 * The work holds no connection or stream, so there is nothing to close.
	 */
	@Override
	protected void forceClose() {
	}
	
}
