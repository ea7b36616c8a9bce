/*
 * Adds the lifecycle calls shared by output nodes: init, release, clear and end.
 */
package com.htc.videoengine.interfaces;

public interface IOutputNode extends INode {
	void init() throws Exception;
	void release();
	void clear();
	void end();
}
