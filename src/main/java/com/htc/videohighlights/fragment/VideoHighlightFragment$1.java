/*
 * Resets the highlight player when run: it detaches the player from mHLViewManager, blocks picker
 * clicks and may dismiss the loading dialog. When the project is already loaded, it then starts an
 * UpdateCollectionAsyncTask built from the activity's intent. The constructor passes the status
 * object to SafeRunnable, and all of the work lives in execute().
 */
package com.htc.videohighlights.fragment;

import com.htc.videohighlights.fragment.ui.dialog.LoadingProgress;
import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.UpdateCollectionAsyncTask;
import com.htc.videohighlights.util.b;
import com.htc.zeroediting.ZeroPerformance;

class VideoHighlightFragment$1 extends SafeRunnable
{
    final VideoHighlightFragment fragment;
    
    VideoHighlightFragment$1(final VideoHighlightFragment fragment, final b status) {
        super(status);
        this.fragment = fragment;
    }
    
    @Override
    public final void execute() {
        ZeroPerformance.getGlobal().addTimeStamp("Set Player");
        // In the deselect path, toggleReloadPlayStopState is called with only its third flag true.
        // The other path first shows the loading dialog if no project is loaded yet, and ends by
        // calling enableHighlightView(false, false).
        if (this.fragment.isDeselectAllContentOnResume) {
            this.fragment.toggleReloadPlayStopState(false, false, true, false, false);
            this.fragment.setEnablePickerClick(false);
            this.fragment.mHLViewManager.setPlayer(null);
            if (!this.fragment.mAutoStartPreview) {
                LoadingProgress.dismiss();
            }
        }
        else {
            if (!this.fragment.mHLViewManager.isProjectLoaded()) {
                LoadingProgress.show(this.fragment.getActivity(), this.fragment);
            }
            this.fragment.setEnablePickerClick(false);
            this.fragment.mHLViewManager.setPlayer(null);
            // With mAutoStartPreview true, the dialog shown just above stays up. Otherwise it is
            // shown and dismissed again in the same call.
            if (!this.fragment.mAutoStartPreview) {
                LoadingProgress.dismiss();
            }
            this.fragment.enableHighlightView(false, false);
        }
        // This check runs after either branch, so the collection update can follow both paths. The
        // new task replaces any earlier reference in mUpdateCollectionAsyncTask.
        if (this.fragment.mHLViewManager.isProjectLoaded()) {
            this.fragment.mUpdateCollectionAsyncTask = new UpdateCollectionAsyncTask(this.fragment, this.fragment.getActivity().getIntent());
            this.fragment.mUpdateCollectionAsyncTask.execute(new Void[0]);
        }
    }
}
