/*
 * Receives generator callbacks and mirrors them into ApiService state: status fields, cover times,
 * and wakeups for threads waiting on mLoadingEditorPartialLock and mZeroGeneratorLock. To notify
 * listeners, it copies ApiService.mListeners while holding that lock, then calls each listener
 * outside it. This lets listeners add or remove themselves without a concurrent-modification
 * failure and without the lock held. On the last partial update, the editor project and script
 * items are saved inside the service's file-access section before listeners get the finished
 * analysis.
 */
package com.htc.zeroediting.service;

import android.util.Log;

import com.htc.zeroediting.generator.ZeroGeneratorListener;
import com.htc.zeroediting.util.FileUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.logging.Level;

class ZeroGeneratorListenerImpl implements ZeroGeneratorListener {
	
	final ApiService service;
	
	ZeroGeneratorListenerImpl(ApiService service) {
		this.service = service;
	}
	
    @Override
    public void onError(int error) {
    	
		Log.d("ApiService", "[MBEAT][ZeroGeneratorListenerImpl] onError code = " + error);

    	// These fields are written before either lock is taken. A thread woken by the notifies
    	// below reacquires the monitor afterwards, so it sees -1 and the error code.
    	service.mGeneratorStatus = -1;
    	service.mGeneratorStopStatus = -1;
    	service.mGeneratorErrorCode = error;

    	// Waiters on both locks are released on error: loaders through the service helper, called
    	// while holding mLoadingEditorPartialLock, and generator waiters through notifyAll below.
    	synchronized (service.mLoadingEditorPartialLock) {

    		Log.d("ApiService", "[MBEAT][onError] mLoadingEditorPartialLock notifyAll++");

    		service.wakeUpWaitmLoadingEditorPartialLock();

    		Log.d("ApiService", "[MBEAT][onError] mLoadingEditorPartialLock notifyAll--");				
    	}

    	synchronized (service.mZeroGeneratorLock) {
    		
    		try {
    			Log.d("ApiService", "[MBEAT][onError] mZeroGeneratorLock notifyAll++");

    			// notifyAll needs the caller to own this monitor, which the enclosing synchronized
    			// block provides; without it, IllegalMonitorStateException is thrown.
    			service.mZeroGeneratorLock.notifyAll();

    			Log.d("ApiService", "[MBEAT][onError] mZeroGeneratorLock notifyAll--");				
    		}
    		catch (Exception e) {
    			e.printStackTrace();
    		}
    	}

    }
    @Override
    public void onInit() {
	
		Log.d("ApiService", "[MBEAT][ZeroGeneratorListenerImpl] onInit");
	
    }
    @Override
    public void onReset() {

		Log.d("ApiService", "[MBEAT][ZeroGeneratorListenerImpl] onError");

    }
    @Override
    public void onReady(long coverStartTimeMs, long coverEndTimeMs, long itemLengthUs) {

    	Log.d("ApiService", "[MBEAT][ZeroGeneratorListenerImpl] onReady");

    	// Status and cover times are stored before listeners run and before loaders are woken, so
    	// both see the new window.
    	service.mGeneratorStatus = 1;
    	service.mCurStartTimeMs = coverStartTimeMs;
    	service.mCurEndTimeMs = coverEndTimeMs;

    	LinkedList<ApiServiceListener> listenerList;

    	synchronized (ApiService.mListeners) {
    		// The snapshot is iterated outside the lock, so a slow listener never blocks
    		// registration.
    		listenerList = new 	LinkedList<ApiServiceListener>(ApiService.mListeners);		
    	}

    	// Iterate the listeners to trigger the notification
    	for(ApiServiceListener listener :listenerList) {
    		listener.onMusicAnalysisStartTime(coverStartTimeMs, coverEndTimeMs);
    	}

    	synchronized (service.mLoadingEditorPartialLock) {
    		
    		Log.d("ApiService", "[MBEAT][onReady] notifyAll++");

    		service.wakeUpWaitmLoadingEditorPartialLock();

    		Log.d("ApiService", "[MBEAT][onReady] notifyAll--");				
    	}
    }
    @Override
    public void onPartialUpdate(long lastBeatTimeMs) {

    	Log.d("ApiService", "[MBEAT][ZeroGeneratorListenerImpl] onPartialUpdate lastBeatTimeMs = " + lastBeatTimeMs);

    	LinkedList<ApiServiceListener> listenerList;
    	
    	synchronized (ApiService.mListeners) {
    		listenerList = new 	LinkedList<ApiServiceListener>(ApiService.mListeners);		
    	}

    	// Iterate the listeners to trigger the notification
    	for(ApiServiceListener listener : listenerList ) {
    		listener.onPartialMusicAnalysisUpdated(lastBeatTimeMs);
    	}	
    }
    @Override
    public void onLastPartialUpdate(long coverStartTimeMs, long coverEndTimeMs) {
    	
		Log.d("ApiService", "[MBEAT][ZeroGeneratorListenerImpl] onLastPartialUpdate");

    	try {
            if (ApiService.mVideoEditor != null && ApiService.mVideoProject != null) {
            	
            	try {
            		// The save and the script write both happen inside the lockFile access
            		// section.
            		FileUtils.enterAccessFileSection(service.lockFile, 5.0, true);
            		
            		ApiService.mVideoEditor.save();
            		
					service.saveScriptItemsToFile(service.mZeroGenerator.getAllScriptItems());
            		
            	}
            	catch (InterruptedException e) {
    		    ApiService.LOG.log(Level.WARNING, null, e);
            	}
            	finally {
            		// The exit call runs in finally, so it also runs when entering the section was
            		// interrupted.
            		FileUtils.exitAccessFileSection(service.lockFile);
            	}
            }
		} catch (IOException e1) {
			e1.printStackTrace();
		}

    	LinkedList<ApiServiceListener> listenerList;

    	synchronized (ApiService.mListeners) {
    		listenerList = new 	LinkedList<ApiServiceListener>(ApiService.mListeners);		
    	}

    	// Iterate the listeners to trigger the notification
    	for(ApiServiceListener listener :listenerList) {

    		String title = "";
    		// If there is no project, the title passed on is the empty string.
    		if(ApiService.mVideoProject != null) {
    			title = ApiService.mVideoProject.getName();
    		}

    		// The value passed as the last beat time is the sum of the two cover times. For
    		// example, a start of 1000 and an end of 5000 give 6000.
    		listener.onPartialMusicAnalysisUpdated(coverStartTimeMs+coverEndTimeMs);
    		listener.onMusicAnalysisFinished(coverStartTimeMs, coverEndTimeMs, service.mZeroGenerator.getCover(), title);
    	}
    }
    
    @Override
    public void onStop() {

    	Log.d("ApiService", "[MBEAT][ZeroGeneratorListenerImpl] onStop");
    	// Stop wakes only the mZeroGeneratorLock waiters; threads waiting on
    	// mLoadingEditorPartialLock are not woken here.
    	service.mGeneratorStopStatus = 1;

    	synchronized (service.mZeroGeneratorLock) {
    		try 				
    		{ 
    			Log.d("ApiService", "[MBEAT][onStop] mZeroGeneratorLock notifyAll++");

    			service.mZeroGeneratorLock.notifyAll(); 

    			Log.d("ApiService", "[MBEAT][onStop] mZeroGeneratorLock notifyAll--");				
    		} 
    		catch(Exception e) { 
    			e.printStackTrace(); 
    		} 
    	}
    }
	@Override
	public void onSeekReady() {

		Log.d("ApiService", "[MBEAT][ZeroGeneratorListenerImpl] onSeekReady");

	}
}
