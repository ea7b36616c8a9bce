/*
 * Declares a service that downloads the content behind a media link into a directory, as a request
 * task that yields a Uri to the callback.
 */
package com.htc.media.aggregator.service;

import android.net.Uri;

import com.htc.media.aggregator.MediaSource;
import com.htc.media.aggregator.feed.MediaDataLink;

import java.io.File;
import java.net.MalformedURLException;
import java.security.NoSuchProviderException;

public interface ContentDownloadableService {
	public RequestItem<Uri> downloadContent(MediaDataLink mediaDataLink, File directory, MediaSource.REQUEST_SCOPE scope, ServiceRequestCallback<Uri> callback, Object... userObjects) throws NoSuchProviderException, MalformedURLException;
}
