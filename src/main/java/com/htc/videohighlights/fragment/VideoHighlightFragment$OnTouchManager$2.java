/*
 * Invalidates mPortraitMain on each animation frame, so it is redrawn while the touch manager's
 * animation runs.
 */
package com.htc.videohighlights.fragment;

import android.view.animation.Transformation;

class VideoHighlightFragment$OnTouchManager$2
  implements TransformationListener
{
  final VideoHighlightFragment$OnTouchManager onTouchManager;
  
  VideoHighlightFragment$OnTouchManager$2(VideoHighlightFragment$OnTouchManager onTouchManager)
  {
    this.onTouchManager = onTouchManager;
  }
  
  public void applyTransformation(float interpolatedTime, Transformation transformation)
  {
    // Skipped when the fragment has no portrait view.
    if (this.onTouchManager.fragment.mPortraitMain != null) {
      this.onTouchManager.fragment.mPortraitMain.invalidate();
    }
  }
}
