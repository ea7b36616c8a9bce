/*
 * Runnable that clears the gallery's selection-change suppression flag, then immediately reports
 * the selection change.
 */
package com.htc.photoenhancer.gif;

class GifTrimTwoWayGallery$1
  implements Runnable
{
  final GifTrimTwoWayGallery this$0;

  GifTrimTwoWayGallery$1(GifTrimTwoWayGallery gallery)
  {
    this.this$0 = gallery;
  }

  @Override
  public void run()
  {
    this.this$0.mSuppressSelectionChanged = false;
    this.this$0.selectionChanged();
  }
}
