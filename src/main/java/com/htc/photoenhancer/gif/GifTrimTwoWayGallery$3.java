/*
 * Runnable that, when run, makes the gallery perform its unpress dispatch.
 */
package com.htc.photoenhancer.gif;

class GifTrimTwoWayGallery$3
  implements Runnable
{
  final GifTrimTwoWayGallery this$0;

  GifTrimTwoWayGallery$3(GifTrimTwoWayGallery gallery)
  {
    this.this$0 = gallery;
  }

  @Override
  public void run()
  {
    this.this$0.dispatchUnpress();
  }
}
