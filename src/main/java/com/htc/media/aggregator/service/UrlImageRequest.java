/*
 * Fetches an image over HTTP and decodes it into a Bitmap, delivering it through the request's
 * load callback. process() derives decode options from the link's declared width and height and
 * the stored maximum size, then decodes straight from the connection stream. forceClose()
 * disconnects the connection held in the shared field, so a stalled read can be ended from
 * outside.
 */
package com.htc.media.aggregator.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;

import com.htc.media.aggregator.MediaAggregatorUtils;
import com.htc.media.aggregator.MediaSource;
import com.htc.media.aggregator.feed.MediaDataLink;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class UrlImageRequest extends RequestItem<Bitmap> {
		
	private final MediaDataLink mediaDataLink;
	/**
	 * Holds its own copy of the requested size, set once in the constructor.
	 */
	private final Point maxSize = new Point();
	private HttpURLConnection connection = null;
	
	public UrlImageRequest(MediaSource.REQUEST_SCOPE scope, PRIORITY priority, ServiceRequestCallback<Bitmap> callback, MediaDataLink mediaDataLink, Point requestSize,
			Object... userObjects) {
		super(scope, priority, callback, userObjects);
		
		maxSize.set(requestSize.x, requestSize.y);		
		this.mediaDataLink = mediaDataLink;
	}

	@Override
	protected void process() throws InterruptedException {
		Exception excp = null;
		try {
			mediaDataLink.getOwner();
			Bitmap thumbnail = null;
			// Provider icon overlay is never set, so the overlay step is skipped
			Bitmap drawIcon = null;
			float providerRatio = 0.2f;	
			
			// A request canceled before it starts opens no connection and posts neither a result
			// nor an error.
			if (!isCanceled()) {
				BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
				final Point imageSize = new Point((int)mediaDataLink.getWidth(), (int)mediaDataLink.getHeight());
			
				MediaAggregatorUtils.applyImageDecoderOption(imageSize, maxSize, decodeOptions);
				connection = (HttpURLConnection) new URL(mediaDataLink.getUrl()).openConnection();
				connection.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(20));
				connection.setReadTimeout((int)TimeUnit.SECONDS.toMillis(20));
			
				final BufferedInputStream is = new BufferedInputStream(connection.getInputStream());
				// decodeStream returns null when the data cannot be decoded, and that null is
				// posted as the result.
				thumbnail = BitmapFactory.decodeStream(is, null, decodeOptions);
				if(drawIcon != null){
					thumbnail = MediaAggregatorUtils.drawProviderIcon(thumbnail, drawIcon, new PointF(maxSize), providerRatio, true, 1.0);
				}
				postOnLoad(thumbnail);
			}
		} catch (Exception e) {
			// Any failure, including a timeout after 20000 ms, reaches onError below unless the
			// request was canceled.
			excp = e;
		} finally {		
			if (connection != null)
			{
				connection.disconnect();
				connection = null;
			}
		}
		
		// Final error handle
		if (excp != null) {
			LOG.log(Level.WARNING, null, excp);
			if (callback != null && !canceled.get())
				callback.onError(this, excp);
		}
	}
		
	@Override
	protected void forceClose() {
		// The local copy keeps the check and disconnect() on one reference while process() may be
		// clearing the field.
		final HttpURLConnection c = connection;
		if (c != null)
			c.disconnect();
	}
}
