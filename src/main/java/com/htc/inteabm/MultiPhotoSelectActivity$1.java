/*
 * Dialog button handler that stops waiting for feature extraction and loads the image information
 * at once.
 */
package com.htc.inteabm;

import android.content.DialogInterface;
import android.net.Uri;

import com.htc.inteabm.mservice.BKMediaService;

class MultiPhotoSelectActivity$1
  implements DialogInterface.OnClickListener
{
  final MultiPhotoSelectActivity this$0;

  MultiPhotoSelectActivity$1(MultiPhotoSelectActivity activity)
  {
    this.this$0 = activity;
  }

  public void onClick(DialogInterface dialog, int which)
  {
    BKMediaService.SetExtractThreadCount(2);
    // Clears every pending poll so the progress check cannot show the extraction dialog again.
    this.this$0.CheckProgressHandler.removeCallbacksAndMessages(null);
    this.this$0.FeatureExtractHtcProgressDialog.hide();
    this.this$0.skip_progress_dialog = true;
    new MultiPhotoSelectActivity$LoadInformationTask(this.this$0).execute(new Uri[] { this.this$0.imguri });
  }
}
