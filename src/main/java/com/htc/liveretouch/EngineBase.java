package com.htc.liveretouch;

import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.Hashtable;

public abstract class EngineBase
{
	public static abstract interface Callback
	{
		/**
		 * Called when engine state changed.
		 * 
		 * <p>
		 * This method will be called on main thread.
		 * </p>
		 * 
		 * @param engine The engine which state changed.
		 * @param prevState Previous state of the engine.
		 * @param newState Current state of the engine.
		 */
		public abstract void onStateChanged(EngineBase engine, EngineState prevState, EngineState newState);

		/**
		 * Called when final result saved to given output file.
		 * 
		 * <p>
		 * This method will be called on main thread.
		 * </p>
		 * 
		 * @param engine The engine which saved the result.
		 * @param succeeded Whether final result is saved to file successfully.
		 * @param savedFilePath Path of the result file.
		 * @param contentUri URI of the content added to system. Can be <code>null</code>.
		 */
		public abstract void onFinalResultSaved(EngineBase engine, boolean succeeded, String savedFilePath, Uri contentUri);
	}
	
	
	
	private static final class ProxyHandler extends Handler
	{
		//============================================================
		// Instance members
		//============================================================
		private EngineBase m_Engine;
		/**
		 * Copied so the drop warning can still be logged after release clears the engine
		 * reference.
		 */
		private final String m_EngineTag;
		private final boolean m_IsWorkerThreadHandler;
		
		//============================================================
		// Constructor
		//============================================================
		public ProxyHandler(EngineBase engine, Looper looper, boolean isWorkerThreadHandler)
		{
			super(looper);
			m_Engine = engine;
			m_EngineTag = engine.TAG;
			m_IsWorkerThreadHandler = isWorkerThreadHandler;
		}
		
		//============================================================
		// [Override] Handler
		//============================================================
		@Override
		public void handleMessage(Message msg)
		{
			// After release() this drops any messages still queued for handleMessage.
			if(m_Engine == null)
			{
				Log.w(m_EngineTag, "Handler has been released, drop message " + msg.what);
				return;
			}
			if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
				Log.v(m_EngineTag, "Handle message " + msg.what + " - Start");
			// One class serves both threads. The flag picks which engine hook receives the
			// message.
			if(m_IsWorkerThreadHandler)
				m_Engine.handleWorkerThreadMessage(msg);
			else
				m_Engine.handleMainThreadMessage(msg);
			if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
				Log.v(m_EngineTag, "Handle message " + msg.what + " - End");
		}
		
		//============================================================
		// Other methods
		//============================================================
		/**
		 * Release handler, messages handled afterwards will be dropped.
		 */
		public void release()
		{
			// Only messages that reach handleMessage are dropped. Runnables posted with post(), as
			// changeState and notifyFinalResultSaved do, bypass handleMessage and still run after
			// this.
			m_Engine = null;
		}
	}
	
	
	
	//============================================================
	// Constants
	//============================================================
	private static final Hashtable<Integer, EngineBase> m_AllEngines = new Hashtable<Integer, EngineBase>();
	
	
	//============================================================
	// Instance members
	//============================================================
	// Objects
	private EditorActivityBase m_EditorActivity;    // Owner of this engine.
	protected final String TAG;                     // Tag for logging.
	
	// Callback
	private Callback m_Callback;
	
	// States
	private final int m_Id;                  // Identifier of this engine.
	private final Thread m_MainThread;       // Main thread on which engine created.
	private final ProxyHandler m_MainThreadHandler; // Handler for sending messages from worker thread to main thread.
	private Size m_ScreenSize = null;         // Screen size.
	/**
	 * Volatile because sendMessageToWorkerThread and removeWorkerThreadMessages read it without a
	 * lock on any thread. It stays null until the first worker send.
	 */
	private volatile ProxyHandler m_WorkerThreadHandler;// Handler for sending messages from main thread to worker thread.
	private HandlerThread m_WorkerThread;    // Worker thread for main tasks.
	private EngineState m_State = EngineState.NEW; // Current state.
	private int m_ErrorCode; // Error code.
	
