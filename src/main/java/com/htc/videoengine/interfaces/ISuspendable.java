/*
 * Optional capability to suspend and resume a resource. The outcome of a resume goes to a
 * listener, which receives an ISourceNode and has a separate error callback.
 */
package com.htc.videoengine.interfaces;

public interface ISuspendable {
	public interface OnResumedListener {
		public void onResumed(ISourceNode node);
		public void onResumeError(ISourceNode node, Exception error);
	}
	void suspend() throws Exception;
	void resume() throws Exception;
	void setOnResumedListener(OnResumedListener listener);
}
