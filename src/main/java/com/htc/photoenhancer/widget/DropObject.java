package com.htc.photoenhancer.widget;

import android.view.ViewGroup;

/**
 * Interface defining an object that can receive a dragged item. In
 * addition to methods for dropping an item, there are also
 * receive callback methods for various drag events.
 */
public interface DropObject {

    /**
     * x and y give the drag position, and xOffset and yOffset the dragged object's offset, as
     * documented for enter and exit below.
     */
    public abstract boolean acceptDrop(DragSource source, int x, int y,
            int xOffset, int yOffset, Object dragInfo);

    /**
     * Called for a drop that this object is to receive.
     */
    public abstract void onObjDrop(DragSource source, int x, int y, int xOffset,
            int yOffset, Object dragInfo);

    /**
     * Called repeatedly while the drag stays over this object, between enter and exit.
     */
    public abstract void onObjDragOver(DragSource startView, int x, int y,
            int xOffset, int yOffset, Object dragInfo);

    /**
     * A drag operation has entered the drop object.
     *
     * @param source the source of the drag operation
     * @param x x coordinate of the drag operation
     * @param y y coordinate of the drag operation
     * @param xOffset the horizontal offset of the drag object
     * @param yOffset the vertical offset of the drag object
     * @param dragInfo additional information about the drag object.
     */
    public abstract void onObjDragEnter(DragSource source, int x, int y,
            int xOffset, int yOffset, Object dragInfo, ViewGroup iconSparkLayer);

    /**
     * A drag operation has left the drop object.
     *
     * @param source the source of the drag operation
     * @param x x coordinate of the drag operation
     * @param y y coordinate of the drag operation
     * @param xOffset the horizontal offset of the drag object
     * @param yOffset the vertical offset of the drag object
     * @param dragInfo additional information about the drag object.
     */
    public abstract void onObjDragExit(DragSource source, int x, int y, int xOffset,
            int yOffset, Object dragInfo, ViewGroup iconSparkLayer);
}
