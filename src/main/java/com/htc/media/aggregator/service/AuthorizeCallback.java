package com.htc.media.aggregator.service;

/**
 * Authorize callback.
 * 
 */
public interface AuthorizeCallback {
	
	/**
	 * Callback when authorization was completed.
	 * @param results parcel data from service provider
	 */
	public void onComplete(Object... results);
	
	/**
	 * Callback when authorization was canceled.
	 * @param results parcel data from service provider
	 */
	public void onCancel(Object... results);

	/**
	 * Callback when authorization was got error.
	 * @param error the error that occurred
	 * @param result parcel data from service provider
	 */
	public void onError(Throwable error, Object... result);
}
