package com.htc.album.AlbumMain;

/**
 * Base of the gallery's full-screen players, which may also be shown on a TV: a configured
 * gallery activity with its own theme.
 */
public abstract class TVBaseActivity extends ActivityConfigurationBase {
}
