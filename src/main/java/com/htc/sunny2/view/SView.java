package com.htc.sunny2.view;

import android.content.Context;
import android.view.View;

/**
 * The base of the scene framework's own views: the view a scene's listeners are handed back.
 */
public class SView extends View {
    public SView(Context context) {
        super(context);
    }
}
