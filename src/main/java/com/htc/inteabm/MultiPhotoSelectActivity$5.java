/*
 * Broadcast receiver that marks the activity's face link table for reloading when the
 * RELOAD_FACELINKTABLE action arrives; it ignores any other action.
 */
package com.htc.inteabm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class MultiPhotoSelectActivity$5 extends BroadcastReceiver
{
  final MultiPhotoSelectActivity this$0;

  MultiPhotoSelectActivity$5(MultiPhotoSelectActivity activity)
  {
    this.this$0 = activity;
  }

  public void onReceive(Context context, Intent intent)
  {
    if ("com.htc.visual_search.RELOAD_FACELINKTABLE".equals(intent.getAction()))
    {
      // Only sets a flag and logs that the intent arrived; no reload happens here.
      this.this$0.reload_facelinktable = true;
      Log.i("MultiPhotoSelectActivity", "Receive reload face link table intent");
    }
  }
}
