package com.htc.album.TabPluginDevice;

import android.os.Bundle;

/**
 * A local tab of the main screen (albums, timeline): shows the tier-one scene its argument
 * "goto_scene" names, the folders by default.
 */
public class FragmentMainLocal extends FragmentMainLocalBase {

    @Override
    protected String onJumpToScene() {
        Bundle args = getArguments();
        String scene = args == null ? null : args.getString("goto_scene");
        return scene != null ? scene : "SceneLocalFolder2D";
    }
}
