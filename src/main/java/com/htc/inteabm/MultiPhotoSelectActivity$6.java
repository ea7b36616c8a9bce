/*
 * Broadcast receiver that closes the activity when the STOP_INSTANCE action arrives and ignores
 * any other action.
 */
package com.htc.inteabm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MultiPhotoSelectActivity$6 extends BroadcastReceiver
{
  final MultiPhotoSelectActivity this$0;

  MultiPhotoSelectActivity$6(MultiPhotoSelectActivity activity)
  {
    this.this$0 = activity;
  }

  public void onReceive(Context context, Intent intent)
  {
    // The constant string calls equals, so a null action just fails the test.
    if ("com.htc.visual_search.STOP_INSTANCE".equals(intent.getAction()))
      this.this$0.finish();
  }
}
