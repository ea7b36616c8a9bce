package com.htc.media.aggregator.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.htc.media.aggregator.MediaSource;
import com.htc.media.aggregator.StreamAdapter;
import com.htc.media.aggregator.feed.Feed;
import com.htc.media.aggregator.feed.MediaDataLink;

import java.net.MalformedURLException;
import java.security.NoSuchProviderException;

/**
 * Media aggregator service provider.
 * 
 */
public interface ServiceProvider {
	/**
	 * @param activity service provider will use this Activity for UI thread and other actions like onActivityResult.
	 * @param parcelDatas Pre-defined parcel data.
	 * @return true if successful to initialize.
	 */
	public boolean initialize(Activity activity, Object... parcelDatas);
	
	/**
	 * Request provider to authorize for account.
	 * @param callback AuthorizeCallback
	 * @param parcelDatas Pre-defined parcel data.
	 */
	public void authorize(AuthorizeCallback callback, Object... parcelDatas);
	
	/**
	 * Callback when UI instance result to return.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data);
	
	/**
	 * Close needless service context, such as the user's credential.
	 */
	public void close();
	
	/**
	 * Request asynchronized content feed.
	 * @param parcelData Pre-defined parcel data for accessing the data.
	 * @param pageId The actual page index for service. 
	 *                     0 probably is the default start page which usually is newest page depend on the service implements.
	 * @param pageSize The actual page size for services. If the value is less than 1, the service provider should use pre-defined value as size.
	 * @param callback ServiceRequestCallback
	 * @param scope
	 * @param userObjects
	 * @return request task.
	 * @throws NoSuchMethodException
	 */
	public RequestItem<Feed> request(final Object parcelData, int pageId, int pageSize, final MediaSource.REQUEST_SCOPE scope,  final ServiceRequestCallback<Feed> callback, Object... userObjects) throws NoSuchMethodException;
	/**
	 * Ask the services provider to serach the content.
	 * 
	 * @param parcelData Pre-defined parcel data for accessing the data.
     * @param keyword key word you want to search by.
     * @param pageId The actual page index for service. 
     * @param pageSize The actual page size for services. 
	 * @param scope
	 * @param callback When data was loaded, inform the answer to this callback.
	 * @param userObjects
	 * @return Request task.
	 * @throws NoSuchMethodException If the provider doesn't implement searching feature.
     * 
	 *@see isSearchSupported
	 */
	public RequestItem<Feed> search(final Object parcelData, final String keyword,final int pageId,int pageSize, MediaSource.REQUEST_SCOPE scope,  ServiceRequestCallback<Feed> callback, Object... userObjects) throws NoSuchMethodException;
	
	/**
	 * Check this before search(), which throws NoSuchMethodException when the provider has no
	 * search feature.
	 */
	public boolean isSearchSupported(Object data);
	
	/**
	 * 
	 * @param mediaDataLink thumbnail
	 * @param maxSize Returned bitmap may be zoomed out if over sized.
	 * @param scope
	 * @param callback
	 * @param userObjects
	 * @return Request task.
	 * @throws NoSuchProviderException
	 * @throws MalformedURLException
	 */
	public RequestItem<Bitmap> requestImage(final MediaDataLink mediaDataLink, final Point maxSize, final MediaSource.REQUEST_SCOPE scope, final ServiceRequestCallback<Bitmap> callback,  Object... userObjects) throws NoSuchProviderException, MalformedURLException;
	/**
	 * 
	 * @param mediaDataLink video
	 * @param maxSize Returned bitmap may be zoomed out if over sized.
	 * @param scope
	 * @param callback
	 * @param userObjects
	 * @return Request task.
	 * @throws NoSuchProviderException
	 * @throws MalformedURLException
	 */
	public RequestItem<StreamAdapter> requestStream(final MediaDataLink mediaDataLink, final Point maxSize, final MediaSource.REQUEST_SCOPE scope, final ServiceRequestCallback<StreamAdapter> callback, Object... userObjects) throws NoSuchProviderException, MalformedURLException;

	/**
	 * Set context.
	 * @param context
	 */
	public void setContext(Context context);
	/**
	 * Set request task pool. Provider should use this task pool to send/post request to media server.
	 * @param reqeustTaskPool
	 */
	public void setReqeustTaskPool(RequestTaskPool reqeustTaskPool);

	/**
	 * Set service name
	 * @param serviceName service name.
	 */
	public void setServiceName(String serviceName);
	/**
	 * Get service name
	 * @return service name
	 */
	public String getServiceName();
	
	/**
	 * @return Provider's icon.
	 */
	public Object getProviderIconUrl();
	
}
