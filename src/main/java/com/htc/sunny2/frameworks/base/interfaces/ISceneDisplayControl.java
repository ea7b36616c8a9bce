package com.htc.sunny2.frameworks.base.interfaces;

import android.app.Activity;
import android.app.Fragment;

/**
 * What a scene's view can ask of the control that shows the scenes (the fragment it lives in).
 */
public interface ISceneDisplayControl {
    /** The fragment that hosts the scenes, or null. */
    Fragment mfragmentReference();

    /** Life-cycle states of the host: created 1, started 2, resumed 3, paused 4, stopped 5, destroyed 7. */
    int LIFECYCLE_CREATED = 1;
    int LIFECYCLE_STARTED = 2;
    int LIFECYCLE_RESUMED = 3;
    int LIFECYCLE_PAUSED = 4;
    int LIFECYCLE_STOPPED = 5;
    int LIFECYCLE_DESTROYED = 7;

    /** The activity the scenes are shown in, or null. */
    default Activity activityReference() {
        Fragment fragment = mfragmentReference();
        return fragment == null ? null : fragment.getActivity();
    }

    /** Where the host is in its life cycle (LIFECYCLE_*); 0 when unknown. */
    default int activityLifeCycle() {
        return 0;
    }
}
