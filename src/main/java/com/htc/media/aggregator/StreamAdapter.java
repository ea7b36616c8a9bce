/*
 * Pairs a media link with the URI to stream it from and any request headers. The headers are
 * copied into its own map when it is built, a null map leaves it empty, and callers only ever get
 * a read-only view of it.
 */
package com.htc.media.aggregator;

import android.net.Uri;

import com.htc.media.aggregator.feed.MediaDataLink;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StreamAdapter {

	private final Uri uri;
	private final HashMap<String, String> headers = new HashMap<String, String>();
	private final MediaDataLink mediaDataLink;
	
	public StreamAdapter(MediaDataLink mediaDataLink, Uri uri, Map<String, String> headers) {
		this.uri = uri;
		this.mediaDataLink = mediaDataLink;
		if(headers != null) {
			this.headers.putAll(headers);
		}
	}
	
	public StreamAdapter(MediaDataLink mediaDataLink, Uri uri) {
		this(mediaDataLink, uri, null);
	}
	
	public Uri getUri() {
		return this.uri;
	}
	
	public MediaDataLink getMediaDataLink() {
		return this.mediaDataLink;
	}
	
	public Map<String, String> getHeaders() {
		return Collections.unmodifiableMap(headers);
	}
}
