package com.htc.album.TabPluginDLNA;

import com.htc.album.AlbumMain.ActivityMainHostBase;

/**
 * Base of the DMC screens, which control what a DLNA renderer (a TV) shows: one fragment, made by
 * fragmentFactory, holds the DMC scene.
 */
public abstract class DMCBaseActivity extends ActivityMainHostBase {
}
