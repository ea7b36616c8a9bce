/*
 * Runs queued parameters one at a time through a four-step pipeline split between its own looper
 * thread and a target handler. The worker thread dequeues a task, the target handler runs
 * onPreExecute, the worker runs doInBackground, and the target handler runs onPostExecute or
 * onCancelled before the worker takes the next task. Each step posts the next one, and a single
 * lock guards the queue, the current task and the worker handler. The worker handler exists only
 * once the thread has started; tasks posted before that wait until onLooperPrepared.
 */
package com.htc.sunny2.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.htc.album.AlbumUtility.Log;

import java.util.LinkedList;
import java.util.Queue;

public abstract class SimpleThreadTask<Params,Result> extends HandlerThread{
	private final Object mLocker = new Object();	
	private final Queue<ThreadTask> mQueue = new LinkedList<ThreadTask>();
	protected boolean mPaused = false;
	private ThreadTask mCurrentTask = null;
	private Handler mTargetHandler = null;
	private Handler mThreadHandler = null;
	Runnable mDoPreExecute = new Runnable() {
		@Override
		public void run() {
			ThreadTask t = mCurrentTask;
			if(t == null) {
				Log.d("SimpleThreadTask" ,"[onPreExecute]null task");
			} else {
				onPreExecute(t.mParam);
				// Control returns to the worker thread only after onPreExecute has run, so the
				// background step never overlaps it.
				mThreadHandler.post(mDoInBackground);
			}
		}
	};
	
	Runnable mDoFinish = new Runnable() {
		@Override
		public void run() {
			ThreadTask t = mCurrentTask;
			if(t == null) {
				Log.d("SimpleThreadTask" ,"[mDoFinish] null task");
			} else {
				if(t != null) {
					boolean  isCanceld = t.isCanceled();
					if(true == isCanceld) {
						onCancelled(t.mResult);
					} else {
						// The Bundle is the same one doInBackground received, so it can pass extra
						// results to onPostExecute.
						onPostExecute(t.mResult, t.mMiscData);
					}
				}
				t.setFinished();
				// Posting the start runnable again is what moves the queue forward, and a
				// cancelled task also passes through here.
				mThreadHandler.post(mStartProcessTask);
			}
		}
	};
	//Runnable for do in background
	Runnable mDoInBackground = new Runnable() {
		@Override
		public void run() {
			ThreadTask t = mCurrentTask;

			if(t == null) {		
				Log.d("SimpleThreadTask" ,"[doInBackground]null task");
			} else {
				Result res = null;
				try {
					res = doInBackground(t.mParam, t.mMiscData);
					t.mResult = res;
				} catch(Exception e) {
					Log.w("SimpleThreadTask", "[HTCAlbum]mDoInBackground: " + e.getMessage());
				}
				Log.d("SimpleThreadTask", "[HTCAlbum]mDoInBackground: finish task:" + t);
				mTargetHandler.post(mDoFinish);
			}
		}
	};
	
	public SimpleThreadTask(){
		this(null);
	}
	
	public SimpleThreadTask(Handler handler) {
		super("SimpleThreadTask");
		mTargetHandler = handler;
		if(mTargetHandler == null) {
			// With no handler given, callbacks run on the looper of the thread that constructs
			// this object.
			mTargetHandler = new Handler();
		}
	}
	
	@Override
	protected void onLooperPrepared() {
		synchronized(mLocker) {
			mThreadHandler = new Handler(getLooper());
			if(mCurrentTask == null && mQueue.size() > 0) { // there is a request before thread startup
				mThreadHandler.post(mStartProcessTask);
				Log.d("SimpleThreadTask", "[HTCAlbum]onLooperPrepared, start new task");
			}
		}
	}
	
