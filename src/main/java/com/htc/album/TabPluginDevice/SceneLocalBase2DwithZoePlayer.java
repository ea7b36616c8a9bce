package com.htc.album.TabPluginDevice;

import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;

/**
 * A 2D scene of the device tab that may play Zoe videos in its items: its player pauses while the
 * host is paused and resumes with it (pauseZoePlayer / resumeZoePlayer, which a scene with a
 * player fills in).
 */
public abstract class SceneLocalBase2DwithZoePlayer<VIEW, ADAPTER extends SceneAdapter> extends SceneLocalBase2D<VIEW, ADAPTER> {

    @Override
    public void onPause() {
        pauseZoePlayer();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeZoePlayer();
    }

    protected void pauseZoePlayer() {
    }

    protected void resumeZoePlayer() {
    }
}
