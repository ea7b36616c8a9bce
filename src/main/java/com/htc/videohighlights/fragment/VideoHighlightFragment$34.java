/*
 * Tab-change listener for the picker pager. onCurrentTabChanged gets the current project from
 * HighlightViewManager, runs the shared doActionIfCurrentTabShown step, then runs the tab-specific
 * action for tab 0, 1 or 2. onPreviousTabChanged stops the picker being left. If that picker is a
 * content picker, it also saves it when the user's selected URIs have changed.
 */
package com.htc.videohighlights.fragment;

import android.util.Log;

import com.htc.videohighlights.fragment.picker.BaseContentPicker;
import com.htc.videohighlights.fragment.picker.BasePicker;
import com.htc.videohighlights.fragment.picker.g;
import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.zeroediting.service.VideoEditorProject;

class VideoHighlightFragment$34 implements g {
    final /* synthetic */ VideoHighlightFragment fragment;

    VideoHighlightFragment$34(VideoHighlightFragment this$0) {
        fragment = this$0;
    }

    public void onCurrentTabChanged(int currentTab, BasePicker currentPicker) {
        VideoEditorProject videoProject = HighlightViewManager.getVideoProject();
        Log.d("VideoHighlightFragment", "onCurrentTabChanged = " + currentTab);
        Log.d("VideoHighlightFragment", "onCurrentTabChanged, currentPicker = " + currentPicker);
        // The shared action runs before the tab-specific one, and it runs for every tab id,
        // including ids with no tab-specific branch.
        this.fragment.doActionIfCurrentTabShown(currentPicker, videoProject);
        if (currentTab == 0) {
            this.fragment.doActionIfContentTabShown(currentPicker, videoProject);
        } else if (currentTab == 1) {
            this.fragment.doActionIfThemeTabShown(currentPicker, videoProject);
        } else if (currentTab == 2) {
            this.fragment.doActionIfMusicTabShown(currentPicker, videoProject);
        }
    }

    public void onPreviousTabChanged(int previousTab, BasePicker previousPicker) {
        Log.d("VideoHighlightFragment", "onPreviousTabChanged from=" + previousTab);
        if (previousPicker != null) {
            // onStop(false) runs for every non-null previous picker, and it runs before any save.
            previousPicker.onStop(false);
            // save(false) is reached only for a BaseContentPicker, and only when
            // isUserSelectedUrisChanged reports true.
            if ((previousPicker instanceof BaseContentPicker) && this.fragment.isUserSelectedUrisChanged()) {
                if (this.fragment.isUserSelectedUrisChanged()) {
                    ((BaseContentPicker) previousPicker).save(false);
                }
            }
        }
    }
}