	//============================================================
	// Constructor
	//============================================================
	protected EngineBase(EditorActivityBase editorActivity)
	{
		// Prepare basic objects
		TAG = this.getClass().getSimpleName();
		if(editorActivity == null)
			throw new IllegalArgumentException();
		m_EditorActivity = editorActivity;
		
		// Register engine
		int id;
		// IDs fall in 0 to 99999. They are retried under the registry lock until unused, so two
		// registered engines never share one.
		id = (int)(Math.random() * 100000);
		synchronized(m_AllEngines)
		{
			while(m_AllEngines.containsKey(id))
				id = (int)(Math.random() * 100000);
			// The registry holds this engine until release() removes it. An engine that is never
			// released stays reachable through getEngine.
			m_AllEngines.put(id, this);
		}
		m_Id = id;
		
		// Create thread stuff
		m_MainThread = Thread.currentThread();
		// The thread running this constructor becomes the main thread and must have a Looper.
		// Callbacks and main-thread messages are all delivered on it.
		m_MainThreadHandler = new ProxyHandler(this, Looper.myLooper(), false);
		m_WorkerThread = new HandlerThread(TAG + " worker thread")
		{
			@Override
			public void run()
			{
				Log.w(TAG, "***** Worker thread started *****");
				// super.run() loops until the looper quits, so the next log marks the end of the
				// thread.
				super.run();
				Log.w(TAG, "***** Worker thread stopped *****");
			}
		};
		// The thread starts here, but its handler is made lazily on the first worker send, since
		// getLooper may block until the looper is ready.
		m_WorkerThread.start();
	}
	
	//============================================================
	// Private / internal functions
	//============================================================
	/**
	 * Change current state to another one without error code, can be called on any thread.
	 * 
	 * @param newState New state to change to.
	 */
	protected final void changeState(EngineState newState)
	{ this.changeState(newState, 0); }
	
	/**
	 * Change current state to another one, can be called on any thread.
	 * 
	 * @param newState New state to change to.
	 * @param errorCode Error code. Only used if the given state is {@link EngineState#ERROR}.
	 */
	protected final void changeState(final EngineState newState, final int errorCode)
	{
		// Check given state
		switch(newState)
		{
			// Only READY, PROCESSING_PREVIEW, PROCESSING_FINAL_RESULT and ERROR may be set through
			// changeState. Any other state throws IllegalArgumentException.
			case PROCESSING_FINAL_RESULT:
			case PROCESSING_PREVIEW:
			case READY:
				if(newState == EngineState.ERROR)
					throw new IllegalStateException();
			
			case ERROR:
				break;
				
			default:
				throw new IllegalArgumentException();
		}
		
		// Switch to main thread
		if(this.isMainThread())
			this.changeStateInternal(newState, errorCode);
		else if(!m_MainThreadHandler.post(new Runnable()
		{
			// Runs later on the main thread, so until then getState still returns the old state.
			@Override
			public void run()
			{
				if(m_State != EngineState.RELEASED)
					changeStateInternal(newState, errorCode);
			}
		}))
		{
			// Posting fails once the main looper has quit. The state change is then lost and only
			// logged.
			Log.e(TAG, "changeState() - Fail to switch to main thread");
		}
	}
	
	/**
	 * Change current state to another one, can only be called on main thread.
	 * 
	 * @param newState New state to change to.
	 * @param errorCode Error code. Only used if the given state is {@link EngineState#ERROR}.
	 */
	private void changeStateInternal(EngineState newState, int errorCode)
	{
		// Setting the current state again is ignored, with no log, no callback and no change to
		// the error code.
		if(m_State != newState)
		{
			Log.w(TAG, "changeStateInternal() - " + m_State + " -> " + newState);
			if(newState == EngineState.ERROR)
			{
				Log.e(TAG, "changeStateInternal() - Error code : " + errorCode);
				// The error code is stored only for ERROR, and later states do not clear it.
				m_ErrorCode = errorCode;
			}
			EngineState prevState = m_State;
			m_State = newState;
			// The callback runs synchronously on the main thread, possibly from inside initialize,
			// processFinalResult or release.
			if(m_Callback != null)
				m_Callback.onStateChanged(this, prevState, newState);
		}
	}
	
