package com.htc.media.aggregator.service;

/**
 * Service request callback.
 * 
 */
public interface ServiceRequestCallback<T> {
	/**
	 * Callback for load result
	 * @param requestItem request item
	 * @param result result object
	 */
	public void onLoad(RequestItem<T> requestItem, T result);
	
	/**
	 * Callback for error occurred when the request is sending.
	 * @param requestItem request item
	 * @param error Exception object
	 */
	public void onError(RequestItem<T> requestItem, Exception error);
	
	/**
	 * Callback for operation was cancelled by other request or user actions.
	 * @param requestItem request item
	 */
	public void onCancel(RequestItem<T> requestItem);
	
}
