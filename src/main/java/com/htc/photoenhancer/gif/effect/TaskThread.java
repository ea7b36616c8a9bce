/*
 * Runs taskFunction over and over on its own thread, and parks the thread in wait() whenever
 * needPause is set or the task returns false. hasResumeRequest is cleared before each pass and
 * read under modeChangeLock, so a resume request that lands during a pass cancels the next pause.
 * After waking, needEnd decides whether the loop ends or resumes.
 */
package com.htc.photoenhancer.gif.effect;

import android.util.Log;

import java.util.concurrent.locks.ReentrantLock;

public class TaskThread extends Thread {
	protected boolean needPause;
	private String name;
	private ReentrantLock modeChangeLock = new ReentrantLock();
	private boolean needEnd;
	private boolean onPauseMode;
	private boolean hasResumeRequest;
	private boolean threadEnd;
	private boolean threadBegin;
	
	/**
	 * Returns false by default, so a thread that does not override this pauses after its first
	 * pass.
	 */
	public boolean taskFunction() {
		Log.i(name, "default taskFunction");
		return false;
	}

	@Override
	public void run() {
		threadBegin = true;
		Log.i(name, "run begin");
		while (true) {
			hasResumeRequest = false;
			boolean continueToRunTaskFunction = taskFunction();
			if (needPause || !continueToRunTaskFunction) {
				modeChangeLock.lock();
				// When hasResumeRequest was set during this pass, the pause is skipped and the
				// task runs again at once.
				if (hasResumeRequest) {
					modeChangeLock.unlock();
				} else {
					onPauseMode = true;
					Log.i(name, "pause");
					modeChangeLock.unlock();
					try {
						synchronized(this) {
							wait();						
						}
					} catch (InterruptedException e) {
						Log.i(name, "run InterruptedException");
					}
					// An interrupt is handled like a normal wake-up, so needEnd alone decides
					// whether the thread stops.
					if (needEnd) {
						Log.i(name, "run end");
						threadEnd = true;
						break;
					} else {
						onPauseMode = false;
						Log.i(name, "resume");
					}
				}
			}
		}
	}
}
