package com.htc.sunny2.widget2d.interfaces;

/**
 * Hears a selection made inside a view item that shows several items (a row of a timeline): the
 * row's index, the item's index in the row and the kind of selection.
 */
public interface IRemoteSelector {
    void onViewSelected(int index, int subIndex, int selectedType);
}
