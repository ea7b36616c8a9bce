package com.htc.inteabm;

import android.view.View;
import android.widget.ImageView;

import com.htc.visual_search.c;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Load listener for one thumbnail. On failure it shows the warning icon inside the photo frame,
 * centred and unscaled, in place of the photo.
 */
class MultiPhotoSelectActivity$ImageAdapter$1 extends SimpleImageLoadingListener
{
  final MultiPhotoSelectActivity$ImageAdapter this$1;
  final ImageView oImg;

  MultiPhotoSelectActivity$ImageAdapter$1(MultiPhotoSelectActivity$ImageAdapter adapter, ImageView imageView)
  {
    this.this$1 = adapter;
    this.oImg = imageView;
  }

  public void onLoadingFailed(String imageUri, View view, FailReason failReason)
  {
    this.oImg.setImageResource(c.icon_default_warning_light);
    this.oImg.setBackgroundResource(c.common_photo_frame);
    this.oImg.setScaleType(ImageView.ScaleType.CENTER);
  }
}
