// Stand-in for the photo platform client SDK (com.drarevio.mercury, absent on this machine): starts the platform's screens from an activity.
package com.drarevio.mercury;

import android.app.Activity;
import android.content.Intent;

public class ActivityStarter {
    private final Activity mActivity;

    public ActivityStarter(Activity activity) {
        mActivity = activity;
    }

    public void startActivity(Intent intent) {
        mActivity.startActivity(intent);
    }
}
