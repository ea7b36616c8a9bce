package com.htc.photoenhancer.gif;

/**
 * The GIF trim host as its gallery sees it (GifTrimTwoWayGallery.setDragComponent): whether a
 * dragged frame is over it now.
 */
public interface DragController {
    boolean isDragging();
}
