/*
 * Graph contract for building the processing topology. Nodes are added with addNode, which returns
 * an int id; that id is then used by getNode, removeNode and the edge methods. Edges link an
 * upstream id to a downstream id on a pin, and the output node is attached per media type.
 */
package com.htc.videoengine.interfaces;

import com.htc.videoengine.common.Common;

public interface ITopology {
	//methods
	public void exportMode() throws Exception;

	public void setOutputNode(IOutputNode node, Common.MediaType type) throws Exception;

	public void dumpTopology() ;

	public INode getNode(int id) ;

	//edge
	public boolean isConnected(int upstream, int downstream, int pin) throws Exception;

	public void connect(int upstream, int downstream, int pin) throws Exception;

	public void disconnect(int upstream, int downstream) throws Exception;

	public void connectOutput(int pin) throws Exception;

	public void disconnectOutput() throws Exception;

	//node
	public int addNode(IScheduleNode node, long seconds) throws Exception;

	public void removeNode(int id) throws Exception;

	/**
	 * Sets a per-media-type maximum count, which relates to IScheduleNode.isCriticalResource.
	 */
	public void setMaxCriticalResource(Common.MediaType mediaType, int max) throws Exception;
}
