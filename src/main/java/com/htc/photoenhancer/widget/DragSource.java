/*
 * Callbacks to a drag's origin view after the drop animation and drop.
 */
package com.htc.photoenhancer.widget;

import android.view.View;

public interface DragSource {

    public abstract void onDropAnimationEnd(View view);

    public abstract void onDropCompleted(View target, boolean success);

}
