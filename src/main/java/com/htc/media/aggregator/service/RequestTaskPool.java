/*
 * Runs request items on three thread pools of different sizes and thread priorities, and tracks
 * each submitted item with its Future as a Task, indexed both by request scope and by Future.
 * request submits an item and records its Task, cancelling a scope cancels each recorded Task, and
 * each pool's afterExecute hook removes a Task once its run ends. Each item also gets a
 * TaskRemover, so cancelling the item itself unschedules it here. Every change to the scope map is
 * made while holding that map's monitor.
 */
package com.htc.media.aggregator.service;

import android.content.Context;
import android.net.http.HttpResponseCache;

import com.htc.media.aggregator.MediaSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RequestTaskPool {
	protected static final Logger LOG = Logger.getLogger(RequestTaskPool.class.getName());
	
	/**
	 * Gives at least two threads: for example, 8 cores give 7, while 1 or 2 cores give 2.
	 */
	private final static int MAX_REQEUST_THREADS  = Math.max((int) Math.ceil(Runtime.getRuntime().availableProcessors() - 1), 2);
	public final static int MAX_QUEUE_SIZE = 256;

	static {
		LOG.log(Level.INFO, "RequestTaskPool.MAX_REQEUST_THREADS: " + MAX_REQEUST_THREADS);
	}

	private HttpResponseCache httpResponseCache;

	/**
	 * A ThreadPoolExecutor adds threads beyond its core size only once its queue is full, so extra
	 * threads start only after 256 tasks are waiting; when both are full, submit throws and
	 * request reports the error.
	 */
	private final ThreadPoolExecutor serviceThreadPool = new ReqeustThreadPool(2, MAX_REQEUST_THREADS * 2, 3, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(MAX_QUEUE_SIZE), new ServiceThreadFactory());
	private final ThreadPoolExecutor binaryDataThreadPool = new ReqeustThreadPool(MAX_REQEUST_THREADS/2, MAX_REQEUST_THREADS, 3, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(MAX_QUEUE_SIZE), new DataThreadFactory());
	/**
	 * With zero core threads, the executor still starts one thread when none is running, so queued
	 * tasks run one at a time until the queue fills.
	 */
	private final ThreadPoolExecutor blockingDataThreadPool = new ReqeustThreadPool(0, MAX_REQEUST_THREADS, 3, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>(MAX_QUEUE_SIZE), new BlockingDataThreadFactory());
	private final HashMap<MediaSource.REQUEST_SCOPE, HashSet<Task>> runningRequestScopeMap = new HashMap<MediaSource.REQUEST_SCOPE, HashSet<Task>>();
	/**
	 * The keys are the FutureTasks returned by submit, which are also the Runnables later passed
	 * to afterExecute, so they can be looked up there.
	 */
	private final Map<Future<?>, Task> futureTaskMap = Collections.synchronizedMap(new HashMap<Future<?>, Task>());
	
	public RequestTaskPool(Context context) {
		
	}

	public void request(RequestItem<? extends Object> reqeustItem) {
		request(reqeustItem, serviceThreadPool);
	}

	public void requestBinaryData(RequestItem<? extends Object> reqeustItem) {
		request(reqeustItem, binaryDataThreadPool);
	}
	
	public void requestBlockingData(RequestItem<? extends Object> reqeustItem) {
		request(reqeustItem, blockingDataThreadPool);
	}
	
	public void requestStreamData(RequestItem<? extends Object> reqeustItem) {
		request(reqeustItem, serviceThreadPool);
	}
	
	private void request(RequestItem<? extends Object> reqeustItem, ThreadPoolExecutor threadPool) {
		try {
			// Submitting and recording share the lock that afterExecute takes, so a task that
			// finishes at once waits in afterExecute until it has been recorded, and only then is
			// removed.
			synchronized (runningRequestScopeMap) {
				HashSet<Task> taskSet = runningRequestScopeMap.get(reqeustItem.getScope());
				if (taskSet == null) {
					taskSet = new HashSet<Task>();
					runningRequestScopeMap.put(reqeustItem.getScope(), taskSet);
				}
				
				Future<?> future = threadPool.submit(reqeustItem);
				Task task =  new Task(reqeustItem, future);
				reqeustItem.setTaskRemover(new TaskRemoverImpl(threadPool, task));
				futureTaskMap.put(future, task);
				taskSet.add(task);
			}
		} catch (Exception e) {
			LOG.log(Level.WARNING, null, e);
			reqeustItem.notifyError(e);
		}
	}

	
	public void cancelRequest(MediaSource.REQUEST_SCOPE scope) {
		// Cancel the tasks of every scope covered by the given scope.
		for (MediaSource.REQUEST_SCOPE s : MediaSource.REQUEST_SCOPE.getCoverScopes(scope)) {
			cancelTaskImpl(s);
		}
	}
	
	private void cancelTaskImpl(MediaSource.REQUEST_SCOPE scope) {
		synchronized (runningRequestScopeMap) {
			HashSet<Task> taskSet = runningRequestScopeMap.get(scope);
			if (taskSet != null) {
				// Iterates over a copy because cancelling an item calls back into
				// removeTaskFromScopeMap on this thread, and the reentrant lock would let that
				// change the set mid-loop.
				ArrayList<Task> taskList = new ArrayList<Task>(taskSet);
				for (Task task : taskList) {
					cancelTask(task, false);
				}
				taskSet.clear();
			}
		}
	}
	
	
	private void removeTaskFromScopeMap(Task task) {
		if (task != null) {
			RequestItem<? extends Object> requestItem = task.getKey();
			synchronized (runningRequestScopeMap) {
				HashSet<Task> taskSet = runningRequestScopeMap.get(requestItem.getScope());
				if (taskSet != null) {
					taskSet.remove(task);
				}
			}
		}
	}
	
	public void cancelTask(Task task, boolean removeFromScopeMap) {
		RequestItem<?> key = task.getKey();
		// Sets the item's canceled flag and, through its TaskRemover, calls back here with
		// removeFromScopeMap true; that second pass skips the item's cancel because the flag is
		// already set.
		key.cancel();
		// Interrupts the worker thread if the task is running, or keeps a queued task from running
		// its body.
		task.getValue().cancel(true);
		futureTaskMap.remove(task.getValue());
		if (removeFromScopeMap)
			removeTaskFromScopeMap(task);
	}

	public void close() {
		// shutdownNow interrupts running tasks and drops queued ones without running them, so the
		// pool reports nothing to their callbacks.
		serviceThreadPool.shutdownNow();
		binaryDataThreadPool.shutdownNow();
		blockingDataThreadPool.shutdownNow();
		futureTaskMap.clear();

		synchronized (runningRequestScopeMap) {
			runningRequestScopeMap.clear();
		}

		if (httpResponseCache != null) {
			httpResponseCache.flush();
			try {
				httpResponseCache.close();
			} catch (IOException e) {
				LOG.log(Level.WARNING, null, e);
			}
			httpResponseCache = null;
		}
	}

	private Task getAndRemoveTask(Runnable runnable) {
		Task task = null;
		// submit hands each item to the executor wrapped in a FutureTask, so afterExecute arrives
		// through the Future branch.
		if (runnable instanceof Future<?>) {
			task = futureTaskMap.remove(runnable);
		} else if (runnable instanceof RequestItem<?>) {
			task =  (Task) ((RequestItem<?>) runnable).getTaskKey();
		}
		return task;
	}
	
	/* task with request item */
	private final class Task implements Map.Entry<RequestItem<? extends Object>, Future<?>> {
		/**
		 * Task keeps Object's identity equals and hashCode, so set and map lookups match only the
		 * same Task instance.
		 */
		private final RequestItem<? extends Object> key;
		private final Future<?> value; 
		
		public Task(RequestItem<? extends Object> key, Future<?> value) {
			this.key = key;
			this.value = value;
		}
		
		@Override
		public RequestItem<? extends Object> getKey() {
			return key;
		}

		@Override
		public Future<?> getValue() {
			return value;
		}
		
		
		@Override
		public Future<?> setValue(Future<?> object) {
			throw new RuntimeException("Not support");
		}
	}
	
	private class TaskRemoverImpl implements TaskRemover {
		private final Task mTask;
		private final ThreadPoolExecutor mExecutor;
		
		public TaskRemoverImpl(ThreadPoolExecutor executor, Task task) {
			mTask = task;
			mExecutor = executor;
		}

		@Override
		public void removeTask() {
			if (mTask == null || mExecutor == null) {
				return;
			}
			LOG.log(Level.INFO, "Start to cancel task: " + mTask + ", poolSize = " + mExecutor.getTaskCount());
			cancelTask(mTask, true);
			if (mTask.getValue() instanceof RunnableFuture<?>) {
				// Removing the FutureTask from the queue keeps it from ever reaching a thread, and
				// afterExecute then never runs for it, so cancelTask clears the maps itself.
				if (mExecutor.remove((RunnableFuture<?>)mTask.getValue()))
					LOG.log(Level.INFO, "Remove task from threadPool");
			}
			LOG.log(Level.INFO, "End to cancel task: " + mTask + ", poolSize = " + mExecutor.getTaskCount());
		}
	}
	
	private final class ServiceThreadFactory implements ThreadFactory{
		private long id = 0;
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "Content service reqeust thread "+ (++id));
			thread.setPriority(Thread.MAX_PRIORITY);
			return thread;
		}
	}
	
	private final class DataThreadFactory implements ThreadFactory{
		private long id = 0;
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "Content data reqeust thread "+ (++id));
			thread.setPriority(Thread.NORM_PRIORITY);
			return thread;
		}
	}
	private final class BlockingDataThreadFactory implements ThreadFactory{
		private long id = 0;
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "Blocking data reqeust thread "+ (++id));
			thread.setPriority(Thread.MIN_PRIORITY);
			return thread;
		}
	}
	
	private final class ReqeustThreadPool extends ThreadPoolExecutor {
		ReqeustThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
		}
		
		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			// Runs on the worker thread after each task it executes, and drops the finished Task
			// from both maps.
			super.afterExecute(r, t);
			synchronized (runningRequestScopeMap) {
				Task task = getAndRemoveTask(r);
				removeTaskFromScopeMap(task);
			}
		}
	}
}