	/**
	 * Create worker thread handler if necessary.
	 * 
	 * @return True if worker thread handler was successfully created or already exists. False if no worker thread is running.
	 */
	private boolean ensureWorkerThreadRunning()
	{
		// Get current worker thread
		HandlerThread currWorkerThread = m_WorkerThread;
		if(currWorkerThread == null)
			return false;
		
		// Locks the thread object, the same lock release() uses, so only one handler is created
		// even when several threads send at once.
		synchronized(currWorkerThread)
		{
			// Check current worker thread handler
			if(m_WorkerThreadHandler != null)
				return true;
			
			// Prepare worker thread handler
			Looper workerThreadLooper = currWorkerThread.getLooper();
			// getLooper waits until the worker looper is prepared while the thread is alive, and
			// returns null once it has stopped. A null here means the thread has quit or died.
			if(workerThreadLooper != null)     // Worker thread running
			{
				m_WorkerThreadHandler = new ProxyHandler(this, workerThreadLooper, true);
				return true;
			}
		}
		
		// No worker thread running
		return false;
	}
	
	
	//============================================================
	// Public functions
	//============================================================
	// [Public] Get properties
	/**
	 * Get editor activity which is currently holding this engine.
	 * 
	 * @return Editor activity which is currently holding this engine.
	 */
	public final EditorActivityBase getEditorActivity()
	{ return m_EditorActivity; }
	
	
	/**
	 * Get engine object by identifier.
	 * 
	 * @param id Identifier of engine. 
	 * @return Engine object with given ID. <code>null</code> if no registered engine with given ID.
	 */
	public static EngineBase getEngine(int id)
	{
		synchronized(m_AllEngines)
		{ return m_AllEngines.get(id); }
	}
	
	/**
	 * Get current error code.
	 * <p>This method can be called on any thread.</p>
	 * 
	 * @return Error code. If no error occurred, this method will return 0.
	 */
	public final int getErrorCode()
	{ return m_ErrorCode; }
	
	/**
	 * Get identifier of this engine, can be called on any thread.
	 * 
	 * @return Identifier of this engine.
	 */
	public final int getId()
	{ return m_Id; }
	
	
	/**
	 * Get size of screen.
	 * 
	 * @return Size of screen. A {@link Size} object with size set to 0 will be returned if no editor activity attached.
	 */
	public final Size getScreenSize()
	{
		// Try to get new size
		if(m_ScreenSize == null)
		{
			// No activity
			if(m_EditorActivity == null)
				return new Size();
			
			// Get new value
			Display display = m_EditorActivity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			// Full display size, not reduced by system bars or decorations.
			display.getRealSize(size);
			// Cached until the activity changes. Callers get a copy, so they cannot alter the
			// cache.
			m_ScreenSize = new Size(size.x, size.y);
			Log.v(TAG, "getScreenSize() - size = " + m_ScreenSize.width + "x" + m_ScreenSize.height);
		}
		
		// Return value
		return new Size(m_ScreenSize);
	}
	
	
	/**
	 * Get current state of this engine.
	 * 
	 * @return Current state of this engine.
	 */
	public final EngineState getState()
	{ return m_State; }
	
	
	// [Protected] Process message
	/**
	 * Handle message sent to main thread.
	 * <p>This method can only be called on main thread.</p>
	 * 
	 * @param message Message to handle.
	 */
	protected void handleMainThreadMessage(Message message)
	{}
	/**
	 * Handle message sent to worker thread.
	 * <p>This method can only be called on worker thread.</p>
	 * 
	 * @param message Message to handle.
	 */
	protected void handleWorkerThreadMessage(Message message)
	{}
	
	
	// [Public] Check state
	/**
	 * Initialize engine.
	 * <p>This method can only be called on main thread.</p>
	 * 
	 * @return True if initializing started. False if initializing is not started and cannot be started.
	 */
	public final boolean initialize()
	{
		// Check state and thread
		if(!this.isMainThread())
			throw new IllegalAccessError();
		Log.w(TAG, "initialize() - Start");
		// Initialization runs once, and only from NEW.
		if(m_State != EngineState.NEW)
		{
			Log.e(TAG, "initialize() - Fail to initialize engine, current state is '" + m_State + "'");
			return false;
		}
		
		// Initialize
		changeStateInternal(EngineState.INITIALIZING, 0);
		// onInitialize runs on the main thread. The base only sets INITIALIZING, so the subclass
		// has to move to READY or ERROR itself.
		try
		{ this.onInitialize(); }
		catch(Throwable error)
		{
			Log.e(TAG, "initialize() - Unhandled exception occurred while initializing engine", error);
			changeStateInternal(EngineState.ERROR, -1);
		}
		
		// Complete
		Log.w(TAG, "initialize() - End");
		// Still true when onInitialize threw. The state is then ERROR with code -1.
		return true;
	}
	
