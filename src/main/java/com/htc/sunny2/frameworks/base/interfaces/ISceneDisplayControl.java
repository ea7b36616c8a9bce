package com.htc.sunny2.frameworks.base.interfaces;

import android.app.Fragment;

/**
 * What a scene's view can ask of the control that shows the scenes (the fragment it lives in).
 */
public interface ISceneDisplayControl {
    /** The fragment that hosts the scenes, or null. */
    Fragment mfragmentReference();
}
