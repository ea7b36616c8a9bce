package com.htc.album.TabPluginDevice;

import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;

/**
 * Base of the scenes that show one collection's media one at a time (full screen): the scene's
 * messages, bars and play-to-TV hooks of the device tab's scenes.
 */
public abstract class CollectionBaseScene<VIEW> extends SceneLocalBase2D<VIEW, SceneAdapter> {
}
