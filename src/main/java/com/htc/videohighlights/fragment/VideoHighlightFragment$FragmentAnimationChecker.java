package com.htc.videohighlights.fragment;

public class VideoHighlightFragment$FragmentAnimationChecker implements com.htc.videohighlights.fragment.picker.a {
    final VideoHighlightFragment fragment;

    public VideoHighlightFragment$FragmentAnimationChecker(VideoHighlightFragment fragment) {
        this.fragment = fragment;
    }

    public boolean isTranslationComplete() {
        return this.fragment.mContentPickerOnTouchManager.isTranslationComplete();
    }

    /**
     * Does nothing while mContentPickerOnTouchManager is null. Both methods delegate to the touch
     * manager.
     */
    public void checkScrollToTop() {
        if (this.fragment.mContentPickerOnTouchManager != null) {
            this.fragment.mContentPickerOnTouchManager.checkIfAutoScrollDownAtScrolling();
        }
    }
}
