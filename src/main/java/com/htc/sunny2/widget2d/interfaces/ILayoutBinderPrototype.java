package com.htc.sunny2.widget2d.interfaces;

/**
 * Makes the view items of a 2D grid or list (the scene that shows it does).
 */
public interface ILayoutBinderPrototype {
    /** A new view item for the item at this position, of this kind of view. */
    ILayoutBinder onCreateViewItem(int position, int viewType);
}
