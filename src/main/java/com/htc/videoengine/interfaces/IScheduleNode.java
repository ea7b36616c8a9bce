/*
 * A node that can be scheduled and reports whether it is a critical resource, whether it can be
 * suspended, and its duration.
 */
package com.htc.videoengine.interfaces;

public interface IScheduleNode extends INode {
	boolean isCriticalResource();
	boolean isSuspendable();
	long getDuration();
}
