/*
 * Listener of type c that reacts to picker-layout changes and surface-size changes on the
 * fragment. onUpdatePickerLayout uses the focused tab id to pick the matching doActionIf…TabShown
 * method and passes null for both picker and project. onSurfaceTextureSizeChanged passes the
 * current orientation to the highlight view manager.
 */
package com.htc.videohighlights.fragment;

import android.util.Log;

import com.htc.videohighlights.fragment.view.c;

class VideoHighlightFragment$3 implements c {
    final /* synthetic */ VideoHighlightFragment fragment;

    public void onUpdatePickerLayout() {
        Log.d("VideoHighlightFragment", "mUpdateUILayoutListner onUpdatePickerLayout");
        // Ids 0, 1 and 2 go to the content, theme and music actions. Any other id does nothing.
        switch (this.fragment.getFocusTabId()) {
            case 0:
                this.fragment.doActionIfContentTabShown(null, null);
                return;
            case 1:
                this.fragment.doActionIfThemeTabShown(null, null);
                return;
            case 2:
                this.fragment.doActionIfMusicTabShown(null, null);
                return;
            default:
                return;
        }
    }

    public void onSurfaceTextureSizeChanged() {
        // Skipped while the view manager is null, so size changes that arrive before it exists are
        // ignored.
        if (this.fragment.mHLViewManager != null) {
            this.fragment.mHLViewManager.onDisplayOrientationChanged(this.fragment.getPackageContext(), this.fragment.mCurrentOrientation);
        }
    }

    VideoHighlightFragment$3(VideoHighlightFragment this$0) {
        fragment = this$0;
    }
}
