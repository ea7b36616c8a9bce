package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Intent;

/**
 * The fragment of the play-to-TV screen: it shows the DMC scene for the caller's action, the
 * burst shots' one for LAUNCH_LOCAL_BURSTSHOT_PHOTO_DMC and the photos' one otherwise.
 */
public class LocalDMCFragment extends FragmentMainLocalBase {

    @Override
    protected String onJumpToScene() {
        Activity activity = getActivity();
        Intent intent = activity == null ? null : activity.getIntent();
        if (intent != null && "com.htc.album.action.LAUNCH_LOCAL_BURSTSHOT_PHOTO_DMC".equals(intent.getAction())) {
            return "LocalBurstShotDMCScene";
        }
        return "LocalPhotoDMCScene";
    }
}
