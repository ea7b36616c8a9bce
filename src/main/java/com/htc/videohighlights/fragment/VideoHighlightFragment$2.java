/*
 * Export listener that links the export flow to the fragment's preview loading and share/save
 * handling. busy and onExportComplete post afterSaveShareMenuItemClick to mHandler when
 * mShareSavePressed is set. isExporting, notExporting and onExportComplete adjust MainLoading and
 * project loading, mostly only while ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME is false. onState
 * hands each state to a runnable on the UI thread.
 */
package com.htc.videohighlights.fragment;

import android.util.Log;

import com.htc.videohighlights.fragment.export.a;
import com.htc.videohighlights.fragment.ui.dialog.MainLoading;
import com.htc.zeroediting.ZeroParams;

class VideoHighlightFragment$2 implements a
{
    final VideoHighlightFragment fragment;
    
    VideoHighlightFragment$2(final VideoHighlightFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public void busy() {
        if (this.fragment.mShareSavePressed) {
            this.fragment.mHandler.post(new VideoHighlightFragment$2$2(this, this.fragment.mFragmentStatusImpl));
        }
    }
    
    @Override
    public void isExporting() {
        Log.d("VideoHighlightFragment", "isExporting");
        if (!ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME) {
            // The main loading dialog is kept up when ZeroParams.CANCEL_EXPORT_ON_PAUSE is set.
            // Auto-start is still switched off in both cases.
            if (!ZeroParams.CANCEL_EXPORT_ON_PAUSE) {
                MainLoading.dismiss();
            }
            this.fragment.mAutoStartPreview = false;
        }
    }
    
    @Override
    public void notExporting() {
        Log.d("VideoHighlightFragment", "notExporting");
        MainLoading.dismiss();
        if (!ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME) {
            // In concurrent mode, no project load is posted here.
            this.fragment.postLoadProjectForOnResume();
        }
    }
    
    @Override
    public void onExportComplete(final String s, final boolean b) {
        Log.d("VideoHighlightFragment", "onExportComplete, filePath=" + s + ", isShare=" + b);
        MainLoading.dismiss();
        if (this.fragment.mShareSavePressed) {
            this.fragment.mHandler.post(new VideoHighlightFragment$2$1(this, this.fragment.mFragmentStatusImpl));
        }
        if (!ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME) {
            // mAutoStartPreview is true only for the duration of postLoadProjectForOnResume, which
            // is called after the loaded flag is cleared so the project is loaded anew. It is
            // false again once that call returns.
            this.fragment.mAutoStartPreview = true;
            this.fragment.mHLViewManager.clearProjectLoaded();
            this.fragment.postLoadProjectForOnResume();
            this.fragment.mAutoStartPreview = false;
        }
        // The share screen opens only for a share export while the fragment is resumed and export
        // runs sequentially.
        if (b && this.fragment.mIsResumed && !ZeroParams.PLAY_EXPORT_AT_THE_SAME_TIME) {
            this.fragment.mExportUtils.goToShare();
        }
    }
    
    @Override
    public void onState(final int n) {
        try {
            // getActivity() returns null once the fragment is detached. The resulting exception is
            // caught and logged, and that state update is dropped.
            this.fragment.getActivity().runOnUiThread(new VideoHighlightFragment$2$3(this, this.fragment.mFragmentStatusImpl, n));
        }
        catch (Exception ex) {
            Log.d("VideoHighlightFragment", "ExportZero, onState, exception = " + ex);
        }
    }
}
