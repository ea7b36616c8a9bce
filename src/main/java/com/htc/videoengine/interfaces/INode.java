/*
 * Base node contract: a property bag plus node type, name, media type and an integer id assigned
 * through setID.
 */
package com.htc.videoengine.interfaces;

import com.htc.videoengine.common.Common;

public interface INode extends IPropertyBag {
	Common.NodeType getNodeType();
	String getName();
	Common.MediaType getMediaType();
	void setID(int id);
	int getID();
}
