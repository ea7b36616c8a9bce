/*
 * Shared static values: the media-store URI for external images, the pen-type count taken from
 * DrawViewManager.PEN_TYPE_2's length, list-item view tags and a five-entry default color state.
 */
package com.htc.drawingboard.util;

import android.net.Uri;
import android.provider.MediaStore;

import com.htc.drawingboard.drawing.DrawViewManager;

public class Constants {
    public static final Uri STORAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    public static final int NUMBER_PEN_TYPE = DrawViewManager.PEN_TYPE_2.length;

    public static final String[] TAG_LISTITEM_VIEW = new String[] { "penType", "penBolder", "penColor" };

    public static final double[] DEFAULT_COLOR_STATE = new double[] { 0.46, 0.52, 0.73, 0.97, 0.19 };

}
