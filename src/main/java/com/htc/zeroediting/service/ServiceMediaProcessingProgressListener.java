/*
 * Turns media-processing progress for one project into op 12 result intents for
 * service.completeRequest. Each intent carries the project path, the action and the progress
 * value. When the item is a MediaItem, Transition or AudioTrack, it also carries the item id and
 * that class's canonical name.
 */
package com.htc.zeroediting.service;

import android.content.Intent;
import android.util.Log;

import com.android.media.videoeditor.AudioTrack;
import com.android.media.videoeditor.MediaItem;
import com.android.media.videoeditor.Transition;
import com.android.media.videoeditor.VideoEditor.MediaProcessingProgressListener;

final class ServiceMediaProcessingProgressListener implements MediaProcessingProgressListener {
	
	final ApiService service;
	
	public ServiceMediaProcessingProgressListener(ApiService outer, String project) {
		service = outer;
		mProjectPath = project;
	}
	
	private final String mProjectPath;
	
	@Override
	public void onProgress(Object item, int action, int progress) {
		
		// This pool call takes no context or class, unlike the op 115 paths, so the intent carries
		// no explicit target component from here.
		Intent i = ApiService.mIntentPool.get();
		
		i.putExtra("op", 12);
		i.putExtra("project", mProjectPath);
		i.putExtra("action", action);
		i.putExtra("prog_value", progress);
		
		// A null item still reports progress, just without "item_id" or "attributes".
		if (item != null) {
			if (item instanceof MediaItem) {
				i.putExtra("item_id", ((MediaItem) item).getId());
				i.putExtra("attributes", MediaItem.class.getCanonicalName());
			}
			else if (item instanceof Transition) {
				i.putExtra("item_id", ((Transition) item).getId());
				i.putExtra("attributes", Transition.class.getCanonicalName());
			}
			else if (item instanceof AudioTrack) {
				i.putExtra("item_id", ((AudioTrack) item).getId());
				i.putExtra("attributes", AudioTrack.class.getCanonicalName());
			}
			else {
				Log.w("ApiService", "Unsupported storyboard item type: " + item.getClass());
				// Items of any other type end the call early, so no progress is reported for them.
				return;
			}
		}
		
		service.completeRequest(i, null, null, null, null, true);
		
	}
}
