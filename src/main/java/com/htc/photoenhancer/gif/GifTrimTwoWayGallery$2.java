/*
 * Runnable that moves focus from the gallery's focused child to the next focusable view in the
 * captured direction, found by FocusFinder, doing nothing if none exists.
 */
package com.htc.photoenhancer.gif;

import android.view.FocusFinder;
import android.view.View;

class GifTrimTwoWayGallery$2
  implements Runnable
{
  final GifTrimTwoWayGallery this$0;
  final int val$direction;

  GifTrimTwoWayGallery$2(GifTrimTwoWayGallery gallery, int direction)
  {
    this.this$0 = gallery;
    this.val$direction = direction;
  }

  @Override
  public void run()
  {
    View nextFocus = FocusFinder.getInstance().findNextFocus(this.this$0, this.this$0.getFocusedChild(), this.val$direction);
    if (nextFocus != null)
      nextFocus.requestFocus();
  }
}
