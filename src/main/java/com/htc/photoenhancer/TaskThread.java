package com.htc.photoenhancer;

import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Worker thread that runs taskFunction repeatedly and parks in wait() between runs. pauseThread,
 * resumeThread and endThread are for the controlling thread.
 */
public class TaskThread extends Thread{
	
	// thread name
	private String name = "TASK_THREAD";
	// guards changes of the pause mode
	private ReentrantLock modeChangeLock = new ReentrantLock();
	private volatile boolean threadBegin = false;
	private volatile boolean threadEnd = false;
	private volatile boolean onPauseMode = false;	
	// set to true by main, this can be used in the taskFunction
	protected volatile boolean needPause = false;
	// set to true by main
	private volatile boolean needEnd = false;
	
	// set to true by main when the request is received
	// this bool addresses the problem of receiving redundant requests
	// set to false by the thread at the start of each loop
	private volatile boolean hasResumeRequest = false;
	
	public TaskThread(String threadName){
		// constructor
		if(threadName!=null && threadName.trim().length()>0){
			name = threadName;
		}
		// The thread starts inside this constructor, before any subclass constructor body, so
		// taskFunction can run before subclass fields are set.
		start();
	}
	
	public void endThread(){
		// call by main
		Log.i(name, "endThread");
		
		// The worker must be parked in wait() before needEnd is set, or the notify below could be
		// missed.
		pauseThread();
		
		while(this.getState()!=Thread.State.WAITING)
		{
			Log.i(name, "wait for Thread.State.WAITING");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Log.i(name, "endThread InterruptedException");
			}
		}
		
		needEnd = true;
		
		synchronized(this)
		{
			notify();
		}
		
		while(!threadEnd){
			Log.i(name , "wait for thread end");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Log.i(name, "endThread InterruptedException");
			}
		}
		
		// After this the object cannot be paused or resumed again.
		modeChangeLock = null;
		name = null;
	}
	
	/**
	 * Override this. Return true to run again at once, or false to park until resumeThread.
	 * Checking needPause lets a long task return early.
	 */
	public boolean taskFunction(){
		Log.i(name, "default taskFunction");
		return false;
	}
	
	public void pauseThread(){
		// call by main
		
		Log.i(name ,"pauseThread request");
		
		// A pending resume must be consumed first, since run clears it at the top of each loop.
		// Otherwise the loop could continue and skip the pause.
		while(hasResumeRequest)
		{
			Log.i(name ,"wait for hasResumeRequest false");
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Log.i(name, "pauseThread InterruptedException");
			}
		}
		
		// Blocks the caller until the worker parks, which can take as long as the current
		// taskFunction call.
		needPause = true;
		
		// wait for the thread pause
		while(!onPauseMode){
			Log.i(name, "wait for pause");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Log.i(name, "pauseThread InterruptedException");
			}
		}
		
		// we have paused the thread
		needPause = false;
	}
	
	public void resumeThread(){
		// call by main
		
		Log.i(name, "resumeThread request");
		
		// Duplicate requests are dropped while one is still pending.
		if(hasResumeRequest){		
			Log.i(name, "already has request");
			return;
		}
		
		hasResumeRequest = true;
		
		// acquire the mode change lock, or wait
		boolean doResume = false;
		// Holding the lock orders this check against run's pause decision: either run sees
		// hasResumeRequest and loops again, or onPauseMode is already true here.
		modeChangeLock.lock(); 
		if(hasResumeRequest && onPauseMode){
			doResume=true;
		}
		modeChangeLock.unlock();
		
		// only notify when the thread is paused; a running thread picks up the request itself
		if(doResume){
			
			// onPauseMode is set before wait() is entered, so waiting for WAITING keeps the notify
			// from arriving before the wait.
			while(this.getState()!=Thread.State.WAITING)
			{
				Log.i(name, "wait for Thread.State.WAITING");
				try {
					Thread.sleep(3);
				} catch (InterruptedException e) {
					Log.i(name, "resumeThread InterruptedException");
				}
			}
			
			synchronized(this)
			{
				notify();
			}
		}
	}
	
	public void run(){
		
		threadBegin = true;
		Log.i(name, "run begin");
		
		boolean repeat=false;
		while(true){
			
			// Cleared before each task call, so a resume that arrives during the task makes the
			// loop repeat instead of parking.
			hasResumeRequest = false;
			
			repeat = taskFunction();
			
			if(needPause || !repeat){
				// we have to get permission to pause
				// or the taskFunction is successful, there is no need to loop
				// acquire the mode change lock, or wait
				modeChangeLock.lock(); 
				
				if(hasResumeRequest){
					//already get request
					modeChangeLock.unlock();
					continue;
				}

				onPauseMode = true;
				Log.i(name, "pause");
				// release mode change lock
				modeChangeLock.unlock(); 
				
				try {
					synchronized (this) {
						// never happens unless receives notify
						wait();
					}
				} catch (InterruptedException e) {
					Log.i(name, "run InterruptedException");
				}
				
				if(needEnd){
					Log.i(name, "run end");
					threadEnd = true;
					return;
				}
				onPauseMode = false;
				Log.i(name, "resume");
			}
			
		}
	}

}
