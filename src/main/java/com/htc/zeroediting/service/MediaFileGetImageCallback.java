/*
 * First stage of a cover-image fetch. From the feed returned for a request, it takes the first
 * content link of the first item and asks the service's media source for an image of the requested
 * size. It passes the same user objects along so ImageRequestCallback can crop the image and
 * complete the request. The user objects must be an int[] of cover ids at index 0 and an int[]
 * {width, height} at index 1. Errors and cancellations complete the request as op 115 with no
 * image.
 */
package com.htc.zeroediting.service;

import android.content.Intent;
import android.graphics.Point;

import com.htc.media.aggregator.MediaSource;
import com.htc.media.aggregator.MediaSource.REQUEST_SCOPE;
import com.htc.media.aggregator.feed.Feed;
import com.htc.media.aggregator.feed.Item;
import com.htc.media.aggregator.feed.MediaDataLink;
import com.htc.media.aggregator.service.RequestItem;
import com.htc.media.aggregator.service.ServiceRequestCallback;

import java.net.MalformedURLException;
import java.security.NoSuchProviderException;
import java.util.Arrays;
import java.util.List;

final class MediaFileGetImageCallback implements ServiceRequestCallback {
	
	final ApiService service;
	MediaFileGetImageCallback(ApiService outer) {
		service = outer;
	}
	
	@Override
	public void onLoad(RequestItem request, Object data) {
		onLoad(request, (Feed) data);
	}
	
	final void checkUserObjects(Object[] objs) {
		// The non-short-circuit | evaluates both instanceof checks, but the result is the same as
		// ||. For example, {int[], String} fails because the second check is true, and an array of
		// length 1 fails on the length test before any index is read.
		if (objs.length < 2 || (!(objs[0] instanceof int[]) | !(objs[1] instanceof int[]))) {
			throw new IllegalArgumentException("Unknow user objects: " + Arrays.toString(objs));
		}
	}
	
	public void onLoad(RequestItem request, Feed data) {
		
		final MediaSource source = service.getMediaSource();
		final List<Item> items = data.getItems();
		checkUserObjects(request.getUserObjects());
		int[] value_width_height = (int[])(request.getUserObjects()[1]);
		
		// A null media source is treated as a stopped service, and so is an empty feed; both throw
		// instead of completing the request.
		if (source == null || items.size() <= 0) {
			throw new RuntimeException("ApiService was stoped");
		}
		
		final List<? extends MediaDataLink> links = items.get(0).getMedia().getContents();
		final ImageRequestCallback callback = new ImageRequestCallback(this);
		
		if (links.size() <= 0) {
			throw new RuntimeException("No contents: "  + links);
		}
		
		try {
			// Both user objects are forwarded unchanged, so ImageRequestCallback receives the same
			// ids and size layout and can run the same check.
			source.requestImage(links.get(0), new Point(value_width_height[0], value_width_height[1]), REQUEST_SCOPE.PAGE, 
					callback, request.getUserObjects()[0], request.getUserObjects()[1]);
		} catch (NoSuchProviderException e) {
			// Checked lookup failures are rethrown unchecked from onLoad; this class does not
			// route them through its own onError.
			throw new RuntimeException(e);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
		
		return;
	}
	
	@Override
	public void onError(RequestItem request, Exception e) {
		Intent i = ApiService.mIntentPool.get(service, ApiService.class);
		checkUserObjects(request.getUserObjects());
		i.putExtra("op", 115);
		i.putExtra("cover_ids", (int[]) request.getUserObjects()[0]);
		service.completeRequest(i, null, e, null, (int[]) request.getUserObjects()[0], true);
	}
	
	@Override
	public void onCancel(RequestItem request) {
		onError(request, null);
	}
}