	/**
	 * Check whether this function is called on main thread or not.
	 * <p>This function can be called on any thread.</p>
	 * 
	 * @return True if this function is called on main thread. False otherwise.
	 */
	public final boolean isMainThread()
	{ return (Thread.currentThread() == m_MainThread); }
	
	
	// [Package] Notify
	/**
	 * Notify engine that this engine detached from current editor activity and attached to new editor activity.
	 * 
	 * @param newActivity The new attached editor activity.
	 */
	final void notifyEditorActivityChanged(EditorActivityBase newActivity)
	{
		EditorActivityBase prevActivity = m_EditorActivity;
		// Passing the same activity again does nothing, so the cached screen size survives.
		if(prevActivity != newActivity)
		{
			m_EditorActivity = newActivity;
			// Drops the cached size so the next getScreenSize reads the new activity's display.
			m_ScreenSize = null;
			this.onEditorActivityChanged(prevActivity, newActivity);
		}
	}
	
	/**
	 * Notify that final result was saved.
	 * <p>This method can be called on any thread.</p>
	 * 
	 * @param succeeded Whether final result is successfully saved to given output file or not.
	 * @param savedFilePath Path of the result file.
	 * @param contentUri URI of the content added to system. Can be <code>null</code>.
	 */
	protected final void notifyFinalResultSaved(final boolean succeeded, final String savedFilePath, final Uri contentUri)
	{
		Log.v(TAG, "notifyFinalResultSaved(" + succeeded + ", '" + savedFilePath + "', '" + contentUri + "')");
		if(this.isMainThread())
			this.notifyFinalResultSavedInternal(succeeded, savedFilePath, contentUri);
		else
		{
			Log.v(TAG, "notifyFinalResultSaved() - Switch to main thread");
			if(!m_MainThreadHandler.post(new Runnable()
			{
				@Override
				public void run()
				{ notifyFinalResultSavedInternal(succeeded, savedFilePath, contentUri); }
			}))
			{
				Log.e(TAG, "notifyFinalResultSaved() - Fail to switch to main thread");
			}
		}
	}
	
	/**
	 * Notify that final result was saved. <b>Must</b> be called on main thread.
	 * 
	 * @param succeeded Whether final result is successfully saved to given output file or not.
	 * @param savedFilePath Path of the result file.
	 * @param contentUri URI of the content added to system. Can be <code>null</code>.
	 */
	private void notifyFinalResultSavedInternal(boolean succeeded, String savedFilePath, Uri contentUri)
	{
		Log.v(TAG, "notifyFinalResultSavedInternal(" + succeeded + ", '" + savedFilePath + "', '" + contentUri + "')");
		
		// Raise event
		if(m_Callback != null)
			m_Callback.onFinalResultSaved(this, succeeded, savedFilePath, contentUri);
	}
	// [Protected] Called when attached editor activity changed
	/**
	 * [Callback] Editor activity which this engine attached to changed.
	 * 
	 * @param prevActivity Previous editor activity.
	 * @param newActivity New editor activity.
	 */
	protected void onEditorActivityChanged(EditorActivityBase prevActivity, EditorActivityBase newActivity)
	{}
	
	// [Protected] Lifecycle
	/**
	 * [Callback] Called when initializing engine.
	 */
	protected void onInitialize()
	{}
	/**
	 * [Callback] Called when processing final result.
	 */
	protected void onProcessFinalResult()
	{}
	/**
	 * [Callback] Called when releasing engine.
	 */
	protected void onRelease()
	{}
	
