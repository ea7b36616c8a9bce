package com.htc.liveretouch;

/**
 * State of engine.
 */
public enum EngineState
{
	/**
	 * Just created, nothing to do.
	 */
	NEW,
	/**
	 * Initializing, can switch to READY or ERROR when engine is ready.
	 */
	INITIALIZING,
	
	/**
	 * Ready to process final result.
	 */
	READY,
	/**
	 * Processing preview result.
	 */
	PROCESSING_PREVIEW,
	/**
	 * Processing final result.
	 */
	PROCESSING_FINAL_RESULT,
	/**
	 * Error occurred, need to check error code to get details.
	 */
	ERROR,
	
	/**
	 * Releasing resources, need to stop all tasks and release all used resources.
	 */
	RELEASING,
	/**
	 * All resources got released, nothing to do.
	 */
	RELEASED,
}
