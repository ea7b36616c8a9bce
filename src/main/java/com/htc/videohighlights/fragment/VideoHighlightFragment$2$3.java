/*
 * Runnable run on the UI thread for one export state, which it maps to disabling or re-enabling
 * touch on the video view. Which states count depends on ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME.
 * When that flag is false, a wake lock is also held between the start and end states, and states
 * outside both groups change nothing.
 */
package com.htc.videohighlights.fragment;

import android.util.Log;

import com.htc.videohighlights.fragment.export.ExportUtils;
import com.htc.videohighlights.util.SafeRunnable;
import com.htc.videohighlights.util.b;
import com.htc.zeroediting.ZeroParams;
import com.htc.zeroediting.util.SystemUtils;

class VideoHighlightFragment$2$3 extends SafeRunnable
{
    final VideoHighlightFragment$2 parent;
    final int state;
    
    VideoHighlightFragment$2$3(final VideoHighlightFragment$2 parent, final b status, final int state) {
        super(status);
        this.parent = parent;
        this.state = state;
    }
    
    @Override
    public void execute() {
        // Sequential mode starts blocking touch at the query and share-via states. It ends only at
        // quit, cancel-confirm-quit or progress done.
        if (!ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME) {
            if (this.state == ExportUtils.EXPORT_STATE_QUERY_LEGAL || this.state == ExportUtils.EXPORT_STATE_QUERY_FILE || this.state == ExportUtils.EXPORT_STATE_SHARE_VIA_SELECTED) {
                Log.d("VideoHighlightFragment", "ExportZero, state changed, disable touch");
                this.parent.fragment.enableTouchOnVideoView(false);
                // Acquired with the fragment's EXPORT_WAKE_LOCK_TAG, and released by
                // SystemUtils.releaseWakeLock in the end states below.
                SystemUtils.acquireWakeLock(this.parent.fragment.getActivity(), this.parent.fragment.EXPORT_WAKE_LOCK_TAG);
            }
            else if (this.state == ExportUtils.EXPORT_STATE_QUIT || this.state == ExportUtils.EXPORT_STATE_CANCEL_COMFIRM_QUIT || this.state == ExportUtils.EXPORT_STATE_PROGRESS_DONE) {
                Log.d("VideoHighlightFragment", "ExportZero, state changed, enable touch");
                this.parent.fragment.enableTouchOnVideoView(true);
                SystemUtils.releaseWakeLock();
            }
        }
        else if (this.state == ExportUtils.EXPORT_STATE_QUERY_LEGAL || this.state == ExportUtils.EXPORT_STATE_QUERY_FILE || this.state == ExportUtils.EXPORT_STATE_SHARE_VIA_SELECTED) {
            Log.d("VideoHighlightFragment", "ExportZero, state changed, disable touch");
            this.parent.fragment.enableTouchOnVideoView(false);
        }
        else if (this.state == ExportUtils.EXPORT_STATE_PROGRESS_START || this.state == ExportUtils.EXPORT_STATE_QUIT) {
            Log.d("VideoHighlightFragment", "ExportZero, state changed, enable touch");
            this.parent.fragment.enableTouchOnVideoView(true);
        }
    }
}
