/*
 * Second stage of a cover-image fetch: receives the bitmap asked for by MediaFileGetImageCallback,
 * crops it to the requested width and height, and hands it to the service as an op 115 result
 * tagged with the cover ids. Errors and cancellations go through the same completeRequest path
 * with the exception (or null) in place of a bitmap.
 */
package com.htc.zeroediting.service;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.htc.media.aggregator.MediaAggregatorUtils;
import com.htc.media.aggregator.service.RequestItem;
import com.htc.media.aggregator.service.ServiceRequestCallback;

final class ImageRequestCallback implements ServiceRequestCallback {
	final MediaFileGetImageCallback outer;
	
	ImageRequestCallback(MediaFileGetImageCallback callback) {
		outer = callback;
	}
	
	@Override
	public void onLoad(RequestItem request, Object data) {
		onLoad(request, (Bitmap) data);
	}
	
	public void onLoad(RequestItem request, Bitmap data) {
		
		Intent i = ApiService.mIntentPool.get(outer.service, ApiService.class);
		// User objects hold the cover ids at index 0 and a {width, height} pair at index 1. This
		// cast runs before checkUserObjects, so a wrong type here fails with ClassCastException
		// instead of IllegalArgumentException.
		int[] value_width_height = (int[]) (request.getUserObjects()[1]);
		outer.checkUserObjects(request.getUserObjects());
		i.putExtra("op", 115);
		i.putExtra("cover_ids", (int[]) request.getUserObjects()[0]);
		// Cropping targets the exact requested size. For example, user objects of {320, 180}
		// produce a 320x180 bitmap whatever the source size.
		data = MediaAggregatorUtils.cropImageToTargetSize(
				data, new PointF(value_width_height[0], value_width_height[1]),  true);
		outer.service.completeRequest(i, null, null, data, (int[]) request.getUserObjects()[0], true);
	}
	
	@Override
	public void onError(RequestItem request, Exception e) {
		Intent i = ApiService.mIntentPool.get(outer.service, ApiService.class);
		outer.checkUserObjects(request.getUserObjects());
		i.putExtra("op", 115);
		i.putExtra("cover_ids", (int[]) request.getUserObjects()[0]);
		outer.service.completeRequest(i, null, e, null, (int[]) request.getUserObjects()[0], true);
	}
	
	@Override
	public void onCancel(RequestItem request) {
		// A cancellation is reported as an error whose exception is null.
		onError(request, null);
	}
}
