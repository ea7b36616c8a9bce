/*
 * Single-selection listener of type d for the picker pages. Each selection first cancels any
 * pending loading and dismisses the progress dialog, then routes by tag. Theme and music picks go
 * to their fragment handlers. A content pick works out whether anything is selected, then updates
 * the reload/play/stop state and the extra UI.
 */
package com.htc.videohighlights.fragment;

import android.util.Log;

import com.htc.videohighlights.fragment.picker.ContentPicker;
import com.htc.videohighlights.fragment.picker.MusicItem;
import com.htc.videohighlights.fragment.picker.PickerViewPagerManager;
import com.htc.videohighlights.fragment.picker.d;
import com.htc.videohighlights.fragment.ui.dialog.LoadingProgress;

class VideoHighlightFragment$4 implements d {
    final /* synthetic */ VideoHighlightFragment fragment;

    VideoHighlightFragment$4(VideoHighlightFragment this$0) {
        fragment = this$0;
    }

    public void onSingleItemSelect(String tag, String item, Object... extraFields) {
        Log.d("VideoHighlightFragment", tag + ", onSingleItemSelect = " + item);
        boolean z = false;
        this.fragment.mHLViewManager.cancelLoading();
        LoadingProgress.dismiss();
        ContentPicker contentPicker;
        if (tag.equals(PickerViewPagerManager.THEME_PICKER_TAG)) {
            this.fragment.onThemePickerClicked(item);
        } else if (tag.equals(PickerViewPagerManager.MUSIC_PICKER_TAG)) {
            // A music pick expects a MusicItem as its first extra field.
            this.fragment.onMusicPickerClicked((MusicItem) extraFields[0], true);
        } else if (tag.equals(PickerViewPagerManager.CONTENT_PICKER_TAG)) {
            boolean noContentSelected = true;
            // The content picker is fetched as picker id 0. When it is null, noContentSelected
            // stays true.
            contentPicker = (ContentPicker) this.fragment.getPickerById(0);
            if (contentPicker != null) {
                if (contentPicker.getSelecteditemCount() > 0) {
                    z = true;
                }
                noContentSelected = !z;
            }
            this.fragment.toggleReloadPlayStopState(false, true, noContentSelected, true, false);
            // z ends up true exactly when content is selected. Example: 3 selected items give
            // noContentSelected false and toggleExtUI(true); a null picker gives
            // toggleExtUI(false).
            if (!noContentSelected) {
                z = true;
            }
            this.fragment.toggleExtUI(z);
        } else {
            Log.d("VideoHighlightFragment", tag + " unknown");
        }
    }

}
