package com.htc.album.GalleryPlugin;

/**
 * A gallery plug-in that converts an item into another kind (its creator page): it tells which
 * items it takes beyond plain ones. The program that loads plug-ins hands these in.
 */
public interface PluginConverter {
    String getClassName();

    boolean isSupportZoe();

    boolean isSupportCloud();

    boolean isSupportDRM();
}
