/*
 * Dialog button handler that dismisses the activity's managed dialog with id 0 and then closes the
 * activity.
 */
package com.htc.inteabm;

import android.content.DialogInterface;

class MultiPhotoSelectActivity$4
  implements DialogInterface.OnClickListener
{
  final MultiPhotoSelectActivity this$0;

  MultiPhotoSelectActivity$4(MultiPhotoSelectActivity activity)
  {
    this.this$0 = activity;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    this.this$0.dismissDialog(0);
    this.this$0.finish();
  }
}
