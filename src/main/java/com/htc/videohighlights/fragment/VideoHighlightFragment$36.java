/*
 * Selection listener of type f that keeps the content picker page scrolled to match D-pad focus.
 * Each selection compares the new position with mLastFocusContentItemIndex, may scroll the page up
 * or down through mContentPickerOnTouchManager, and then records the position. Losing the
 * selection resets the index to INITIAL_VALUE and turns the D-pad selector off.
 */
package com.htc.videohighlights.fragment;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.htc.videohighlights.widget.f;

class VideoHighlightFragment$36 implements f {
    final /* synthetic */ VideoHighlightFragment fragment;


    VideoHighlightFragment$36(VideoHighlightFragment this$0) {
        fragment = this$0;
    }

    public void onItemSelected(ViewGroup parent, View view, int position, long id) {
        if (this.fragment.mContentPickerOnTouchManager != null) {
            float contentTranslationY;
            Log.d("VideoHighlightFragment", "D-PAD , onItemSelected, -------------------------------------");
            Log.d("VideoHighlightFragment", "D-PAD , onItemSelected, position=" + position);
            Log.d("VideoHighlightFragment", "D-PAD , onItemSelected, mLastFocusContentItemIndex=" + this.fragment.mLastFocusContentItemIndex);
            // Moving forward to position 2 or later scrolls up only while the page is
            // untranslated. Example: going from position 1 to 2 with translationY 0 calls
            // autoScrollPageUp(-(maxPageTranslate + 0)).
            if (position >= 2 && position > this.fragment.mLastFocusContentItemIndex) {
                contentTranslationY = this.fragment.mContentPickerOnTouchManager.getTranslationY();
                // If the page is already translated, forward moves leave it where it is.
                if (contentTranslationY == 0.0F) {
                    Log.d("VideoHighlightFragment", "D-PAD , onItemSelected, autoScrollPageUp fast");
                    this.fragment.mContentPickerOnTouchManager.autoScrollPageUp(-(this.fragment.mContentPickerOnTouchManager.getMaxPageTranslate() + contentTranslationY));
                    Log.d("VideoHighlightFragment", "D-PAD , onItemSelected, autoScrollPageUp");
                } else {
                    Log.d("VideoHighlightFragment", "D-PAD , onItemSelected, do nothing");
                }
            } else if (this.fragment.mLastFocusContentItemIndex == this.fragment.INITIAL_VALUE || position > 0) {
                Log.d("VideoHighlightFragment", "D-PAD , onItemSelected, do nothing");
            } else {
                contentTranslationY = this.fragment.mContentPickerOnTouchManager.getTranslationY();
                if (contentTranslationY < 0.0F) {
                    Log.d("VideoHighlightFragment", "D-PAD , onItemSelected, autoScrollPageDown");
                    // Passing -translationY gives a positive distance that returns the page to 0.
                    // Example: translationY -300 scrolls down by 300.
                    this.fragment.mContentPickerOnTouchManager.autoScrollPageDown(-contentTranslationY);
                } else {
                    Log.d("VideoHighlightFragment", "D-PAD , onItemSelected, do nothing");
                }
            }
            // The position is recorded even when no scroll happened, so the next selection is
            // compared against it.
            this.fragment.setLastFocusContentItemIndex(position);
        }
    }

    public void onNothingSelected(ViewGroup parent) {
        // Guarded by the page manager rather than the touch manager, unlike onItemSelected.
        if (this.fragment.mPickerViewPageManager != null) {
            this.fragment.setLastFocusContentItemIndex(this.fragment.INITIAL_VALUE);
            this.fragment.mPickerViewPageManager.enableDPadSelector(false);
        }
    }
}
