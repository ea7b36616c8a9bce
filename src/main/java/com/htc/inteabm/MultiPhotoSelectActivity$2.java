package com.htc.inteabm;

import android.net.Uri;

import com.htc.inteabm.mservice.BKMediaService;
import com.htc.inteabm.mservice.BKMediaService.E_EXTRACTION_STATUS;

class MultiPhotoSelectActivity$2
  implements Runnable
{
  final MultiPhotoSelectActivity this$0;

  MultiPhotoSelectActivity$2(MultiPhotoSelectActivity activity)
  {
    this.this$0 = activity;
  }

  public void run()
  {
    if ((BKMediaService.GetExtractionStatus() != BKMediaService.E_EXTRACTION_STATUS.INIT) && (BKMediaService.GetExtractionStatus() != BKMediaService.E_EXTRACTION_STATUS.SCANNING) && (BKMediaService.GetExtractionStatus() != BKMediaService.E_EXTRACTION_STATUS.DELETING) && (BKMediaService.GetExtractionStatus() != BKMediaService.E_EXTRACTION_STATUS.JOINING) && (BKMediaService.HideIdList.size() != 0))
    {
      if (BKMediaService.GetExtractionStatus() == BKMediaService.E_EXTRACTION_STATUS.EXTRACTING)
      {
        this.this$0.FeatureExtractHtcProgressDialog.setMax(BKMediaService.GetAssignedTask());
        this.this$0.FeatureExtractHtcProgressDialog.setProgress(BKMediaService.GetFinishedTask());
        this.this$0.FeatureExtractHtcProgressDialog.show();
        this.this$0.UniversalHtcProgressDialog.hide();
        // Reposting itself keeps the loop going; the loop ends only in the branch that does not
        // repost.
        this.this$0.CheckProgressHandler.postDelayed(this, 1000L);
      }
      else
      {
        this.this$0.FeatureExtractHtcProgressDialog.hide();
        this.this$0.UniversalHtcProgressDialog.show();
        // No repost here, so polling stops once loading begins.
        new MultiPhotoSelectActivity$LoadInformationTask(this.this$0).execute(new Uri[] { this.this$0.imguri });
      }
    }
    else {
      this.this$0.CheckProgressHandler.postDelayed(this, 100L);
    }
  }
}