	// [Public] Process final result
	/**
	 * Process final result.
	 * <p>This method can only be called on main thread.</p>
	 */
	public final void processFinalResult()
	{
		// Check state and thread
		if(!this.isMainThread())
			throw new IllegalAccessError();
		// Only allowed from READY. A thrown exception moves the engine to ERROR with code -1.
		if(m_State != EngineState.READY)
		{
			Log.e(TAG, "processFinalResult() - Current state is " + m_State);
			return;
		}
		
		// Process final result
		this.changeStateInternal(EngineState.PROCESSING_FINAL_RESULT, 0);
		try
		{ this.onProcessFinalResult(); }
		catch(Throwable error)
		{
			Log.e(TAG, "processFinalResult() - Unhandled exception occurred while processing final result", error);
			this.changeStateInternal(EngineState.ERROR, -1);
		}
	}
	
	
	// [Public] Release
	/**
	 * Release engine.
	 * <p>This method can only be called on main thread.</p>
	 */
	public final void release()
	{
		// Check state and thread
		if(!this.isMainThread())
			throw new IllegalAccessError();
		Log.w(TAG, "release() - Start");
		// Release proceeds from NEW, INITIALIZING, READY and ERROR. It is refused while
		// processing, and a second call does nothing.
		switch(m_State)
		{
			case PROCESSING_FINAL_RESULT:
			case PROCESSING_PREVIEW:
				Log.w(TAG, "release() - Cannot release engine, current state is '" + m_State + "'");
				return;
				
			case RELEASED:
			case RELEASING:
				Log.w(TAG, "release() - No need to release engine, current state is '" + m_State + "'");
				return;
				
			default:
				break;
		}
		
		// Release engine
		// > Change state
		changeStateInternal(EngineState.RELEASING, 0);
		
		// > Release implementation
		try
		{ this.onRelease(); }
		catch(Throwable error)
		{
			// A failing onRelease does not stop the release. The state still becomes RELEASED,
			// threads are stopped and the engine is unregistered.
			Log.e(TAG, "release() - Unhandled exception occurred while releasing engine", error);
		}
		
		// > Update state
		changeStateInternal(EngineState.RELEASED, 0);
		
		// > Release handler
		m_MainThreadHandler.release();
		if(m_WorkerThread != null)
		{
			final HandlerThread workerThread = m_WorkerThread;
			if(m_WorkerThreadHandler != null)
			{
				// Quit is queued behind the messages already waiting on the worker thread, so
				// those run first. The looper quit then discards anything still pending, including
				// delayed messages.
				m_WorkerThreadHandler.post(new Runnable()
				{
					@Override
					public void run()
					{ workerThread.quit(); }
				});
			}
			else
				workerThread.quit();
			synchronized(workerThread)
			{
				// Cleared under the same lock that ensureWorkerThreadRunning takes on this thread
				// object, so that method cannot create a handler between these two assignments.
				// Afterwards it returns false and worker sends fail.
				m_WorkerThread = null;
				m_WorkerThreadHandler = null;
			}
			// Blocks the main thread until the worker loop ends. With a posted quit, this includes
			// finishing the messages queued ahead of it.
			try
			{ workerThread.join(); }
			catch(InterruptedException ex)
			{
				Log.e(TAG, "release() - Interrupted while waiting for worker thread", ex);
			}
		}
		else
			Log.e(TAG, "release() - No worker thread to stop");
		
		// > Unregister engine
		synchronized(m_AllEngines)
		{ m_AllEngines.remove(m_Id); }
		
		// Complete
		Log.w(TAG, "release() - End");
	}
	
	
	// [Protected] Remove message(s)
	/**
	 * Remove worker thread message.
	 * 
	 * @param what The message code to remove.
	 */
	protected final void removeWorkerThreadMessages(int what)
	{
		if(m_WorkerThreadHandler != null)
			m_WorkerThreadHandler.removeMessages(what);
	}
	
	
	// [Private] Send message
	/**
	 * Send message to handler.
	 * 
	 * @param handler Handler to send message to.
	 * @param what User-defined message code to identify the message.
	 * @param arg1 First integer message data.
	 * @param arg2 Second integer message data.
	 * @param obj Object message data.
	 * @param delay Delay of message.
	 * @param removeExisting Whether to remove existing messages with same code first or not.
	 * @return True if message added to thread. False otherwise.
	 */
	private boolean sendMessage(Handler handler, int what, int arg1, int arg2, Object obj, long delay, boolean removeExisting)
	{
		// Check handler
		if(handler == null)
			return false;
		
		// Remove existing messages
		if(removeExisting)
			handler.removeMessages(what);
		
		// Create message
		Message msg = Message.obtain(handler, what, arg1, arg2, obj);
		if(msg == null)
			return false;
		
		// Send message
		return (delay <= 0 ? handler.sendMessage(msg) : handler.sendMessageDelayed(msg, delay));
	}
	
