/*
 * Handles the page animation that ends with the page shifted up by the full mMaxPageTranslate. At
 * start it marks the touch manager as animating, locks page switching and clears item focus; at
 * end it pins the page there and re-enables picking and scrolling. Both callbacks report state 4
 * and clear mAutoStartPreview.
 */
package com.htc.videohighlights.fragment;

import android.view.animation.Animation;

class VideoHighlightFragment$OnTouchManager$1
  implements Animation.AnimationListener
{
  final VideoHighlightFragment$OnTouchManager onTouchManager;
  
  VideoHighlightFragment$OnTouchManager$1(VideoHighlightFragment$OnTouchManager onTouchManager)
  {
    this.onTouchManager = onTouchManager;
  }
  
  public void onAnimationEnd(Animation animation)
  {
    // The final offset is set before clearAnimation, so the page keeps its end position once the
    // animation's transform is dropped; page switching stays disabled here.
    this.onTouchManager.mPage.setTranslationY(-this.onTouchManager.mMaxPageTranslate);
    this.onTouchManager.mPage.clearAnimation();
    this.onTouchManager.mContentPicker.setUserSelectable(true);
    this.onTouchManager.mContentPicker.setScrollEnabled(true);
    this.onTouchManager.mContentPicker.asyncUpdateVisibleZoeList();
    this.onTouchManager.fragment.mFocusView.setFocusable(false);
    this.onTouchManager.resetParams();
    this.onTouchManager.setAnimating(false);
    this.onTouchManager.fragment.onStateChanged(4);
    this.onTouchManager.fragment.mAutoStartPreview = false;
  }
  
  public void onAnimationRepeat(Animation animation) {}
  
  public void onAnimationStart(Animation animation)
  {
    this.onTouchManager.setAnimating(true);
    this.onTouchManager.mPickerViewPageManager.enabledSwitchPage(false);
    this.onTouchManager.fragment.onStateChanged(4);
    this.onTouchManager.fragment.mAutoStartPreview = false;
    this.onTouchManager.mContentPicker.forceToClearFocusOnItem();
  }
}
