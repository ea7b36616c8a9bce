/*
 * Base node that keeps an integer ID and a display name on top of a property bag sized for eight
 * entries; release returns both to their defaults.
 */
package com.htc.videoengine.common;

import com.htc.videoengine.interfaces.INode;

public abstract class Node extends PropertyBag implements INode {
    private static final int DEFAULT_PROPERTY_SIZE = 8;

    public Node() {
        super(DEFAULT_PROPERTY_SIZE);
    }

    private int mNodeID = 0;
    private String mName = "none";

    @Override
    public int getID() {
        return mNodeID;
    }

    @Override
    public void setID(int value) {
        mNodeID = value;
    }

    public void setName(String name) {
        // Null becomes "none", so getName never returns null.
        if (name == null) {
            mName = "none";
        } else {
            mName = name;
        }
    }

    @Override
    public String getName() {
        return mName;
    }

    public void release() {
        mNodeID = 0;
        mName = "none";
    }
}