	public void postTask( Params param ) {
		synchronized(mLocker) {
			// Checked before adding. If a task is current or queued, the running chain will reach
			// the new one, so only an idle thread gets a fresh start post.
			boolean bTaskInProgress = isTaskInProgress();
			mQueue.add(new ThreadTask(param));
			if(mThreadHandler != null && !bTaskInProgress) {
				mThreadHandler.post(mStartProcessTask);
				Log.d("SimpleThreadTask", "[HTCAlbum]postTask, start new task");
			}
		}
	}
	
	private boolean isTaskInProgress() {
		boolean bInProgress = false;
		synchronized(mLocker) {
			bInProgress = mCurrentTask != null || mQueue.size() > 0;
		}
		return bInProgress;
	}
	
	public boolean isCancelledTask() {
		boolean result = false;
		synchronized (mLocker) {
			if (mCurrentTask != null) {
				result = mCurrentTask.isCanceled();
			}
		}
		return result;
	}
	
	/**
	 * @return fail to cancel tasks means finished OR being canceled, otherwise succeeded.
	 */
	public boolean cancelTask() {
		boolean result = false;
		synchronized (mLocker) {
			if (mCurrentTask != null) {
				// Only sets a flag: a background step already running keeps going, and its result
				// goes to onCancelled instead of onPostExecute.
				result = mCurrentTask.cancel();
			}
		}
		Log.d("SimpleThreadTask", "[HTCAlbum]cancelTask: result="+result);
		return result;
	}
	
	@Override
	public boolean quit() {
		// Queued tasks and pending start posts are dropped before the looper quits.
		removeAllTasks();
		return super.quit();
	}

	public void removeAllTasks() {
		synchronized (mLocker) {
			try {
				mQueue.clear();
				if (mThreadHandler != null) {
					mThreadHandler.removeCallbacks(mStartProcessTask);
				}
			} catch (Exception e) {
				Log.w("SimpleThreadTask", "[HTCAlbum]removeAllTasks: "+e.getMessage());
			}
		}
	}
	
	protected abstract Result doInBackground(Params param, Bundle bundle);//process in background thread
	protected abstract void onPreExecute(Params param);//check before process
	protected abstract void onPostExecute(Result res, Bundle bundle);//prepare after process
	protected abstract void onCancelled(Result res);
	
	
	private Runnable mStartProcessTask = new Runnable() {
		@Override
		public void run() {
			synchronized(mLocker) {
				try {
					if(!mPaused) {
						// An empty queue leaves mCurrentTask null, which is how isTaskInProgress
						// later sees the thread as idle.
						mCurrentTask = mQueue.size() > 0 ? mQueue.remove() : null;
					} else {
						// A pause leaves the thread idle too, so the finished task is not run again.
						mCurrentTask = null;
					}
				} catch(Exception e) {
					Log.w("SimpleThreadTask", "Can't process task");
					mCurrentTask = null;
				}
			}
			Log.d("SimpleThreadTask", "[HTCAlbum]mStartProcessTask, mCurTask=" + mCurrentTask);
			if (mCurrentTask != null) {
				if (!mCurrentTask.isCanceled()) {
					mTargetHandler.post(mDoPreExecute);
				} else {
					// A task cancelled before it starts skips onPreExecute and doInBackground and
					// goes straight to onCancelled with a null result.
					mTargetHandler.post(mDoFinish);
				}
			}
		}
	};
	
	private final class ThreadTask {
		Params mParam;
		Result mResult;
		Bundle mMiscData;
		boolean mIsCancel;
		boolean mIsFinished;

		ThreadTask( Params param ) {
			mParam = param;
			mMiscData = new Bundle();
			mIsCancel = false;
			mIsFinished = false;
		}
		
		synchronized void setFinished() {
			mIsFinished = true;
		}
		
		synchronized boolean isCanceled() {
			return mIsCancel;
		}
		
		synchronized boolean cancel() {
			boolean result = false;
			// True only for the first cancel of an unfinished task; later calls, and any call
			// after setFinished, return false.
			if (!mIsFinished && !mIsCancel) {
				mIsCancel = true;
				result = true;
			}
			return result;
		}
	}
}
