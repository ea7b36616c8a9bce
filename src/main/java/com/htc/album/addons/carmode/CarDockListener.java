/*
 * Answers any broadcast it receives by calling onBackPressed on the activity it was built with,
 * which closes that picker screen.
 */
package com.htc.album.addons.carmode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CarDockListener extends BroadcastReceiver {
    final private PickerGeoFolderActivity mActivity;
    CarDockListener(PickerGeoFolderActivity activity) {
        mActivity = activity;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        mActivity.onBackPressed();
    }
}
