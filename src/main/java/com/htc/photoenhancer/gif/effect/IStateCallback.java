package com.htc.photoenhancer.gif.effect;

/**
 * Callback that receives state notifications.
 *
 */
public interface IStateCallback {
	/**
	 * Notify that an error occurred during initialization.
	 */
	public void onInitializationError();
}
