/*
 * Handles the animation that returns the page to zero translation. At start it marks the manager
 * animating, blocks page switching and clears item focus; at end it restores switching, selection
 * and focus, refreshes visible and invisible picker items, and resets the last focused index.
 */
package com.htc.videohighlights.fragment;

import android.view.animation.Animation;

class VideoHighlightFragment$OnTouchManager$3
  implements Animation.AnimationListener
{
  final VideoHighlightFragment$OnTouchManager onTouchManager;
  
  VideoHighlightFragment$OnTouchManager$3(VideoHighlightFragment$OnTouchManager onTouchManager)
  {
    this.onTouchManager = onTouchManager;
  }
  
  public void onAnimationEnd(Animation animation)
  {
    // Zero is set before clearAnimation, so the page rests at its origin once the transform is
    // removed.
    this.onTouchManager.mPage.setTranslationY(0.0F);
    this.onTouchManager.mPage.clearAnimation();
    this.onTouchManager.mPickerViewPageManager.enabledSwitchPage(true);
    this.onTouchManager.mContentPicker.setUserSelectable(true);
    this.onTouchManager.mContentPicker.asyncUpdateVisibleZoeList();
    this.onTouchManager.mContentPicker.asyncResetInvisibleItems();
    this.onTouchManager.fragment.mFocusView.setFocusable(true);
    this.onTouchManager.resetParams();
    this.onTouchManager.setAnimating(false);
    this.onTouchManager.fragment.setLastFocusContentItemIndex(this.onTouchManager.fragment.INITIAL_VALUE);
  }
  
  public void onAnimationRepeat(Animation animation) {}
  
  public void onAnimationStart(Animation animation)
  {
    this.onTouchManager.setAnimating(true);
    this.onTouchManager.mPickerViewPageManager.enabledSwitchPage(false);
    this.onTouchManager.mContentPicker.forceToClearFocusOnItem();
  }
}
