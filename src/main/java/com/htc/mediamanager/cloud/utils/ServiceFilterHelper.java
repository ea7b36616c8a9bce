/*
 * Changes the enabled-services bit mask off the calling thread. A background task clears the bits
 * to hide, sets the bits to show, saves the result through CloudPrefUtils, and sends a
 * collection-change broadcast when the mask differs. The final mask is then handed to the listener
 * on the main thread. Tasks go through a one-thread executor, so requests run in submission order
 * and each reads the mask the previous one saved.
 */
package com.htc.mediamanager.cloud.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.MMService;
import com.htc.mediamanager.retriever.CollectionUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ServiceFilterHelper {
	private static final String TAG = ServiceFilterHelper.class.getSimpleName();
    private Context mContext;
	private OnSetShowHideServiceDone mOnSetShowHideServiceDone;

	/**
	 * The single worker thread serializes the read-modify-write of the mask. With parallel
	 * workers, two tasks could read the same old mask and one change would be lost.
	 */
	private static final Executor SET_SERVICE_ENABLE_TASK_EXCUTOR = Executors.newFixedThreadPool(1);

	private ServiceFilterHelper() {
	}

	public ServiceFilterHelper(Context context, OnSetShowHideServiceDone tOnSetShowHideServiceDone) {
		mContext = context;
		mOnSetShowHideServiceDone = tOnSetShowHideServiceDone;
	}

	/**
	 * 
	 * Set the service show/hide state
	 * 
	 */
	public void doSetServiceFilterWork(final int beShownServices, final int beHidedServices) {
	    AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				int enabledServices = CloudPrefUtils.retreiveEnabledServices(mContext);
				int originalEnabledServices = enabledServices;
				LOG.D(TAG, "Before doSetServiceFilterWork, enabledServices: " + CollectionUtils.getServiceTypePrintString(enabledServices));
				LOG.D(TAG, "beHidedServices: " + CollectionUtils.getServiceTypePrintString(beHidedServices));
				LOG.D(TAG, "beShownServices: " + CollectionUtils.getServiceTypePrintString(beShownServices));
				// A negative argument skips that step. Hiding runs before showing, so a bit
				// present in both arguments ends up enabled. For example, mask 0b0110 with hide
				// 0b0010 and show 0b0010 gives 0b0100 after hiding and 0b0110 after showing.
				if( beHidedServices >= 0 ){
					// clear the bits of the hidden services
					enabledServices = (enabledServices & (~beHidedServices));
				}
				if( beShownServices >= 0 ){
					// set the bits of the shown services
					enabledServices = (enabledServices | beShownServices);
				}

				LOG.D(TAG, "After doSetServiceFilterWork, enabledServices: " + CollectionUtils.getServiceTypePrintString(enabledServices));
				// The mask is saved even when unchanged. Through the two-argument overload this
				// still resets service priority and may trigger the duplicate fill task.
				CloudPrefUtils.saveEnabledServices(mContext, enabledServices);
				if(originalEnabledServices!= enabledServices){
					MMService.sendCollectionChangeBroadcast(mContext);
				}
				return enabledServices;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				
				// onPostExecute runs on the main thread. A null listener only produces a warning,
				// and the result is dropped.
				if (mOnSetShowHideServiceDone != null) {

					LOG.D(TAG, "callback result: " + CollectionUtils.getServiceTypePrintString(result));
					mOnSetShowHideServiceDone.onSetShowHideServiceDone(result);

				}
				else
				{
					LOG.W(TAG, "callback : listener is null");
				}
			}
		};
	    task.executeOnExecutor(SET_SERVICE_ENABLE_TASK_EXCUTOR);
	}
	
	/*
	 * Interface for callback when show or hide action is finished
	 */
	public interface OnSetShowHideServiceDone {
		void onSetShowHideServiceDone(int resultNum);
	}
	
}
