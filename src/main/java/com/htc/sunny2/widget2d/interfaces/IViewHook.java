package com.htc.sunny2.widget2d.interfaces;

import android.widget.ListAdapter;

/** A scene's view that shows the scene's adapter. */
public interface IViewHook {
    void setAdapter(ListAdapter adapter);
}
