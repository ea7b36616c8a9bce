package com.htc.sunny2.widget2d.interfaces;

/**
 * A list view whose item views are made and bound by a layout binder.
 */
public interface IListViewLayoutBinder {
    void setLayoutBinder(ILayoutBinderPrototype binder);
}
