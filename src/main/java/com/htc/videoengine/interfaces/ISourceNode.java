/*
 * Source node contract: it is initialised, then prepared or sought to a time, and the outcomes are
 * reported through listeners that each have a success and an error callback. getState exposes the
 * progress through Idle, Initialized, Preparing, Prepared, Seeking or Error.
 */
package com.htc.videoengine.interfaces;

public interface ISourceNode extends IScheduleNode {
	enum State {
		Idle,
		Initialized,
		Preparing,
		Prepared,
		Seeking,
		Error,
	}

	public interface OnPreparedListener {
		void onPrepared(ISourceNode source);
		void onPrepareError(ISourceNode source, Exception error);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(ISourceNode source, long second);
		void onSeekError(ISourceNode source, Exception error);
	}

	void init() throws Exception;

	/**
	 * Neither prepare nor seekTo declares a checked exception; their errors arrive through
	 * onPrepareError and onSeekError on the listeners.
	 */
	void prepare(long second);
	void seekTo(long second);

	boolean needSeek(long second);
	void release();
	/**
	 * No listener in this interface reports when releaseAsync has finished.
	 */
	void releaseAsync();

	void setOnPreparedListener(OnPreparedListener listener);
	void setOnSeekCompleteListener(OnSeekCompleteListener listener);

	/**
	 * Redeclares IScheduleNode.getDuration with the same signature, so the contract is unchanged.
	 */
	long getDuration();
	State getState();

}
