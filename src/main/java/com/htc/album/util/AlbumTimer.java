/*
 * A thread that waits until diffTime milliseconds have passed since the last touch, then calls
 * afterFinish once, on the activity's UI thread when runResultOnUIThread is set. The first touch
 * starts the thread; later touches push the deadline back by resetting startTime, and touches
 * after finishing do nothing.
 */
package com.htc.album.util;

import android.app.Activity;

public abstract class AlbumTimer extends Thread{
	private final Activity context;
	private boolean isStarted;
	private boolean isFinished;
	private volatile long startTime = -1;
	private long diffTime;
	private boolean runResultOnUIThread;
	public AlbumTimer(Activity mContext, long mDiffTime, boolean runResultOnUIThread){
		context = mContext;
		diffTime = mDiffTime;
		this.runResultOnUIThread = runResultOnUIThread;
		isStarted = false;
		isFinished = false;
	}
	
	public void touch() {
		if (!isFinished)
		if (!isStarted)
		{
			isStarted = true;
			startTime = System.currentTimeMillis();
			start();
		}
		else
			startTime = System.currentTimeMillis();
	}
	
	@Override
    public void run()
    {
    	// Spins without sleeping, re-reading the volatile startTime on each pass so that a touch
    	// from another thread extends the wait.
    	while (System.currentTimeMillis() - startTime < diffTime)
    	{
    		// wait
    	}
    	isFinished = true;
    	if (runResultOnUIThread) {
    		context.runOnUiThread(new Runnable() {
                
                public void run() {
                    afterFinish();
                }
            });
    	}
    	else {
    		afterFinish();
    	}
    }

    public boolean isStarted()
	{
    	return isStarted;
	}
    
    public boolean isFinished()
    {
    	return isFinished;
    }
    
    protected abstract void afterFinish();

}
