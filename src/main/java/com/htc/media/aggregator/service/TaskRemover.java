/*
 * Called from RequestItem.cancel so the owning pool can drop the request's task.
 */
package com.htc.media.aggregator.service;

public interface TaskRemover {
	public void removeTask();
}
