package com.htc.album.AlbumMain;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the gallery's full-screen players, which may also be shown on a TV: a configured
 * gallery activity with its own theme.
 */
public abstract class TVBaseActivity extends ActivityConfigurationBase {
    /** The UI thread's handler, on which a player shows its frames. */
    public final Handler mHandler = new Handler(Looper.getMainLooper());
}
