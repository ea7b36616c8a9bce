/*
 * Callbacks of a drag coordinator: starting a drag, icon animations, indicator removal and an
 * is-dragging query.
 */
package com.htc.photoenhancer.widget;

import android.view.View;

public interface DragController {

    void onStopAnimation(boolean wasAdded);

    void startDrag(View srcView, DragSource source, Object dragInfo, int dragAction);

    void onRemoveIndicator();

    void onDragIconAnimation(float toX, float toY);

    public boolean isDragging();
}
