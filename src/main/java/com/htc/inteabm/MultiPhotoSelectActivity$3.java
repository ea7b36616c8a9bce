/*
 * Click handler for a view that runs the activity's back-press handling, as if Back had been
 * pressed.
 */
package com.htc.inteabm;

import android.view.View;

class MultiPhotoSelectActivity$3
  implements View.OnClickListener
{
  final MultiPhotoSelectActivity this$0;

  MultiPhotoSelectActivity$3(MultiPhotoSelectActivity activity)
  {
    this.this$0 = activity;
  }

  public void onClick(View view)
  {
    this.this$0.onBackPressed();
  }
}