	/**
	 * Send message to main thread.
	 * <p>Data in message will be set to 0.</p>
	 * 
	 * @param what User-defined message code to identify the message.
	 * @return True if message will be sent successfully, false otherwise.
	 */
	protected final boolean sendMessageToMainThread(int what)
	{ return this.sendMessage(m_MainThreadHandler, what, 0, 0, null, 0, false); }
	
	/**
	 * Send message to main thread without any delay.
	 * 
	 * @param what User-defined message code to identify the message.
	 * @param arg1 First integer message data.
	 * @param arg2 Second integer message data.
	 * @param obj Object message data.
	 * @return True if message will be sent successfully, false otherwise.
	 */
	protected final boolean sendMessageToMainThread(int what, int arg1, int arg2, Object obj)
	{ return this.sendMessage(m_MainThreadHandler, what, arg1, arg2, obj, 0, false); }
	
	
	/**
	 * Send message to worker thread.
	 * <p>Data in message will be set to 0.</p>
	 * 
	 * @param what User-defined message code to identify the message.
	 * @return True if message will be sent successfully, false otherwise.
	 */
	protected final boolean sendMessageToWorkerThread(int what)
	{ return this.sendMessageToWorkerThread(what, 0, 0, null, 0, false); }
	
	/**
	 * Send message to worker thread.
	 * 
	 * @param what User-defined message code to identify the message.
	 * @param arg1 First integer message data.
	 * @param arg2 Second integer message data.
	 * @param obj Object message data.
	 * @return True if message will be sent successfully, false otherwise.
	 */
	protected final boolean sendMessageToWorkerThread(int what, int arg1, int arg2, Object obj)
	{ return this.sendMessageToWorkerThread(what, arg1, arg2, obj, 0, false); }
	
	/**
	 * Send message to worker thread.
	 * 
	 * @param what User-defined message code to identify the message.
	 * @param arg1 First integer message data.
	 * @param arg2 Second integer message data.
	 * @param obj Object message data.
	 * @param removeExisting Whether to remove existing messages with same code first or not.
	 * @return True if message will be sent successfully, false otherwise.
	 */
	protected final boolean sendMessageToWorkerThread(int what, int arg1, int arg2, Object obj, boolean removeExisting)
	{ return this.sendMessageToWorkerThread(what, arg1, arg2, obj, 0, removeExisting); }
	
	/**
	 * Send message to worker thread.
	 * 
	 * @param what User-defined message code to identify the message.
	 * @param arg1 First integer message data.
	 * @param arg2 Second integer message data.
	 * @param obj Object message data.
	 * @param delay Delay of message.
	 * @param removeExisting Whether to remove existing messages with same code first or not.
	 * @return True if message will be sent successfully, false otherwise.
	 */
	protected final boolean sendMessageToWorkerThread(int what, int arg1, int arg2, Object obj, long delay, boolean removeExisting)
	{ return (this.ensureWorkerThreadRunning() && this.sendMessage(m_WorkerThreadHandler, what, arg1, arg2, obj, delay, removeExisting)); }
	
	// [Public] Set callback
	/**
	 * Set callback which will be called when event was raised.
	 * <p>This method can only be called on main thread.</p>
	 * 
	 * @param cb Callback which will be called when event was raised.
	 */
	public final void setCallback(Callback cb)
	{
		// m_Callback is read on the main thread without synchronization, so it may only be changed
		// there.
		if(this.isMainThread())
			m_Callback = cb;
		else
			throw new IllegalAccessError();
	}
}
