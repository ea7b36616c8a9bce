package com.htc.media.aggregator.service;

import com.htc.media.aggregator.MediaSource;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * Request item definition for request task pool.
 * 
 */
public abstract class RequestItem<T> implements Comparable<RequestItem<T>>, Runnable {
	protected static final Logger LOG = Logger.getLogger(RequestItem.class.getName());
	
	/** request priority **/
	public enum PRIORITY {
		/**
		 * Lower values mean higher priority; compareTo sorts them first.
		 */
		MAX_PRIORITY(0), MEDIA_DETAIL(1), MEDIA_LIST(2), COMMENT(3), LIKE(4), USER_LIST(5), IMAGE_DATA(6);
		PRIORITY(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		private final int value;
	}

	/**
	 * Set when run() starts, or by cancel() when it wins the race to report onCancel. cancel() uses it to pick between interrupting the work and reporting
	 * onCancel directly.
	 */
	private final AtomicBoolean running = new AtomicBoolean(false);
	protected AtomicBoolean canceled = new AtomicBoolean(false);

	private Object taskKey = null;
	private TaskRemover mTaskRemover = null;

	protected final MediaSource.REQUEST_SCOPE scope;
	protected final PRIORITY priority;
	protected ServiceRequestCallback<T> callback;
	protected Object[] userObjects;

	public RequestItem(MediaSource.REQUEST_SCOPE scope, PRIORITY priority, ServiceRequestCallback<T> callback, Object... userObjects) {
		this.scope = scope;
		this.priority = priority;
		this.callback = callback;
		this.userObjects = userObjects;
	}

	/**
	 * Notify error for request callback.
	 * @param error
	 */
	public void notifyError(Exception error) {
		// Reports the error first, then interrupts any blocking work.
		postOnError(error);
		forceClose();
	}
	
	/**
	 * Thread task entry.
	 */
	public void run() {
		// A request canceled before it runs only gets onCancel. One canceled during process() gets
		// onCancel after process() returns. Any other throwable is wrapped and reported as an
		// error.
		if (!running.compareAndSet(false, true)) {
			return;
		}
		try {
			if (canceled.get()) {
				postOnCancel();
			} else {
				process();
				if (canceled.get()) {
					postOnCancel();
				}
			}
		} catch (Throwable ie) {
			if (canceled.get())
				postOnCancel();
			else {
				postOnError(new RuntimeException(ie));
			}
		}
	}
	
	/**
	 * Cancel this reqeust task.
	 */
	public void cancel() {
		// Once canceled is set, later calls do nothing.
		if (!canceled.get()) {
			canceled.set(true);
			
			TaskRemover taskRemover = mTaskRemover;
			if (taskRemover != null) {
				// removeTask calls back into RequestTaskPool.cancelTask, which calls cancel()
				// again. Setting canceled first makes that inner call do nothing.
				taskRemover.removeTask();
			}
			
			if (!running.compareAndSet(false, true)) {
				forceClose();
			} else {
				postOnCancel();
			}
		}
	}

	public boolean isCanceled() {
		return canceled.get();
	}

	@Override
	public int compareTo(RequestItem<T> another) {
		// Lower priority values sort first.
		return ((Integer) priority.value).compareTo(another.priority.value);
	}

	/** Process actual service/data access request. **/
	protected abstract void process() throws InterruptedException;
	
	/** Force close any blocking task. **/
	protected abstract void forceClose();

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	public void promoteCacheResult(T result) {
		
	}

	public MediaSource.REQUEST_SCOPE getScope() {
		return scope;
	}

	public Object getTaskKey() {
		return taskKey;
	}

	public void setTaskKey(Object taskKey) {
		this.taskKey = taskKey;
	}
	
	public Object[] getUserObjects() {
		return userObjects;
	}
	
	protected void postOnLoad(T result) {
		// Only onLoad is suppressed after a cancel; onError and onCancel are still delivered.
		if (callback != null && !isCanceled()) {
			callback.onLoad(this, result);
		}
	}
	
	protected void postOnError(Exception error) {
		if (callback != null) {
			callback.onError(this, error);
		}
	}
	
	protected void postOnCancel() {
		if (callback != null) {
			callback.onCancel(this);
		}
	}
	
	public void setTaskRemover(TaskRemover taskRemover) {
		mTaskRemover = taskRemover;
	}
}
