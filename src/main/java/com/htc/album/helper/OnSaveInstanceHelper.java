package com.htc.album.helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Keeps a scene's state (where it was) across a recreation of its activity: the state saved under
 * a key is handed back to the scene through the activity's intent and the fragment's arguments.
 */
public class OnSaveInstanceHelper {

    /** Puts the state saved under key back where the scene reads it (null pieces: nothing to do). */
    public static void restoreSceneState(Activity activity, Bundle arguments, String key, Bundle savedInstanceState) {
        Bundle state = (savedInstanceState == null || key == null) ? null : savedInstanceState.getBundle(key);
        if (state == null) return;
        Intent intent = activity == null ? null : activity.getIntent();
        if (intent != null) intent.putExtras(state);
        if (arguments != null) arguments.putAll(state);
    }
}
